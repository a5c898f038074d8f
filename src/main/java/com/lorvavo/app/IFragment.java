/*
 * A base for lightweight screen parts that own a container ViewGroup and a layout resource.
 * reFillIn clears the container, inflates the layout into it and passes it to the subclass's
 * fillIn. After that, id, context and inflater all resolve against that container. Subclasses must
 * implement the lifecycle hooks, while onResult does nothing and onBackPressed returns false
 * unless overridden.
 */
package com.lorvavo.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class IFragment {
	private ViewGroup container;
	private int layout;
	public IFragment(ViewGroup container, int layout) {
		super();
		this.container = container;
		this.layout = layout;
	}

	public void reFillIn() {
		container.removeAllViews();
		LayoutInflater.from(container.getContext()).inflate(layout, container);
		fillIn(container);
	}

	/**
	 * Searches only inside the container, so it finds views only after reFillIn has inflated the
	 * layout.
	 */
	protected View id(int id) {
		return container.findViewById(id);
	}

	public void onResult(int requestCode, int resultCode, Intent data) {
	}

	public abstract void onPause();

	public abstract void onResume();

	public abstract void onStop();

	public abstract void onDestroy();

	protected Context context() {
		return container.getContext();
	}

	protected LayoutInflater inflater() {
		return LayoutInflater.from(context());
	}

	public void startActivity(Intent intent) {
		context().startActivity(intent);
	}

	protected abstract void fillIn(ViewGroup container);

	public ViewGroup content() {
		return container;
	}

	public boolean onBackPressed() {
		return false;
	}
}
