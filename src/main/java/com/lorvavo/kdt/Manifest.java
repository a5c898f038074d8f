/*
 * Holds the app-specific JPush message permission name as a constant.
 */
package com.lorvavo.kdt;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String JPUSH_MESSAGE = "com.lorvavo.kdt.permission.JPUSH_MESSAGE";
	}
}
