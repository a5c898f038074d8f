/*
 * Swaps two elements in place. An out-of-range index throws before either element is written.
 */
package com.lorvavo.other;

public class ArrayUtil {

	/**
	 * 交换数组中i和j两个位置的元素
	 */
	public static void sweap(int[] array, int i, int j) {
		int tmp = array[i];
		array[i] = array[j];
		array[j] = tmp;
	}

	public static <T> void sweap(T[] array, int i, int j) {
		T tmp = array[i];
		array[i] = array[j];
		array[j] = tmp;
	}
}
