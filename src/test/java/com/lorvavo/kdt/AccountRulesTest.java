/*
 * Tests the account screens' failure paths against the test server held in server. Each test
 * drives a screen with type and click and checks the field errors that appear before any request,
 * which leaves server.received empty. It then checks the toast that relays a server refusal, and
 * asserts that the screen stayed open and the stored data did not change. askCode and sixDigits
 * are shared with AccountTest.
 */
package com.lorvavo.kdt;

import static com.lorvavo.kdt.AccountTest.askCode;
import static com.lorvavo.kdt.AccountTest.sixDigits;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvavo.kdt.courier.DataManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the account jobs rest on: the screens' checks and the server's refusals. */
public class AccountRulesTest extends KdtTestCase {

	/**
	 * Returns the error text set on the EditText with this id as a String, or null when the field
	 * shows none.
	 */
	private static String error(Activity activity, int id) {
		CharSequence error = ((EditText) activity.findViewById(id)).getError();
		return error == null ? null : error.toString();
	}

	/** Waits for a toast, as a failed request answers with one. */
	private static void awaitToast(String text) throws Exception {
		// The toast appears only after the server answers, so the check is waited for instead of
		// asserted at once.
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void loginChecksItsFieldsThenShowsTheServersReasonAndStays() throws Exception {
		server.accounts.add("13900000001", "right");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		// The clicks stop at local checks in this order: empty account, then bad account format,
		// then empty password.
		click(login.findViewById(R.id.login_btn));
		assertEquals("请输入账号", error(login, R.id.login_account));
		type(login, R.id.login_account, "139abc");
		click(login.findViewById(R.id.login_btn));
		assertEquals("账号格式错误", error(login, R.id.login_account));
		type(login, R.id.login_account, "13900000001");
		click(login.findViewById(R.id.login_btn));
		assertEquals("请输入密码", error(login, R.id.login_pwd));
		// None of the three checks sent anything to the server.
		assertTrue(server.received.isEmpty());

		type(login, R.id.login_pwd, "wrong");
		click(login.findViewById(R.id.login_btn));
		awaitToast("密码错误");
		// 13900000002 was never added, so the server refuses it as an unknown user.
		type(login, R.id.login_account, "13900000002");
		click(login.findViewById(R.id.login_btn));
		awaitToast("用户不存在");
		assertFalse(login.isFinishing());
		// An empty token shows that neither refused login stored a session.
		assertEquals("", DataManager.getInstance().getToken());
	}

	@Test
	public void registerNeedsTheTermsAndARightFreshCodeForANewPhone() throws Exception {
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		type(regist, R.id.phone, "13900000003");
		// With the terms box unticked, 下一步 sends nothing, and the terms link opens a dialog
		// instead.
		click(regist, "下一步");
		assertTrue(server.received.isEmpty());
		click(regist, "《用户协议》");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		regist = askCode(new Intent(), "13900000003");
		type(regist, R.id.pwd, "pw");
		click(regist.findViewById(R.id.vCodeBtn));
		// Only the code request from askCode was sent, so this click during the countdown sent
		// nothing.
		assertEquals(1, server.received.size());
		// The x prefix makes the code wrong while it still carries the real digits, so only the
		// match fails.
		type(regist, R.id.veri_code, "x" + sixDigits(server, "13900000003"));
		click(regist, "完成");
		awaitToast("验证码错误");
		// Setting expires just before now makes the otherwise right code stale.
		server.accounts.codes.get("13900000003").expires = System.currentTimeMillis() - 1;
		type(regist, R.id.veri_code, sixDigits(server, "13900000003"));
		click(regist, "完成");
		awaitToast("验证码已过期,请重新获取");
		assertFalse(regist.isFinishing());
		// Neither attempt created an account.
		assertTrue(server.accounts.all.isEmpty());

		// the code button counts down, then asks again; the server sends at most one code a minute
		Button codeBtn = (Button) regist.findViewById(R.id.vCodeBtn);
		// One second in, the label matches 还剩50 to 59秒. Sixty seconds later it offers to ask
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(codeBtn.getText().toString().matches("还剩5\\d秒"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("重新获取验证码", codeBtn.getText().toString());
		click(codeBtn);
		awaitToast("验证码发送过于频繁,请稍后再试");
		// Moving sent back a minute lets the server accept a new code. Adding the account first
		// means the new code is right but the phone is taken.
		server.accounts.codes.get("13900000003").sent -= 60000;
		server.accounts.add("13900000003", "taken");
		click(codeBtn);
		// Two messages now exist for this phone: the first code and the resent one.
		await(() -> server.outbox.get("13900000003").size() == 2);
		type(regist, R.id.veri_code, sixDigits(server, "13900000003"));
		click(regist, "完成");
		awaitToast("该手机号已注册");
	}

	@Test
	public void bindingRefusesAPhoneOfAnotherAccount() throws Exception {
		server.accounts.add("13900000004", "other");
		login("13900000005", "mine");
		Intent bind = new Intent().putExtra("bind", true);
		RegistActivity regist = askCode(bind, "13900000004");
		type(regist, R.id.pwd, "pw");
		type(regist, R.id.veri_code, sixDigits(server, "13900000004"));
		click(regist, "完成");
		awaitToast("该手机号已绑定其他账号");
		// The refused bind left the logged-in account's own phone stored.
		assertEquals("13900000005", DataManager.getInstance().getPhone());
	}

	@Test
	public void forgotAndChangePasswordRefuseUnknownPhonesWrongPasswordsAndBadTokens() throws Exception {
		ForgetPwdActivity forget = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
		// 139-1 fails the phone format check before any request is made.
		type(forget, R.id.phone, "139-1");
		click(forget, "确定");
		assertEquals("请输入正确的手机号", error(forget, R.id.phone));
		assertTrue(server.received.isEmpty());
		type(forget, R.id.phone, "13900000006");
		click(forget, "确定");
		awaitToast("用户不存在");
		assertFalse(forget.isFinishing());

		login("13900000007", "now");
		ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		type(change, R.id.nowPwd, "now");
		type(change, R.id.newPwd, "new");
		// The mismatch is caught locally, with no request sent.
		type(change, R.id.confirmPwd, "neu");
		click(change, "修改");
		assertEquals("两次输入的密码不一致", error(change, R.id.confirmPwd));
		type(change, R.id.nowPwd, "then");
		type(change, R.id.confirmPwd, "new");
		click(change, "修改");
		awaitToast("原密码错误");
		// Clearing the server's token for this account makes the app's token unknown, which the
		// server reports as an expired login.
		server.accounts.byPhone("13900000007").token = "";
		type(change, R.id.nowPwd, "now");
		click(change, "修改");
		awaitToast("登录已失效,请重新登录");
		assertFalse(change.isFinishing());
		// After both refusals the password is still now.
		assertTrue(server.accounts.checkPassword(server.accounts.byPhone("13900000007"), "now"));
	}

	@Test
	public void personalDataNeedsNicknameAndName() throws Exception {
		login("13900000008", "pw");
		PersonalDataActivity personal = Robolectric.buildActivity(PersonalDataActivity.class).setup().get();
		// The name is typed but the nickname is empty, and the nickname is checked first.
		type(personal, R.id.name, "名");
		click(personal.findViewById(R.id.editOrSave));
		assertEquals("请输入昵称", error(personal, R.id.nick_name));
		type(personal, R.id.nick_name, "昵");
		type(personal, R.id.name, "");
		click(personal.findViewById(R.id.editOrSave));
		assertEquals("请输入姓名", error(personal, R.id.name));
		// The last request is still the login, so neither save attempt reached the server.
		assertEquals("LOGIN", server.received.get(server.received.size() - 1).type);
		// a bound phone is greyed and offers no binding
		assertEquals(0xff898989, ((TextView) personal.findViewById(R.id.phone)).getCurrentTextColor());
		assertFalse(personal.findViewById(R.id.phone).hasOnClickListeners());
	}
}
