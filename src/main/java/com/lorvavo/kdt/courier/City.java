/*
 * Holds one region's code and name as public fields.
 */
package com.lorvavo.kdt.courier;

import java.io.Serializable;

/**
 * 省、市或区县,id为行政区划代码(如110000、110100、110101)
 */
public class City implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id;
	public String name;

	public City(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Returning the name lets an ArrayAdapter or Spinner show the region directly.
	 */
	@Override
	public String toString() {
		return name;
	}
}
