/*
 * Initialises the ImageLoader singleton with its default configuration when the application is
 * created. The isInited check leaves an already configured loader as it is.
 */
package com.lorvavo.xdcommonapp;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Base application: sets up Universal Image Loader once, so every screen's imageLoader can
 * display images.
 */
public class XDApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		}
	}
}
