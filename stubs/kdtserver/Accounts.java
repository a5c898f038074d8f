package kdtserver;

import com.lorvavo.kdt.net.XMLResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kdtserver.KdtServer.Answer;
import kdtserver.KdtServer.Request;

/**
 * Part of the stand-in KDT server: the accounts, their passwords (kept as SHA-256 hashes), login
 * tokens and the verification codes sent to phones. Answers LOGIN, VERIFICATION_CODE, REGIST,
 * BIND_PHONE, FIND_PWD, CHANGE_PWD and UPDATE_PERSONAL_INFO.
 */
public class Accounts {

	public static class Account {
		public final String userId;
		public String phone = "";
		String passwordHash = "";
		public String nickname = "";
		public String sex = "";
		public String name = "";
		public String qqToken = "";
		public String token = "";

		Account(String userId) {
			this.userId = userId;
		}
	}

	/** A verification code sent to a phone: valid until expires, good for one use. */
	public static class Code {
		public final String code;
		public long sent;
		public long expires;

		Code(String code, long sent) {
			this.code = code;
			this.sent = sent;
			this.expires = sent + CODE_LIFETIME;
		}
	}

	/** How long a verification code is valid. */
	public static final long CODE_LIFETIME = 10 * 60 * 1000L;
	/** A phone gets a new code at most this often (the app counts down as long). */
	public static final long CODE_INTERVAL = 60 * 1000L;

	private final KdtServer server;
	private final SecureRandom random = new SecureRandom();
	public final List<Account> all = new ArrayList<Account>();
	/** The latest code sent to each phone. */
	public final Map<String, Code> codes = new HashMap<String, Code>();

	Accounts(KdtServer server) {
		this.server = server;
		server.on("LOGIN", this::login);
		server.on("VERIFICATION_CODE", this::sendCode);
		server.on("REGIST", this::regist);
		server.onAccount("BIND_PHONE", this::bindPhone);
		server.on("FIND_PWD", this::findPassword);
		server.onAccount("CHANGE_PWD", this::changePassword);
		server.onAccount("UPDATE_PERSONAL_INFO", this::updateInfo);
	}

	/** Adds an account that can log in with phone and password. */
	public synchronized Account add(String phone, String password) {
		Account account = new Account(String.valueOf(1000 + all.size()));
		account.phone = phone;
		account.passwordHash = hash(password);
		all.add(account);
		return account;
	}

	public synchronized Account byPhone(String phone) {
		for (Account account : all) {
			if (account.phone.length() > 0 && account.phone.equals(phone)) {
				return account;
			}
		}
		return null;
	}

	/** The account a request's token belongs to, or null. */
	public synchronized Account byToken(String token) {
		for (Account account : all) {
			if (account.token.length() > 0 && account.token.equals(token)) {
				return account;
			}
		}
		return null;
	}

	public boolean checkPassword(Account account, String password) {
		return account.passwordHash.equals(hash(password));
	}

	public void setPassword(Account account, String password) {
		account.passwordHash = hash(password);
	}

	private Answer login(Request request) {
		Account account;
		if ("Q".equals(request.get("FROM"))) {
			// A QQ login: the account kept for that access token, made on its first login.
			String qqToken = request.get("QQTOKEN");
			if (qqToken.length() == 0) {
				return Answer.fail(XMLResponse.MISSING_PARAM, "");
			}
			account = null;
			for (Account a : all) {
				if (qqToken.equals(a.qqToken)) {
					account = a;
				}
			}
			if (account == null) {
				account = add("", UUID.randomUUID().toString());
				account.qqToken = qqToken;
			}
		} else {
			account = byPhone(request.get("PHONE"));
			if (account == null) {
				return Answer.fail(XMLResponse.NO_SUCH_USER, "");
			}
			if (!checkPassword(account, request.get("PASSWORD"))) {
				return Answer.fail(XMLResponse.WRONG_PASSWORD, "");
			}
		}
		account.token = UUID.randomUUID().toString().replace("-", "");
		return new Answer().field("TOKEN", account.token).field("USERID", account.userId).field("PHONE", account.phone)
				.field("NICKNAME", account.nickname).field("SEX", account.sex).field("NAME", account.name);
	}

	/** A phone number as the app checks it: digits, not empty. */
	static boolean isPhone(String phone) {
		return phone.matches("[0-9]+");
	}

