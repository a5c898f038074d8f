/*
 * Shows a single full-screen image. onCreate sets a new ImageView as the whole content view, then
 * uses the imageLoader from the base activity to load a fixed remote avatar into it.
 */
package com.lorvavo.xdcommonapp.ui;

import android.os.Bundle;
import android.widget.ImageView;

import com.lorvavo.xdcommonapp.XDBaseActivity;

public class XDSplashActivity extends XDBaseActivity {

	ImageView imageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageView = new ImageView(this);
		setContentView(imageView);
		imageLoader.displayImage("http://avatar.example/2/C/D/1_sampleuser.jpg",
				imageView);
	}
}
