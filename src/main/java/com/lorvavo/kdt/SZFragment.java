package com.lorvavo.kdt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvavo.app.IFragment;
import com.lorvavo.app.IntentUtils;
import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestManager;
import com.lorvavo.kdt.courier.RequestToken;
import com.lorvavo.log.LogUtil;

import java.io.File;

/**
 * Backs a settings screen: each row routes through onClick to open another activity, flip the push
 * setting or start one of two background jobs. The push flag lives in the "setting"
 * SharedPreferences, and togglePush both stores it and starts or stops push on the application
 * object. Clearing the cache runs a ClearTask off the UI thread, and clearTask is non-null while
 * one runs. Checking for updates calls DataManager.checkUpdate with this fragment as the callback,
 * and waitUpdate stays true until onRequestResult arrives. A newer version leads to a dialog that
 * opens the download URL.
 */
public class SZFragment extends IFragment implements View.OnClickListener, RequestManager.OnGetDataResult {

    private Dialog clearCache;
    private Dialog checkUpdate;
    private Dialog update;
    private boolean waitUpdate;
    private TextView pushBtn;
    /**
     * Java runs this initializer after IFragment's constructor returns, so context() is read at
     * that point; togglePush reads and writes the "push" key through it.
     */
    private SharedPreferences sp = context().getSharedPreferences("setting", Context.MODE_PRIVATE);

    public SZFragment(ViewGroup content) {
        super(content, R.layout.fragment_sz);
    }

    @Override
    protected void fillIn(ViewGroup content) {
        id(R.id.clear_cache_btn).setOnClickListener(this);
        id(R.id.check_update_btn).setOnClickListener(this);
        id(R.id.feedback_btn).setOnClickListener(this);
        id(R.id.about_btn).setOnClickListener(this);
        id(R.id.changePwd).setOnClickListener(this);
        id(R.id.gate_small).setOnClickListener(this);
        pushBtn = (TextView) id(R.id.push_area);
        pushBtn.setOnClickListener(this);
        // Passing false applies the stored value without changing it, so the icon and the push
        // service match the setting from the start.
        togglePush(false);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {

    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_btn:
                startActivity(IntentUtils.getBtnClickOpenIntent(context(), AboutActivity.class));
                break;
            case R.id.check_update_btn:
                showCheckUpdateDialog();
                break;
            case R.id.clear_cache_btn:
                showClearCacheDialog();
                break;
            case R.id.feedback_btn:
                startActivity(IntentUtils.getBtnClickOpenIntent(context(), FeedBackActivity.class));
                break;
            case R.id.changePwd:
                // A null or empty token means nobody is logged in, so the user is sent to
                // LoginActivity instead.
                if (TextUtils.isEmpty(DataManager.getInstance().getToken())) {
                    jump2Login();
                } else {
                    startActivity(IntentUtils.getBtnClickOpenIntent(context(), ChangePasswordActivity.class));
                }
                break;
            case R.id.push_area:
                togglePush(true);
                break;
            case R.id.gate_small:
                Intent i = IntentUtils.getBtnClickOpenIntent(context(), FirstGuideActivity.class);
                startActivity(i);
                break;
            default:
                break;
        }
    }

    private void jump2Login() {
        startActivity(IntentUtils.getBtnClickOpenIntent(context(), LoginActivity.class));
    }

    private void togglePush(boolean toggle) {
        // Push defaults to on when the key is absent; e.g. a first tap stores false and calls
        // stopPush.
        boolean push = sp.getBoolean("push", true);
        if (toggle) {
            push = !push;
            // commit writes synchronously, so the new value is stored before push is started or
            // stopped.
            sp.edit().putBoolean("push", push).commit();
        }
        pushBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, push ? R.drawable.on : R.drawable.off, 0);
        KDTApplication application = KDTApplication.getKDTApplication();
        if (push) {
            application.startPush();
        } else {
            application.stopPush();
        }
    }

    private void showClearCacheDialog() {
        if (clearCache == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context());
            builder.setTitle("清除缓存");
            builder.setMessage("是否清除缓存");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // clearTask is reset when its clear ends, so a confirmation while a clear runs
                    // just closes the dialog.
                    if (clearTask == null) {
                        clearTask = new ClearTask();
                        clearTask.execute("");
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            clearCache = builder.create();
        }
        clearCache.show();
    }

    private ClearTask clearTask;

    private class ClearTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            File cache = DataManager.getInstance().getCache();
            File[] child = cache.listFiles();
            // Each top-level entry has its own try, so an exception deep in one entry's tree skips
            // the rest of that entry, is logged, and the loop moves on.
            for (int i = 0; i < child.length; i++) {
                try {
                    deleteFile(child[i]);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
            // Returns true however many deletions failed; onPostExecute does not read the result.
            return true;
        }

        private void deleteFile(File file) {
            if (file.exists()) {
                // Children go first because a directory can only be deleted once it is empty.
                if (file.isDirectory()) {
                    File[] child = file.listFiles();
                    for (int i = 0; i < child.length; i++) {
                        deleteFile(child[i]);
                    }
                }
                file.delete();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread and frees the confirm button to start a new clear.
            clearTask = null;
            showToast("缓存清楚结束");
        }
    }

    private void showCheckUpdateDialog() {
        if (checkUpdate == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context());
            builder.setTitle("检查更新");
            builder.setMessage("正在检查更新...");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            checkUpdate = builder.create();
        }
        // A second tap while a check is out only shows a toast, so this path keeps at most one
        // request pending.
        if (waitUpdate) {
            showToast("正在检查更新");
        } else {
            waitUpdate = true;
            DataManager.getInstance().checkUpdate(this);
            checkUpdate.show();
        }
    }

    private Toast toast;

    /**
     * One toast is reused, so a new message replaces the current text instead of queuing another
     * toast.
     */
    private void showToast(String msg) {
        if (toast == null) {
            toast = Toast.makeText(context(), msg, Toast.LENGTH_SHORT);
        }
        toast.setText(msg);
        toast.show();
    }

    @Override
    public void onRequestResult(RequestToken requestToken, int resultCode, Object data) {
        // The token is not checked; checkUpdate is the only call in this class that registers this
        // fragment as a callback, so every reply is treated as its result.
        waitUpdate = false;
        if (checkUpdate != null && checkUpdate.isShowing()) {
            checkUpdate.dismiss();
        }
        if (Activity.RESULT_OK == resultCode) {
            // On success the data must be an Intent carrying version, desc, date and url extras.
            Intent i = (Intent) data;
            showUpdateDialog(i.getStringExtra("version"),
                    i.getStringExtra("desc"), i.getStringExtra("date"), i.getStringExtra("url"));
        } else {
            showToast(data.toString());
        }
    }

    private void showUpdateDialog(String version, String desc, String time, final String url) {
        // Only an exact match counts as current; any other version, null included, offers the
        // download.
        if ("A_1.0.1".equals(version)) {
            showToast("当前版本已经是最新版本");
        } else {
            // Built once, so its title, message and URL come from the first newer result shown,
            // and later results reuse them.
            if (update == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context());
                builder.setTitle("检查到新版本" + version);
                builder.setMessage(time + "\n" + desc);
                builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // ACTION_VIEW lets the system choose an app to open the download URL.
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                });
                builder.setNegativeButton("取消", null);
                update = builder.create();
            }
            update.show();
        }
    }
}
