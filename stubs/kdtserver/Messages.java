package kdtserver;

import com.lorvavo.kdt.net.XMLResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kdtserver.Accounts.Account;
import kdtserver.KdtServer.Answer;
import kdtserver.KdtServer.Request;

/**
 * Part of the stand-in KDT server: the messages of each account, one for each event of its orders
 * (an order submitted, answered, cancelled, ...). Answers MSG_LIST.
 */
public class Messages {

	public static class Message {
		public final String id, userId, time, content;

		Message(String id, String userId, String time, String content) {
			this.id = id;
			this.userId = userId;
			this.time = time;
			this.content = content;
		}
	}

	private final KdtServer server;
	public final List<Message> all = new ArrayList<Message>();

	Messages(KdtServer server) {
		this.server = server;
		server.onAccount("MSG_LIST", this::list);
	}

	/** Adds a message for the account userId, timed now. */
	public synchronized Message add(String userId, String content) {
		return add(userId, Orders.now("yyyy-MM-dd HH:mm:ss"), content);
	}

	/** Adds a message for the account userId with its time ("yyyy-MM-dd HH:mm:ss"). */
	public synchronized Message add(String userId, String time, String content) {
		Message message = new Message(String.valueOf(all.size() + 1), userId, time, content);
		all.add(message);
		return message;
	}

	/**
	 * A page (PAGE from 1, COUNT a page) of the account's messages up to SEARCHTIME (all when
	 * empty), newest first; each ITEM holds ID, TIME, CONTENT.
	 */
	private synchronized Answer list(Request request, Account account) {
		String until = request.get("SEARCHTIME");
		List<Message> found = new ArrayList<Message>();
		for (Message m : all) {
			if (m.userId.equals(account.userId) && (until.length() == 0 || m.time.compareTo(until) <= 0)) {
				found.add(m);
			}
		}
		// Newest first; of two in the same second the later added.
		Collections.reverse(found);
		found.sort((x, y) -> y.time.compareTo(x.time));
		List<Message> shown = request.page(found);
		if (shown == null) {
			return Answer.fail(XMLResponse.BAD_PARAM, "");
		}
		Answer answer = new Answer();
		for (Message m : shown) {
			answer.item("ID", m.id, "TIME", m.time, "CONTENT", m.content);
		}
		return answer;
	}
}
