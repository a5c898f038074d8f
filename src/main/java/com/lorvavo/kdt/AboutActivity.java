/*
 * Shows the about screen from the activity_about layout on top of XDBaseActivity's base behaviour.
 */
package com.lorvavo.kdt;

import android.os.Bundle;

import com.lorvavo.xdcommonapp.XDBaseActivity;

public class AboutActivity extends XDBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}

}
