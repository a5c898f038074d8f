/*
 * Fetches the platform telephony service from a given Context, cast to TelephonyManager.
 */
package com.lorvavo.xdcommonapp.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class XDTelephoneManager {
	
	public static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

}
