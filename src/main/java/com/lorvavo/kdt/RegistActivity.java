/*
 * Runs a two-step phone sign-up that doubles as phone binding when started with the "bind" extra
 * set to true. The first page takes a phone number and clause consent and asks for a verification
 * code. A successful code reply swaps to the second page, where phone, password and code go out as
 * either a REGIST or a BIND_PHONE request through DataManager, and onRequestResult receives each
 * reply. A 60-second CountDown keeps the resend button disabled between code requests. After a
 * successful bind, the phone is written to the local user_info table and handed back to the caller
 * before the activity finishes.
 */
package com.lorvavo.kdt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestManager;
import com.lorvavo.kdt.courier.RequestToken;
import com.lorvavo.log.LogUtil;
import com.lorvavo.xdcommonapp.XDBaseActivity;

public class RegistActivity extends XDBaseActivity implements RequestManager.OnGetDataResult {
    private CheckBox registClause;
    private View firstPage;
    private EditText phone;
    private EditText pwd;
    private View secondPage;
    private EditText vCode;
    private Button vCodeBtn;
    /**
     * Runs 60 s and ticks every 500 ms; it can be built in a field initializer because onTick and
     * onFinish read vCodeBtn only later, after onCreate has set it.
     */
    private CountDownTimer countDown = new CountDown(60 * 1000, 500);
    private TextView titleTv;
    /**
     * Read once from the starting intent; PersonalDataActivity passes true, and a caller without
     * the extra gets plain registration.
     */
    private boolean bind;
    private Dialog clauseDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);

        titleTv = (TextView) findViewById(R.id.tv_title);

        phone = (EditText) findViewById(R.id.phone);
        pwd = (EditText) findViewById(R.id.pwd);
        vCode = (EditText) findViewById(R.id.veri_code);
        vCodeBtn = (Button) findViewById(R.id.vCodeBtn);
        registClause = (CheckBox) findViewById(R.id.access);

        firstPage = findViewById(R.id.first_page);
        secondPage = findViewById(R.id.second_page);

        bind = getIntent().getBooleanExtra("bind", false);
        if (bind) {
            titleTv.setText("绑定手机号");
        } else {
            titleTv.setText("注册");
        }
    }

    @Override
    protected void onDestroy() {
        // Stops pending ticks from touching the button after the activity is gone.
        countDown.cancel();
        super.onDestroy();
    }

    public void onRegistClauseClicked(View v) {
        showRegistClause();
    }

    private void showRegistClause() {
        // Built on first use and reused for every later tap.
        if (clauseDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("快递通用户协议");
            builder.setMessage("111111111111111111111");
            builder.setPositiveButton("确定", null);
            clauseDialog = builder.create();
        }
        clauseDialog.show();
    }

    public void onNextClicked(View v) {
        if (checkPhone()) {
            // With the clause box unchecked, Next does nothing and shows no error.
            if (registClause.isChecked()) {
                getVeriCode();
            }
        }
    }

    public void onGetVeriCodeClicked(View v) {
        getVeriCode();
    }

    private void getVeriCode() {
        if (checkPhone()) {
            // The button's clickable state doubles as the resend lock: it stays false from a send
            // until the countdown ends or the request fails.
            if (vCodeBtn.isClickable()) {
                DataManager.getInstance().requestForResult(RequestToken.VERIFICATION_CODE, this,
                        RequestToken.VERIFICATION_CODE.makeRequestParam(phone.getText().toString()));
                vCodeBtn.setClickable(false);
                // Cancelling before starting restarts the full 60 s from now instead of leaving an
                // earlier run going.
                countDown.cancel();
                countDown.start();
            }
        }
    }

    public void onRegistClicked(View v) {
        if (bind) {
            bind();
        } else {
            regist();
        }
    }

    private void bind() {
        // Short-circuits, so while the password is empty only it gets flagged and the code field
        // is not checked.
        if (checkPwd() && checkVeriCode()) {
            DataManager.getInstance().requestForResult(
                    RequestToken.BIND_PHONE,
                    this,
                    RequestToken.BIND_PHONE.makeRequestParam(phone.getText().toString(), pwd.getText()
                            .toString(), vCode.getText().toString()));
        }
    }

    private void regist() {
        if (checkPwd() && checkVeriCode()) {
            DataManager.getInstance().requestForResult(
                    RequestToken.REGIST,
                    this,
                    RequestToken.REGIST.makeRequestParam(phone.getText().toString(), pwd.getText().toString(), vCode
                            .getText().toString()));
        }
    }

    private boolean checkPhone() {
        boolean pass = false;
        Editable check = phone.getText();
        if (TextUtils.isEmpty(check)) {
            phone.setError("请输入手机号");
        } else if (!TextUtils.isDigitsOnly(check)) {
            phone.setError("请输入正确的手机号");
        } else {
            pass = true;
        }
        return pass;
    }

    private boolean checkPwd() {
        boolean pass = false;
        Editable check = pwd.getText();
        if (TextUtils.isEmpty(check)) {
            pwd.setError("请输入密码");
        } else {
            pass = true;
        }
        return pass;
    }

    private boolean checkVeriCode() {
        boolean pass = false;
        Editable check = vCode.getText();
        if (TextUtils.isEmpty(check)) {
            vCode.setError("请输入验证码");
        } else {
            pass = true;
        }
        return pass;
    }

    private class CountDown extends CountDownTimer {

        public CountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division floors the seconds, e.g. 59,700 ms shows 59, and ticks under 1000
            // ms show 0.
            vCodeBtn.setText(String.format("还剩%d秒", millisUntilFinished / 1000));

        }

        @Override
        public void onFinish() {
            vCodeBtn.setClickable(true);
            vCodeBtn.setText("重新获取验证码");
        }

    }

    @Override
    public void onRequestResult(RequestToken requestToken, int resultCode, Object data) {
        if (RequestToken.VERIFICATION_CODE.equals(requestToken)) {
            if (resultCode == RESULT_OK) {
                // The first page is still visible only on the first successful send, so the phone
                // is appended to phoneDisplay once even when the code is resent from the second
                // page.
                if (firstPage.getVisibility() != View.GONE) {// 第一次发送
                    ((TextView) findViewById(R.id.phoneDisplay)).append(phone.getText());
                }
                firstPage.setVisibility(View.GONE);
                secondPage.setVisibility(View.VISIBLE);
                // Restarts the 60 s from the server's reply rather than from the tap.
                countDown.cancel();
                countDown.start();
            } else {
                showToast(data.toString());
                // Lets the user retry at once after a failed request, while the countdown started
                // in getVeriCode keeps updating the button text until the retry restarts it.
                vCodeBtn.setClickable(true);
            }
        } else if (RequestToken.REGIST.equals(requestToken)) {
            if (resultCode == RESULT_OK) {
                // Registration success just closes the screen without setting a result.
                finish();
            } else {
                showToast(data.toString());
            }
        } else if (RequestToken.BIND_PHONE.equals(requestToken)) {
            if (resultCode == RESULT_OK) {
                LogUtil.i("绑定成功");
                String phoneStr = phone.getText().toString();
                ContentValues values = new ContentValues();
                values.put("key", "phone");
                values.put("value", phoneStr);
                // A result of zero or less is only logged; the phone is still returned to the
                // caller either way.
                if (DataManager.getInstance().getDataBase().replace("user_info", null, values) <= 0) {
                    LogUtil.w("insert phone failed");
                }
                // Reuses the starting intent as the result data, adding the "phone" extra that
                // PersonalDataActivity reads, and returns BIND as the result code.
                Intent intent = getIntent();
                intent.putExtra("phone", phoneStr);
                setResult(PersonalDataActivity.BIND, intent);
                finish();
            } else {
                showToast(data.toString());
            }
        }
    }
}
