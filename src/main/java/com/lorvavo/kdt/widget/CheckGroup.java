/*
 * Makes a LinearLayout act as a radio group for checkable children. Each child with an id gets a
 * shared click listener that calls check. check is the only place where checkedId changes and the
 * listener is told. checkedId starts as NO_ID, and a child without an id gets no click listener,
 * so only check can change it.
 */
package com.lorvavo.kdt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A row of checkable children (the bottom menu) of which one is checked at a time. A click on a
 * child checks it. The listener hears only a change: checking the child already checked does not
 * notify again.
 */
public class CheckGroup extends LinearLayout {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(CheckGroup group, int checkedId);
	}

	private int checkedId = View.NO_ID;
	private OnCheckedChangeListener listener;

	/**
	 * One listener instance is shared by every child; onViewAdded sets it, which replaces any
	 * click listener the child had.
	 */
	private final View.OnClickListener childClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			check(v.getId());
		}
	};

	public CheckGroup(Context context) {
		super(context);
	}

	public CheckGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		// Nothing counts as checked until the first check(int), so that first call always
		// notifies, whatever the layout declares.
		if (child.getId() != View.NO_ID) {
			child.setOnClickListener(childClick);
		}
	}

	/**
	 * Checks the child with this id and unchecks the others; the listener is told when the
	 * checked id changes.
	 */
	public void check(int id) {
		// Computed before checkedId is overwritten, so a repeated check(id) still reapplies the
		// children's states but doesn't notify.
		boolean changed = id != checkedId;
		checkedId = id;
		// The children's states are set again even without a change: a checkable child toggles
		// itself when clicked, so its state may differ from the group's.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof Checkable) {
				((Checkable) child).setChecked(child.getId() == id);
			}
		}
		if (changed && listener != null) {
			listener.onCheckedChanged(this, id);
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}
}
