/*
 * Tests each account job's success path against the test server: login, third-party login,
 * registration, binding a phone, forgotten and changed password, and the profile. Each test drives
 * the real activities and waits for them to finish. It then checks both the server's Account
 * record and what DataManager stored. sixDigits and askCode are package-level so AccountRulesTest
 * can reuse them. logsIn proves a password works by logging in through DataManager directly.
 */
package com.lorvavo.kdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import cn.jpush.android.api.JPushInterface;

import com.lorvavo.kdt.courier.DataManager;
import com.tencent.tauth.Tencent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kdtserver.Accounts.Account;
import kdtserver.KdtServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends KdtTestCase {

	// ---- helpers the account tests share

	/** The six digits the server last sent to phone (a code or a password). */
	static String sixDigits(KdtServer server, String phone) {
		// Takes the first run of six digits in the last message sent to the phone. If there is
		// none, assertTrue fails the calling test.
		Matcher m = Pattern.compile("\\d{6}").matcher(server.lastSent(phone));
		assertTrue(m.find());
		return m.group();
	}

	/** Page one of RegistActivity up to the code sent: the phone and the accepted terms. */
	static RegistActivity askCode(Intent intent, String phone) throws Exception {
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class, intent).setup().get();
		type(regist, R.id.phone, phone);
		((CheckBox) regist.findViewById(R.id.access)).setChecked(true);
		click(regist, "下一步");
		// Returns once page two is visible, so callers can type the password and code straight
		// away.
		await(() -> regist.findViewById(R.id.second_page).getVisibility() == View.VISIBLE);
		return regist;
	}

	/** Logs in through the app's LOGIN with an account the server already holds. */
	void logsIn(String phone, String password) throws Exception {
		// Logs in through DataManager with a fixed device id and empty third-party fields, without
		// any LoginActivity.
		DataManager.getInstance().login(phone, password, "imei", null, "", "");
		await(() -> DataManager.getInstance().getToken().length() > 0);
		// The stored token must be the one the server holds for this phone.
		assertEquals(server.accounts.byPhone(phone).token, DataManager.getInstance().getToken());
	}

	// ---- one test per job

	@Test
	public void loginStoresTheProfileSetsThePushAliasAndRemembersTheAccount() throws Exception {
		Account account = server.accounts.add("13800000001", "secret");
		account.nickname = "小王";
		account.sex = "1";
		account.name = "王五";
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		type(login, R.id.login_account, "13800000001");
		type(login, R.id.login_pwd, "secret");
		((CheckBox) login.findViewById(R.id.cb_save_log_info)).setChecked(true);
		click(login.findViewById(R.id.login_btn));
		await(login::isFinishing);

		DataManager data = DataManager.getInstance();
		assertEquals(account.token, data.getToken());
		assertEquals(account.userId, data.getUserId());
		assertEquals("13800000001", data.getPhone());
		assertEquals("小王", data.getNickName());
		assertEquals("1", data.getSex());
		assertEquals("王五", data.getName());
		assertEquals(account.userId, JPushInterface.getAlias());
		assertEquals("登录成功!", ShadowToast.getTextOfLatestToast());
		assertEquals(10, shadowOf(login).getResultCode());
		assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("success", false));

		// A second LoginActivity, built without an intent, shows the saved account and password.
		// Its register and forgot links open the matching screens.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("13800000001", text(again, R.id.login_account));
		assertEquals("secret", text(again, R.id.login_pwd));
		assertTrue(((CheckBox) again.findViewById(R.id.cb_save_log_info)).isChecked());
		click(again, "注册");
		assertEquals(RegistActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		click(again.findViewById(R.id.forget_pwd_btn));
		assertEquals(ForgetPwdActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void qqLoginLogsInTheAccountKeptForItsToken() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		click(login.findViewById(R.id.btn_login_by_qq));
		await(login::isFinishing);

		// The account is looked up by the token the app stored. Its qqToken must equal the login
		// library's last access token, and the last request must carry FROM Q.
		Account account = server.accounts.byToken(DataManager.getInstance().getToken());
		assertEquals(Tencent.lastAccessToken(), account.qqToken);
		assertEquals("Q", server.received.get(server.received.size() - 1).get("FROM"));
		assertEquals(account.userId, DataManager.getInstance().getUserId());
		// A third-party account has no phone.
		assertEquals("", DataManager.getInstance().getPhone());
		assertEquals(10, shadowOf(login).getResultCode());
	}

	@Test
	public void registerSendsACodeAndMakesTheAccount() throws Exception {
		RegistActivity regist = askCode(new Intent(), "13800000002");
		assertEquals("注册", text(regist, R.id.tv_title));
		// Page one is hidden once the code has been sent.
		assertEquals(View.GONE, regist.findViewById(R.id.first_page).getVisibility());
		assertEquals("验证码已发送至：13800000002", text(regist, R.id.phoneDisplay));
		type(regist, R.id.pwd, "newpass");
		type(regist, R.id.veri_code, sixDigits(server, "13800000002"));
		click(regist, "完成");
		await(regist::isFinishing);

		// A login with the new password proves the account was created with it.
		logsIn("13800000002", "newpass");
	}

	@Test
	public void bindPhoneBindsItToTheLoggedInAccountAndPersonalDataShowsIt() throws Exception {
		// Logs in with only the third-party token QQ1 and FROM Q, so the account starts without a
		// phone.
		DataManager.getInstance().login("", "", "imei", null, "QQ1", "Q");
		await(() -> DataManager.getInstance().getToken().length() > 0);
		PersonalDataActivity personal = Robolectric.buildActivity(PersonalDataActivity.class).setup().get();
		assertEquals("", text(personal, R.id.phone));
		click(personal.findViewById(R.id.phone));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Confirming the dialog starts RegistActivity for a result, and that intent is reused for
		// the bind flow.
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		Intent bindIntent = shadowOf(personal).getNextStartedActivityForResult().intent;

		RegistActivity bind = askCode(bindIntent, "13800000003");
		assertEquals("绑定手机号", text(bind, R.id.tv_title));
		type(bind, R.id.pwd, "bound");
		type(bind, R.id.veri_code, sixDigits(server, "13800000003"));
		click(bind, "完成");
		await(bind::isFinishing);

		Account account = server.accounts.byToken(DataManager.getInstance().getToken());
		assertEquals("QQ1", account.qqToken);
		assertEquals("13800000003", account.phone);
		assertTrue(server.accounts.checkPassword(account, "bound"));
		assertEquals("13800000003", DataManager.getInstance().getPhone());
		assertEquals(PersonalDataActivity.BIND, shadowOf(bind).getResultCode());
		// Hands the bind screen's result to the personal screen, which then shows the new phone.
		shadowOf(personal).receiveResult(bindIntent, PersonalDataActivity.BIND, shadowOf(bind).getResultIntent());
		assertEquals("13800000003", text(personal, R.id.phone));
	}

	@Test
	public void forgotPasswordSendsANewOneThatLogsIn() throws Exception {
		Account account = server.accounts.add("13800000004", "lost");
		ForgetPwdActivity forget = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
		type(forget, R.id.phone, "13800000004");
		click(forget, "确定");
		await(forget::isFinishing);

		assertEquals("密码将发送至手机", ShadowToast.getTextOfLatestToast());
		// The old password no longer checks, and the six digits sent to the phone log in.
		assertFalse(server.accounts.checkPassword(account, "lost"));
		logsIn("13800000004", sixDigits(server, "13800000004"));
	}

	@Test
	public void changePasswordReplacesTheOldOne() throws Exception {
		login("13800000005", "old");
		ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		assertEquals("13800000005", text(change, R.id.phone));
		type(change, R.id.nowPwd, "old");
		type(change, R.id.newPwd, "new");
		type(change, R.id.confirmPwd, "new");
		click(change, "修改");
		await(change::isFinishing);

		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		Account account = server.accounts.byPhone("13800000005");
		assertTrue(server.accounts.checkPassword(account, "new"));
		assertFalse(server.accounts.checkPassword(account, "old"));
	}

	@Test
	public void personalDataShowsAndSavesTheProfile() throws Exception {
		login("13800000006", "pw");
		Account account = server.accounts.byPhone("13800000006");
		PersonalDataActivity personal = Robolectric.buildActivity(PersonalDataActivity.class).setup().get();
		assertEquals("13800000006", text(personal, R.id.phone));
		assertEquals("女", text(personal, R.id.sex));
		assertEquals("保存", text(personal, R.id.editOrSave));
		type(personal, R.id.nick_name, "小赵");
		type(personal, R.id.name, "赵六");
		((RadioButton) personal.findViewById(R.id.sex_man)).setChecked(true);
		click(personal.findViewById(R.id.editOrSave));
		await(personal::isFinishing);

		assertEquals("小赵", account.nickname);
		assertEquals("赵六", account.name);
		assertEquals("1", account.sex);
		// A new PersonalDataActivity shows the saved values are loaded back from the account.
		PersonalDataActivity again = Robolectric.buildActivity(PersonalDataActivity.class).setup().get();
		assertEquals("小赵", text(again, R.id.nick_name));
		assertEquals("赵六", text(again, R.id.name));
		assertEquals("男", text(again, R.id.sex));
		assertTrue(((RadioButton) again.findViewById(R.id.sex_man)).isChecked());
	}
}
