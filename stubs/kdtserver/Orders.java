package kdtserver;

import com.lorvavo.kdt.net.XMLResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kdtserver.Accounts.Account;
import kdtserver.Couriers.Courier;
import kdtserver.KdtServer.Answer;
import kdtserver.KdtServer.Request;

/**
 * Part of the stand-in KDT server: the orders of each account, each taken by a courier, with their
 * status (1 submitted, 2 answered, 3 picked up, 4 received; CANCEL 6 once cancelled), waybill
 * number and comment; and the tracking entries of each company's waybills. The courier's side moves
 * an order on with {@link #advance}. Each event of an order leaves a message for its account.
 * Answers TAKE_ORDER, ORDER_LIST, CANCEL_ORDER, ORDER_DETAIL, UPDATE_ORDER_MONADID,
 * ADD_ORDER_COMMENT, UPDATE_ORDER_COMMENT and LOGISTICS_TRACK.
 */
public class Orders {

	public static final int SUBMITTED = 1, ANSWERED = 2, PICKED_UP = 3, RECEIVED = 4;
	public static final int CANCEL = 6;

	public static class Order {
		public final String code, userId, date;
		public final Courier courier;
		/** Receiver (A...) and sender (S...): name, phone, province, city and area codes, street. */
		public String aName, aTel, aProvince, aCity, aArea, aAddress;
		public String sName, sTel, sProvince, sCity, sArea, sAddress;
		/** "F" a document, "P" a parcel. */
		public String packageType, note;
		public int status = SUBMITTED, cancel = 0;
		public String barcode = "";
		/** The comment: time (empty without one), timeliness and service ratings and text. */
		public String reviewTime = "", content = "";
		public int start, leave;

		Order(String code, String userId, String date, Courier courier) {
			this.code = code;
			this.userId = userId;
			this.date = date;
			this.courier = courier;
		}
	}

	private final KdtServer server;
	/** Every order, oldest first. */
	public final List<Order> all = new ArrayList<Order>();
	/** Tracking entries {time "yyyy-MM-dd HH:mm", text} by company code and waybill number. */
	private final Map<String, List<String[]>> tracks = new LinkedHashMap<String, List<String[]>>();

	Orders(KdtServer server) {
		this.server = server;
		server.onAccount("TAKE_ORDER", this::take);
		server.onAccount("ORDER_LIST", this::list);
		server.onAccount("CANCEL_ORDER", this::cancel);
		server.onAccount("ORDER_DETAIL", this::detail);
		server.onAccount("UPDATE_ORDER_MONADID", this::setBarcode);
		server.onAccount("ADD_ORDER_COMMENT", (request, account) -> comment(request, account, false));
		server.onAccount("UPDATE_ORDER_COMMENT", (request, account) -> comment(request, account, true));
		server.on("LOGISTICS_TRACK", this::logisticsTrack);
	}

