package kdtserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Part of the stand-in KDT server: the messages of each account, one for each event of its orders
 * (an order submitted, answered, cancelled, ...).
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

	public final List<Message> all = new ArrayList<Message>();

	Messages(KdtServer server) {
	}

	/** Adds a message for the account userId, timed now. */
	public synchronized Message add(String userId, String content) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
		Message message = new Message(String.valueOf(all.size() + 1), userId, time, content);
		all.add(message);
		return message;
	}
}
