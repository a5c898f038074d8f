// Stand-in for the kankan wheel widget's adapter interface: the items a WheelView shows, as text.
package kankan.wheel.widget.adapters;

/**
 * The kankan library's adapter interface hands the wheel item Views and takes data-set observers;
 * this stub's interface gives only a count, each item's text and a text size in sp.
 */
public interface WheelViewAdapter {

	int getItemsCount();

	CharSequence getItemText(int index);

	/** Text size in sp. */
	int getTextSize();
}