	static String now(String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date());
	}

	public Order byCode(String code) {
		synchronized (server) {
			for (Order order : all) {
				if (order.code.equals(code)) {
					return order;
				}
			}
			return null;
		}
	}

	/**
	 * The courier's side moves order code on by one step: answered, picked up, received. An order
	 * with a waybill number gets a tracking entry for the step.
	 */
	public Order advance(String code) {
		synchronized (server) {
			Order order = byCode(code);
			if (order == null || order.cancel == CANCEL || order.status >= RECEIVED) {
				throw new IllegalStateException("order " + code + " can't move on");
			}
			order.status++;
			String courier = order.courier.company.name + "快递员" + order.courier.name;
			String event = order.status == ANSWERED ? courier + "已接单,将上门取件"
					: order.status == PICKED_UP ? courier + "已取件" : "快件已由" + order.aName + "签收";
			server.messages.add(order.userId, "订单" + order.code + ":" + event);
			if (order.barcode.length() > 0) {
				track(order.courier.company.code, order.barcode, now("yyyy-MM-dd HH:mm"), event);
			}
			return order;
		}
	}

	/** Adds a tracking entry (time "yyyy-MM-dd HH:mm") to waybill barcode of company companyCode. */
	public void track(String companyCode, String barcode, String time, String text) {
		synchronized (server) {
			String key = companyCode + "/" + barcode;
			List<String[]> entries = tracks.get(key);
			if (entries == null) {
				entries = new ArrayList<String[]>();
				tracks.put(key, entries);
			}
			entries.add(new String[] { time, text });
		}
	}

	/** The account's order CODE, or null (absent, or another account's). */
	private Order own(Account account, Request request) {
		Order order = byCode(request.get("CODE"));
		return order != null && order.userId.equals(account.userId) ? order : null;
	}

	private Answer take(Request request, Account account) {
		for (String field : new String[] { "ANAME", "ATEL", "APROVINCECODE", "ACITYCODE", "ACITYAREACODE", "AADDRESS", "SNAME",
				"STEL", "SPROVINCECODE", "SCITYCODE", "SCITYAREACODE", "SADDRESS", "COURIERCODE" }) {
			if (request.get(field).trim().length() == 0) {
				return Answer.fail(XMLResponse.MISSING_PARAM, "");
			}
		}
		Courier courier = server.couriers.byCode(request.get("COURIERCODE"));
		if (courier == null || !"A".equals(courier.type)) {
			return Answer.fail(XMLResponse.NOT_FOUND, "");
		}
		if (!"Y".equals(courier.orderFlag)) {
			return Answer.fail(XMLResponse.SERVER_PHRASE, "该快递员暂不接单");
		}
		Order order = new Order(String.valueOf(20001 + all.size()), account.userId, now("yyyy-MM-dd HH:mm:ss"), courier);
		order.aName = request.get("ANAME");
		order.aTel = request.get("ATEL");
		order.aProvince = request.get("APROVINCECODE");
		order.aCity = request.get("ACITYCODE");
		order.aArea = request.get("ACITYAREACODE");
		order.aAddress = request.get("AADDRESS");
		order.sName = request.get("SNAME");
		order.sTel = request.get("STEL");
		order.sProvince = request.get("SPROVINCECODE");
		order.sCity = request.get("SCITYCODE");
		order.sArea = request.get("SCITYAREACODE");
		order.sAddress = request.get("SADDRESS");
		order.packageType = "F".equals(request.get("PACKAGETYPE")) ? "F" : "P";
		order.note = request.get("NOTE");
		all.add(order);
		server.messages.add(account.userId, "订单" + order.code + ":已提交给" + courier.company.name + "快递员" + courier.name + ",等待应答");
		return new Answer().field("CODE", order.code);
	}

	/**
	 * A page (PAGE from 1, COUNT a page) of the account's orders placed up to SEARCHTIME (now when
	 * empty), newest first, with how many there are (COUNT) and the SEARCHTIME used.
	 */
	private Answer list(Request request, Account account) {
		String until = request.get("SEARCHTIME");
		if (until.length() == 0) {
			until = now("yyyy-MM-dd HH:mm:ss");
		}
		List<Order> found = new ArrayList<Order>();
		for (int i = all.size() - 1; i >= 0; i--) {
			Order order = all.get(i);
			if (order.userId.equals(account.userId) && order.date.compareTo(until) <= 0) {
				found.add(order);
			}
		}
		List<Order> shown = request.page(found);
		if (shown == null) {
			return Answer.fail(XMLResponse.BAD_PARAM, "");
		}
		Answer answer = new Answer().field("COUNT", found.size()).field("SEARCHTIME", until);
		for (Order o : shown) {
			answer.item("CODE", o.code, "DATE", o.date, "SADDRESS", o.sAddress, "ANAME", o.aName, "STATUS", o.status, "CANCEL",
					o.cancel, "COURIERNAME", o.courier.name, "COMPANYNAME", o.courier.company.name, "BARCODE", o.barcode);
		}
		return answer;
	}

	/** Cancels the account's order CODE while it is submitted and not yet answered. */
	private Answer cancel(Request request, Account account) {
		Order order = own(account, request);
		if (order == null) {
			return Answer.fail(XMLResponse.NOT_FOUND, "");
		}
		if (order.status != SUBMITTED || order.cancel == CANCEL) {
			return Answer.fail(XMLResponse.ORDER_STATE_ERROR, "");
		}
		order.cancel = CANCEL;
		server.messages.add(account.userId, "订单" + order.code + ":已取消");
		return new Answer();
	}

	/**
	 * The account's order CODE. EDITSTATUS says what the user may do with its comment: "S" add one
	 * (a received order without one), "Y" change it, empty nothing.
	 */
	private Answer detail(Request request, Account account) {
		Order o = own(account, request);
		if (o == null) {
			return Answer.fail(XMLResponse.NOT_FOUND, "");
		}
		String edit = o.reviewTime.length() > 0 ? "Y" : o.status == RECEIVED && o.cancel != CANCEL ? "S" : "";
		boolean commented = o.reviewTime.length() > 0;
		return new Answer().field("CODE", o.code).field("DATE", o.date).field("STATUS", o.status).field("CANCEL", o.cancel)
				.field("BARCODE", o.barcode).field("COURIERCODE", o.courier.code).field("COURIERNAME", o.courier.name)
				.field("COURIERTEL", o.courier.phone).field("COMPANY", o.courier.company.name)
				.field("SEARCHCODE", o.courier.company.code).field("TYPE", o.packageType).field("REMARK", o.note)
				.field("ANAME", o.aName).field("ATEL", o.aTel).field("RPROVINCECODE", o.aProvince).field("RCITYCODE", o.aCity)
				.field("RAREACODE", o.aArea).field("AADDRESS", o.aAddress).field("SNAME", o.sName).field("STEL", o.sTel)
				.field("PROVINCECODE", o.sProvince).field("CITYCODE", o.sCity).field("AREACODE", o.sArea)
				.field("SADDRESS", o.sAddress).field("EDITSTATUS", edit).field("REVIEWTIME", o.reviewTime)
				.field("START", commented ? String.valueOf(o.start) : "").field("LEAVE", commented ? String.valueOf(o.leave) : "")
				.field("CONTENT", o.content);
	}

	/** Sets the waybill number BARCODE of the account's order CODE. */
	private Answer setBarcode(Request request, Account account) {
		Order order = own(account, request);
		if (order == null) {
			return Answer.fail(XMLResponse.NOT_FOUND, "");
		}
		String barcode = request.get("BARCODE").trim();
		if (barcode.length() == 0) {
			return Answer.fail(XMLResponse.MISSING_PARAM, "");
		}
		order.barcode = barcode;
		return new Answer();
	}

	/**
	 * Adds (a received order without a comment) or changes (one with) the comment of the account's
	 * order CODE: TIMESTAR and SERVICESTAR 1..5 and CONTENT; it goes to the courier's comments too.
	 */
	private Answer comment(Request request, Account account, boolean update) {
		Order order = own(account, request);
		if (order == null) {
			return Answer.fail(XMLResponse.NOT_FOUND, "");
		}
		int start, leave;
		try {
			start = Integer.parseInt(request.get("TIMESTAR"));
			leave = Integer.parseInt(request.get("SERVICESTAR"));
		} catch (NumberFormatException e) {
			return Answer.fail(XMLResponse.BAD_PARAM, "");
		}
		String content = request.get("CONTENT").trim();
		if (start < 1 || start > 5 || leave < 1 || leave > 5) {
			return Answer.fail(XMLResponse.BAD_PARAM, "");
		} else if (content.length() == 0) {
			return Answer.fail(XMLResponse.MISSING_PARAM, "");
		}
		boolean commented = order.reviewTime.length() > 0;
		if (order.status != RECEIVED || order.cancel == CANCEL || update && !commented) {
			return Answer.fail(XMLResponse.ORDER_STATE_ERROR, "");
		} else if (!update && commented) {
			return Answer.fail(XMLResponse.ALREADY_COMMENTED, "");
		}
		order.start = start;
		order.leave = leave;
		order.content = content;
		order.reviewTime = now("yyyy-MM-dd HH:mm:ss");
		server.couriers.comment(order.courier.code, account.userId, order.code,
				account.nickname.length() > 0 ? account.nickname : account.phone, order.reviewTime, start, leave, content);
		return new Answer();
	}

	/** The tracking entries of waybill BARCODE of company COMPANYCODE, newest first (TIME, CONTENT). */
	private Answer logisticsTrack(Request request) {
		String company = request.get("COMPANYCODE");
		String barcode = request.get("BARCODE").trim();
		if (company.length() == 0 || barcode.length() == 0) {
			return Answer.fail(XMLResponse.MISSING_PARAM, "");
		}
		List<String[]> entries = tracks.get(company + "/" + barcode);
		if (entries == null) {
			return Answer.fail(XMLResponse.SERVER_PHRASE, "暂无该运单的物流信息");
		}
		// Newest first; of two at the same time the later added.
		List<String[]> sorted = new ArrayList<String[]>(entries);
		Collections.reverse(sorted);
		sorted.sort((x, y) -> y[0].compareTo(x[0]));
		Answer answer = new Answer();
		for (String[] entry : sorted) {
			answer.item("TIME", entry[0], "CONTENT", entry[1]);
		}
		return answer;
	}
}
