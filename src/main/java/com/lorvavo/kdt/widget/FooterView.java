package com.lorvavo.kdt.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvavo.kdt.R;

/**
 * Lint's "Recycle" check is suppressed for this class; initAttr recycles its TypedArray.
 */
@SuppressLint("Recycle")
public class FooterView extends LinearLayout {
	private TextView infoTv;
	private View loadingView;
	private String info;
	private AnimationDrawable loadingDrawable;

	public FooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		initAttr(context, attrs);
	}
	
	/**
	 * The progress attribute must name an AnimationDrawable, or the cast below throws
	 * ClassCastException. If it is absent, the resource id is 0, the background is cleared and
	 * loadingDrawable ends up null.
	 */
	private void initAttr(Context context, AttributeSet attrs) {
		TypedArray arry = context.obtainStyledAttributes(attrs, R.styleable.xd_custom);
		int bg = arry.getResourceId(R.styleable.xd_custom_progress, 0);
		info = arry.getString(R.styleable.xd_custom_info);
		loadingView.setBackgroundResource(bg);
		infoTv.setText(info);
		loadingDrawable = (AnimationDrawable) loadingView.getBackground();
		arry.recycle();
	}

	public FooterView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		// Inflating with a null root drops the layout_* attributes of the layout's root view.
		// addView then gives it default LinearLayout params.
		View view = View.inflate(context, R.layout.item_footer_view, null);
		loadingView = view.findViewById(R.id.animation_loading);
		infoTv = (TextView) view.findViewById(R.id.tv_loading_txt);
		addView(view);
	}
	
	public String getInfo() {
		return info;
	}
	
	public void setInfo(String info) {
		this.info = info;
		infoTv.setText(info);
	}
	
	/**
	 * The view is made visible first, so the animation runs on a shown background. A footer with
	 * no loading animation (made in code and given none) only shows and hides the view.
	 */
	public void startAnim() {
		loadingView.setVisibility(View.VISIBLE);
		if (loadingDrawable != null)
			loadingDrawable.start();
	}
	
	public void stopAnim() {
		if (loadingDrawable != null)
			loadingDrawable.stop();
		loadingView.setVisibility(View.GONE);
	}
	
	/**
	 * startAnim and stopAnim then drive the new background.
	 */
	public void setLoadingView(int resourceId) {
		loadingView.setBackgroundResource(resourceId);
		loadingDrawable = (AnimationDrawable) loadingView.getBackground();
	}
}
