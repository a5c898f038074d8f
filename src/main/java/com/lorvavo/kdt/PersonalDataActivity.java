/*
 * Shows the signed-in user's profile from the DataManager singleton and lets the user edit and
 * save it. onCreate fills the fields and then calls onClick(null), so the screen opens already in
 * edit mode with the button reading "保存". Every later click of that button validates the input and
 * sends updateUserInfo with this activity as the callback. onRequestResult then re-enables the
 * button and finishes on success. When no phone is stored, tapping the phone field offers to open
 * RegistActivity in bind mode, and onActivityResult shows the phone it returns.
 */
package com.lorvavo.kdt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestManager;
import com.lorvavo.kdt.courier.RequestToken;
import com.lorvavo.xdcommonapp.XDBaseActivity;

public class PersonalDataActivity extends XDBaseActivity implements View.OnClickListener,
        RequestManager.OnGetDataResult {

    /**
     * Request code for the bind flow; RegistActivity also returns this value as its result code.
     */
    public static final int BIND = 1;
    private EditText nickName;
    private TextView phone;
    private EditText sex;
    private EditText name;
    /**
     * False until the first onClick, which onCreate itself makes; after that every click of the
     * button means save.
     */
    boolean edit;
    private RadioGroup sexGroup;
    private Button editBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_data);

        nickName = (EditText) findViewById(R.id.nick_name);
        phone = (TextView) findViewById(R.id.phone);
        sex = (EditText) findViewById(R.id.sex);
        name = (EditText) findViewById(R.id.name);
        sexGroup = (RadioGroup) findViewById(R.id.edit_sex);
        editBtn = (Button) findViewById(R.id.editOrSave);
        editBtn.setOnClickListener(this);

        DataManager dataManager = DataManager.getInstance();
        String phoneStr = dataManager.getPhone();
        phone.setText(phoneStr);
        // Only an empty phone gets a click listener that offers binding; a stored phone just gets
        // a fixed text color and has no listener.
        if (TextUtils.isEmpty(phoneStr)) {
            phone.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    BindPhone();
                }
            });
        } else {
            phone.setTextColor(0xff898989);
        }

        nickName.setText(dataManager.getNickName());
        name.setText(dataManager.getName());
        String sexValue = dataManager.getSex();
        // "1" selects man; any other value, null included, falls to woman, matching the "0" that
        // onClick sends for anything but man.
        if ("1".equals(sexValue)) {
            sex.setText("男");
            sexGroup.check(R.id.sex_man);
        } else {
            sexGroup.check(R.id.sex_woman);
            sex.setText("女");
        }
        // With edit still false, this call swaps the read-only sex text for the radio group and
        // makes both name fields editable before the user touches anything.
        onClick(null);
    }

    private void BindPhone() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("您还没有绑定手机号，现在绑定？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(PersonalDataActivity.this, RegistActivity.class);
                intent.putExtra("bind", true);
                startActivityForResult(intent, BIND);
            }
        });
        builder.setNegativeButton("取消", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        if (edit) {
            if (checkInput()) {
                // Blocks a second save while the request is out; onRequestResult turns it back on
                // for success and failure alike.
                editBtn.setClickable(false);
                String sex = sexGroup.getCheckedRadioButtonId() == R.id.sex_man ? "1" : "0";
                DataManager.getInstance().updateUserInfo(nickName.getText().toString(), sex,
                        name.getText().toString(), this);
            }
        } else {
            edit = true;
            editBtn.setText("保存");
            sex.setVisibility(View.GONE);
            sexGroup.setVisibility(View.VISIBLE);
            name.setFocusableInTouchMode(true);
            nickName.setFocusableInTouchMode(true);
        }
    }

    /**
     * Stops at the first empty field and flags only that one, e.g. an empty nickname leaves the
     * name unchecked.
     */
    private boolean checkInput() {
        boolean failed = true;
        if (checkEmpty(nickName)) {
            nickName.setError("请输入昵称");
        } else if (checkEmpty(name)) {
            name.setError("请输入姓名");
        } else {
            failed = false;
        }
        return !failed;
    }

    private boolean checkEmpty(EditText edit) {
        // Each field is focused as it is checked, so focus ends on the first empty field, or on
        // name when both are filled.
        edit.requestFocus();
        return TextUtils.isEmpty(edit.getText());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked; any returned intent counts. Backing out of
        // RegistActivity returns none, so the phone stays unchanged and still tappable.
        if (requestCode == BIND) {
            if (data != null) {
                String phoneStr = data.getStringExtra("phone");
                phone.setText(phoneStr);
                phone.setOnClickListener(null);
            }
        }
    }

    @Override
    public void onRequestResult(RequestToken requestToken, int resultCode, Object data) {
        // Only the profile update reply is handled; other tokens are ignored.
        if (RequestToken.UPDATE_PERSONAL_INFO.equals(requestToken)) {
            editBtn.setClickable(true);
            if (RESULT_OK == resultCode) {
                showToast("更新成功");
                finish();
            } else {
                showToast(data.toString());
            }
        }
    }
}
