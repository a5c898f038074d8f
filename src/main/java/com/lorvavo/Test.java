/*
 * An Activity that only calls the superclass onCreate and sets no layout.
 */
package com.lorvavo;

import android.app.Activity;
import android.os.Bundle;

public class Test extends Activity{
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
}
}
