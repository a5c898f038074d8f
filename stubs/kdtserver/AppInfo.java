package kdtserver;

import com.lorvavo.kdt.net.XMLResponse;

import java.util.ArrayList;
import java.util.List;

import kdtserver.Accounts.Account;
import kdtserver.KdtServer.Answer;
import kdtserver.KdtServer.Request;

/**
 * Part of the stand-in KDT server: the latest app version that CHECK_UPDATE answers with, and the
 * installs that INSTALL_LOG records, and the feedback that FEED_BACK leaves.
 */
public class AppInfo {

	/** One feedback: its rating, contact, text and the account that sent it ("" when logged out). */
	public static class Feedback {
		public final String level, contact, content, userId;

		Feedback(String level, String contact, String content, String userId) {
			this.level = level;
			this.contact = contact;
			this.content = content;
			this.userId = userId;
		}
	}

	public String version = "A_1.0.1";
	public String desc = "";
	public String date = "";
	public String url = "";
	/** The device ids that INSTALL_LOG reported, in order. */
	public final List<String> installs = new ArrayList<String>();
	/** The feedback received, in order. */
	public final List<Feedback> feedback = new ArrayList<Feedback>();

	AppInfo(final KdtServer server) {
		server.on("CHECK_UPDATE", new KdtServer.Handler() {
			@Override
			public Answer handle(Request request) {
				return new Answer().field("VERSION", version).field("DESC", desc).field("DATE", date).field("URL", url);
			}
		});
		server.on("INSTALL_LOG", new KdtServer.Handler() {
			@Override
			public Answer handle(Request request) {
				installs.add(request.get("IMEI"));
				return new Answer();
			}
		});
		server.on("FEED_BACK", new KdtServer.Handler() {
			@Override
			public Answer handle(Request request) {
				// Anyone may send feedback; a token, when sent, must be a valid one.
				Account account = server.accounts.byToken(request.token);
				if (request.token.length() > 0 && account == null) {
					return Answer.fail(XMLResponse.BAD_TOKEN, "");
				}
				if (request.get("CONTENT").trim().length() == 0) {
					return Answer.fail(XMLResponse.MISSING_PARAM, "");
				}
				feedback.add(new Feedback(request.get("LEVEL"), request.get("CONTACT"), request.get("CONTENT"),
						account == null ? "" : account.userId));
				return new Answer();
			}
		});
	}

	/** Sets the latest version, with a download served by this server. */
	public void release(KdtServer server, String version, String desc, String date) {
		this.version = version;
		this.desc = desc;
		this.date = date;
		this.url = server.putFile("download/kdt-" + version + ".apk", new byte[] { 'P', 'K' });
	}
}
