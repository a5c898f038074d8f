// Stand-in for the kankan wheel widget's ArrayWheelAdapter: shows each array item's toString().
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> implements WheelViewAdapter {

	public static final int DEFAULT_TEXT_SIZE = 18;

	private final T[] items;
	private int textSize = DEFAULT_TEXT_SIZE;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	@Override
	public int getTextSize() {
		return textSize;
	}

	@Override
	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		T item = items[index];
		// A null item shows as empty text here; the kankan adapter calls toString() on the item,
		// so a null item throws there.
		return item == null ? "" : item.toString();
	}
}
