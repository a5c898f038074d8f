/*
 * Sets up process-wide services at startup: a crash handler, the JPush client, a local "kdt"
 * database copied from assets when it is not yet on disk, and the DataManager context. It keeps a
 * static reference to itself for getKDTApplication. The push methods act only while DataManager
 * holds a login token, except stopPush, which always stops.
 */
package com.lorvavo.kdt;

import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.util.ExceptionHandler;
import com.lorvavo.kdt.util.FileUtils;
import com.lorvavo.log.LogUtil;
import com.lorvavo.xdcommonapp.XDApplication;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class KDTApplication extends XDApplication {
	/**
	 * Null until onCreate runs.
	 */
	private static KDTApplication kdtApplication;

	@Override
	public void onCreate() {
		super.onCreate();
		kdtApplication = this;

		// log
		ExceptionHandler exceptionHandler = ExceptionHandler.getInstance();
		exceptionHandler.init(getApplicationContext());

		// jpush
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);

		// db
		File database = null;
		try {
			database = getDatabasePath("kdt");

			// The asset is copied only when no database file exists, so an existing file is never
			// overwritten; an IOException is logged and startup continues.
			if (!database.exists()) {
				// Make sure we have a path to write to
				database.getParentFile().mkdirs();
				database.createNewFile();
				FileUtils.writeFile(database.getAbsolutePath(), getAssets().open("kdt"));
			}
		} catch (IOException e) {
			LogUtil.e(e);
		}

		// DataManager is bound after the database step, so anything it opens at this point finds
		// the file already prepared.
		DataManager.getInstance().bindContext(this);

	}

	public void setJPushUid(String uid) {
		if (!TextUtils.isEmpty(DataManager.getInstance().getToken())) {

			LogUtil.i("推送别名:" + uid);

			Set<String> t = new HashSet<String>();
			t.add("android");
			// Sets the user id as the push alias with the single tag "android".
			JPushInterface.setAliasAndTags(this, uid, t);

			// The saved "push" setting defaults to true, so users who never changed it have push
			// resumed.
			boolean push = getSharedPreferences("setting", MODE_PRIVATE).getBoolean("push", true);
			if (push) {
				LogUtil.i("打开推送");
				JPushInterface.resumePush(this);
			} else {
				LogUtil.i("关闭推送");
				JPushInterface.stopPush(this);
			}
		}
	}

	public void startPush() {
		if (!TextUtils.isEmpty(DataManager.getInstance().getToken())) {
			LogUtil.i("打开推送");
			JPushInterface.resumePush(this);
		}
	}

	public void stopPush() {
		LogUtil.i("关闭推送");
		JPushInterface.stopPush(this);
	}

	public static final KDTApplication getKDTApplication() {
		return kdtApplication;
	}

}