	/** Sends a new six-digit code to PHONE, at most once every CODE_INTERVAL. */
	private synchronized Answer sendCode(Request request) {
		String phone = request.get("PHONE");
		if (!isPhone(phone)) {
			return Answer.fail(XMLResponse.BAD_PARAM, "");
		}
		long now = System.currentTimeMillis();
		Code last = codes.get(phone);
		if (last != null && now - last.sent < CODE_INTERVAL) {
			return Answer.fail(XMLResponse.CODE_TOO_OFTEN, "");
		}
		Code code = new Code(String.format("%06d", random.nextInt(1000000)), now);
		codes.put(phone, code);
		server.send(phone, "您的验证码是" + code.code + "，10分钟内有效。");
		return new Answer();
	}

	/** Checks VCODE against the code sent to phone and uses it up; null when right, else the failure. */
	private Answer useCode(String phone, String vcode) {
		Code code = codes.get(phone);
		if (code == null || !code.code.equals(vcode)) {
			return Answer.fail(XMLResponse.BAD_CODE, "");
		}
		if (System.currentTimeMillis() > code.expires) {
			return Answer.fail(XMLResponse.CODE_EXPIRED, "");
		}
		codes.remove(phone);
		return null;
	}

	/** A new account for PHONE with PASSWORD, given the code sent to that phone. */
	private synchronized Answer regist(Request request) {
		String phone = request.get("PHONE");
		if (!isPhone(phone) || request.get("PASSWORD").length() == 0) {
			return Answer.fail(XMLResponse.BAD_PARAM, "");
		}
		if (byPhone(phone) != null) {
			return Answer.fail(XMLResponse.USER_EXISTS, "");
		}
		Answer failed = useCode(phone, request.get("VCODE"));
		if (failed != null) {
			return failed;
		}
		Account account = add(phone, request.get("PASSWORD"));
		return new Answer().field("USERID", account.userId);
	}

	/**
	 * Binds PHONE, with PASSWORD to log in with it, to the logged-in account (a QQ account has no
	 * phone), given the code sent to that phone.
	 */
	private synchronized Answer bindPhone(Request request, Account account) {
		String phone = request.get("PHONE");
		if (!isPhone(phone) || request.get("PASSWORD").length() == 0) {
			return Answer.fail(XMLResponse.BAD_PARAM, "");
		}
		Account owner = byPhone(phone);
		if (owner != null && owner != account) {
			return Answer.fail(XMLResponse.PHONE_BOUND, "");
		}
		Answer failed = useCode(phone, request.get("VCODE"));
		if (failed != null) {
			return failed;
		}
		account.phone = phone;
		setPassword(account, request.get("PASSWORD"));
		return new Answer().field("PHONE", phone);
	}

	/** Gives the account of PHONE a new six-digit password and sends it to that phone. */
	private synchronized Answer findPassword(Request request) {
		String phone = request.get("PHONE");
		if (!isPhone(phone)) {
			return Answer.fail(XMLResponse.BAD_PARAM, "");
		}
		Account account = byPhone(phone);
		if (account == null) {
			return Answer.fail(XMLResponse.NO_SUCH_USER, "");
		}
		String password = String.format("%06d", random.nextInt(1000000));
		setPassword(account, password);
		server.send(phone, "您的新密码是" + password + "，请登录后修改。");
		return new Answer();
	}

	/** Replaces the logged-in account's password PASSWORD with NEWPASSWORD. */
	private synchronized Answer changePassword(Request request, Account account) {
		if (request.get("NEWPASSWORD").length() == 0) {
			return Answer.fail(XMLResponse.MISSING_PARAM, "");
		}
		if (!checkPassword(account, request.get("PASSWORD"))) {
			return Answer.fail(XMLResponse.WRONG_OLD_PASSWORD, "");
		}
		setPassword(account, request.get("NEWPASSWORD"));
		return new Answer();
	}

	/** Sets the logged-in account's NICKNAME, SEX ("1" male, "0" female) and NAME; answers them. */
	private synchronized Answer updateInfo(Request request, Account account) {
		String sex = request.get("SEX");
		if (request.get("NICKNAME").length() == 0 || request.get("NAME").length() == 0 || !sex.matches("[01]")) {
			return Answer.fail(XMLResponse.BAD_PARAM, "");
		}
		account.nickname = request.get("NICKNAME");
		account.sex = sex;
		account.name = request.get("NAME");
		return new Answer().field("NICKNAME", account.nickname).field("SEX", account.sex).field("NAME", account.name);
	}

	static String hash(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
