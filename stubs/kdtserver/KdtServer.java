package kdtserver;

import com.lorvavo.kdt.net.XMLResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the KDT server, which can't be had: a small working server in memory on
 * 127.0.0.1, speaking the app's XML protocol. A POST carries the request that KDTXMLRequest builds
 * (REQUESTTYPE, TOKEN, BUSSINESS fields); the answer is
 * {@code <KDT><STATE>99</STATE><PHRASE>..</PHRASE>payload</KDT>}, 99 meaning success. A GET serves
 * the files put with putFile (photos, logos, the app download). What a phone would receive (a
 * verification code, a reset password) goes to the outbox.
 */
public class KdtServer {

	public static final int OK = XMLResponse.OK;

	/** One request: its type, token and business fields. */
	public static class Request {
		public final String type;
		public final String token;
		public final Map<String, String> fields = new HashMap<String, String>();

		Request(String type, String token) {
			this.type = type;
			this.token = token;
		}

		public String get(String field) {
			String value = fields.get(field);
			return value == null ? "" : value;
		}

		/** The page of items that PAGE (from 1) and COUNT (a page) ask for; null unless both are positive numbers. */
		public <T> List<T> page(List<T> items) {
			try {
				int page = Integer.parseInt(get("PAGE")), count = Integer.parseInt(get("COUNT"));
				if (page >= 1 && count >= 1) {
					return items.subList(Math.min(items.size(), (page - 1) * count), Math.min(items.size(), page * count));
				}
			} catch (NumberFormatException e) {
				// not a number: no page
			}
			return null;
		}
	}

	/** An answer: state, phrase and the payload's XML. */
	public static class Answer {
		int state = OK;
		String phrase = "成功";
		final StringBuilder body = new StringBuilder();

		public static Answer fail(int state, String phrase) {
			Answer answer = new Answer();
			answer.state = state;
			answer.phrase = phrase;
			return answer;
		}

		/** Appends {@code <NAME>value</NAME>}. */
		public Answer field(String name, Object value) {
			body.append('<').append(name).append('>').append(escape(value == null ? "" : value.toString())).append("</").append(name).append('>');
			return this;
		}

		/** Appends an ITEM with the given name/value pairs, in their order and with no whitespace. */
		public Answer item(Object... namesAndValues) {
			body.append("<ITEM>");
			for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
				field(namesAndValues[i].toString(), namesAndValues[i + 1]);
			}
			body.append("</ITEM>");
			return this;
		}

		String toXml() {
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><KDT><STATE>" + state + "</STATE><PHRASE>" + escape(phrase) + "</PHRASE>" + body + "</KDT>";
		}
	}

	public interface Handler {
		Answer handle(Request request);
	}

	public interface AccountHandler {
		Answer handle(Request request, Accounts.Account account);
	}

	/** Made before the parts below, which serve their files from it. */
	private final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	private final Map<String, Handler> handlers = new HashMap<String, Handler>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/** Every request received, in order. */
	public final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
	/** The Content-Type of the XML answers. */
	public volatile String xmlType = "text/xml; charset=UTF-8";
	/** What a phone would receive, by phone number, in order. */
	public final Map<String, List<String>> outbox = new LinkedHashMap<String, List<String>>();

	public final Accounts accounts = new Accounts(this);
	public final Addresses addresses = new Addresses(this);
	public final AppInfo appInfo = new AppInfo(this);
	public final Couriers couriers = new Couriers(this);
	public final Messages messages = new Messages(this);
	public final Orders orders = new Orders(this);

	private KdtServer() throws IOException {
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
	}

	/** Starts a server on a free port of 127.0.0.1. */
	public static KdtServer start() throws IOException {
		KdtServer server = new KdtServer();
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	/** The base URL, the value of the setting kdt.server. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void on(String type, Handler handler) {
		handlers.put(type, handler);
	}

	/** Handles type for the account that the request's token logs in; another token gets BAD_TOKEN. */
	public void onAccount(String type, AccountHandler handler) {
		on(type, request -> {
			Accounts.Account account = accounts.byToken(request.token);
			return account == null ? Answer.fail(XMLResponse.BAD_TOKEN, "") : handler.handle(request, account);
		});
	}

	/** Serves bytes under url() + path. */
	public String putFile(String path, byte[] content) {
		files.put("/" + path, content);
		return url() + path;
	}

	synchronized void send(String phone, String text) {
		List<String> messages = outbox.get(phone);
		if (messages == null) {
			messages = new ArrayList<String>();
			outbox.put(phone, messages);
		}
		messages.add(text);
	}

	/** The last text sent to phone, or null. */
	public synchronized String lastSent(String phone) {
		List<String> messages = outbox.get(phone);
		return messages == null || messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	private void serve(HttpExchange exchange) throws IOException {
		byte[] out;
		String contentType = xmlType;
		int status = 200;
		if ("GET".equals(exchange.getRequestMethod())) {
			out = files.get(exchange.getRequestURI().getPath());
			contentType = "application/octet-stream";
			if (out == null) {
				status = 404;
				out = new byte[0];
			}
		} else {
			Answer answer;
			try {
				Request request = parse(exchange.getRequestBody(), charsetOf(exchange.getRequestHeaders().getFirst("Content-Type")));
				received.add(request);
				Handler handler = handlers.get(request.type);
				if (handler == null) {
					answer = Answer.fail(XMLResponse.UNKNOWN_REQUEST_TYPE, "");
				} else {
					synchronized (this) {
						answer = handler.handle(request);
					}
				}
			} catch (Exception e) {
				answer = Answer.fail(XMLResponse.BAD_REQUEST, "");
			}
			out = answer.toXml().getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private static Charset charsetOf(String contentType) {
		if (contentType != null && contentType.toLowerCase().contains("charset=")) {
			return Charset.forName(contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8).trim());
		}
		return StandardCharsets.UTF_8;
	}

	private static Request parse(InputStream in, Charset charset) throws Exception {
		String xml = new String(in.readAllBytes(), charset);
		// The request declares UTF-8 but is sent in the charset its Content-Type names.
		xml = xml.replaceFirst("^<\\?xml[^>]*\\?>", "");
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		Request request = new Request(text(root, "REQUESTTYPE"), text(root, "TOKEN"));
		NodeList bussiness = root.getElementsByTagName("BUSSINESS");
		if (bussiness.getLength() > 0) {
			NodeList children = bussiness.item(0).getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					request.fields.put(child.getNodeName(), child.getTextContent());
				}
			}
		}
		return request;
	}

	private static String text(Element root, String name) {
		NodeList list = root.getElementsByTagName(name);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Runs a server with its seed data until the process ends; prints its URL. */
	public static void main(String[] args) throws Exception {
		KdtServer server = start();
		System.out.println(server.url());
	}
}
