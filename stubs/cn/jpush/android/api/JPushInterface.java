// Stand-in for the JPush SDK: keeps alias, tags and whether push is stopped; no network.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {

	private static boolean debugMode;
	private static boolean initialized;
	private static String alias;
	private static Set<String> tags = Collections.emptySet();
	private static boolean pushStopped;

	private JPushInterface() {
	}

	public static synchronized void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	/**
	 * Only records the call, unlike JPush, whose init starts its push service and registers the
	 * device.
	 */
	public static synchronized void init(Context context) {
		initialized = true;
	}

	/** A null alias or null tags leave the stored value as it is, an empty one clears it. */
	public static synchronized void setAliasAndTags(Context context, String alias, Set<String> tags) {
		if (alias != null) {
			JPushInterface.alias = alias.length() == 0 ? null : alias;
		}
		if (tags != null) {
			JPushInterface.tags = Collections.unmodifiableSet(new LinkedHashSet<String>(tags));
		}
	}

	public static synchronized void resumePush(Context context) {
		pushStopped = false;
	}

	public static synchronized void stopPush(Context context) {
		pushStopped = true;
	}

	public static synchronized boolean isPushStopped(Context context) {
		return pushStopped;
	}

	// 以下供测试读取

	public static synchronized String getAlias() {
		return alias;
	}

	public static synchronized Set<String> getTags() {
		return tags;
	}

	public static synchronized boolean isInitialized() {
		return initialized;
	}

	public static synchronized boolean isDebugMode() {
		return debugMode;
	}
}
