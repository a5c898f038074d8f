package kdtserver;

import com.lorvavo.kdt.net.XMLResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kdtserver.KdtServer.Answer;
import kdtserver.KdtServer.Request;

/**
 * Part of the stand-in KDT server: the accounts, their passwords (kept as SHA-256 hashes) and login
 * tokens.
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

	private final KdtServer server;
	public final List<Account> all = new ArrayList<Account>();

	Accounts(KdtServer server) {
		this.server = server;
		server.on("LOGIN", new KdtServer.Handler() {
			@Override
			public Answer handle(Request request) {
				return login(request);
			}
		});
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
