/*
 * Activity that places an SZFragment in the layout's content container and calls its reFillIn once
 * on creation.
 */
package com.lorvavo.kdt;

import android.os.Bundle;
import android.view.ViewGroup;

import com.lorvavo.xdcommonapp.XDBaseActivity;

public class SettingActivity extends XDBaseActivity {

    private SZFragment fragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        fragment = new SZFragment((ViewGroup) findViewById(R.id.content));
        fragment.reFillIn();
    }

}
