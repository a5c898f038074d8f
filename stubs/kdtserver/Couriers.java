package kdtserver;

import com.lorvavo.kdt.net.XMLResponse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import kdtserver.Accounts.Account;
import kdtserver.KdtServer.Answer;
import kdtserver.KdtServer.Request;

/**
 * Part of the stand-in KDT server: the express companies (with logos), and the couriers (type "A")
 * and sites (type "S") with their company, city and area codes of the app's kdt database, send
 * areas, photos, phone numbers (several joined by ';') and whether they take orders; the comments
 * on them, and the couriers each account follows. Its seed data is small. Answers SEARCH_BY_KEYWORD,
 * SITE_COMPANY, SEARCH_SITE, FAV_COURIER, ADD_FAC_COURIER, DEL_FAV_COURIER, SEND_AREA,
 * COURIER_COMMENT and COMPANY_LIST.
 */
public class Couriers {

	public static class Company {
		public final String code, name, tel;
		public String img = "";
		int color;

		Company(String code, String name, String tel) {
			this.code = code;
			this.name = name;
			this.tel = tel;
		}
	}

	public static class Courier {
		public final String code, type, name;
		public final Company company;
		public final String cityCode, areaCode, phone, orderFlag;
		public String sendArea, siteCode = "", siteName = "", img = "";

		Courier(String code, String type, String name, Company company, String areaCode, String phone, String sendArea, String orderFlag) {
			this.code = code;
			this.type = type;
			this.name = name;
			this.company = company;
			this.areaCode = areaCode;
			this.cityCode = areaCode.substring(0, 4) + "00";
			this.phone = phone;
			this.sendArea = sendArea;
			this.orderFlag = orderFlag;
		}

		public boolean isCourier() {
			return "A".equals(type);
		}
	}

	/** A user's comment on a courier, written with an order's comment. */
	public static class Comment {
		public final String courierCode, userCode, orderCode, nickName, time, content;
		public final int start, leave;

		Comment(String courierCode, String userCode, String orderCode, String nickName, String time, int start, int leave, String content) {
			this.courierCode = courierCode;
			this.userCode = userCode;
			this.orderCode = orderCode;
			this.nickName = nickName;
			this.time = time;
			this.start = start;
			this.leave = leave;
			this.content = content;
		}
	}

	public final List<Company> companies = new ArrayList<Company>();
	public final List<Courier> all = new ArrayList<Courier>();
	/** Every comment, oldest first. */
	public final List<Comment> comments = new ArrayList<Comment>();

	/** The codes of the couriers each account (by user id) follows, in the order followed. */
	public final Map<String, Set<String>> favourites = new HashMap<String, Set<String>>();
	private final KdtServer server;

	Couriers(KdtServer server) {
		this.server = server;
		Company sf = company("SF", "顺丰速运", "95338", 0xFF2B2B2B);
		Company yto = company("YTO", "圆通速递", "95554", 0xFF6A1B9A);
		Company zto = company("ZTO", "中通快递", "95311", 0xFF1565C0);
		site("S1", sf, "顺丰海淀中关村站", "110108", "010-62510000", "海淀区中关村大街、知春路一带");
		site("S2", yto, "圆通海淀学院路站", "110108", "010-82300000;010-82300001", "海淀区学院路、五道口一带");
		site("S3", zto, "中通朝阳建国门站", "110105", "010-65150000", "朝阳区建国路、国贸一带");
		add(new Courier("C1", "A", "王强", sf, "110108", "13900000001", "中关村大街1-100号", "Y")).siteCode = "S1";
		add(new Courier("C2", "A", "李明", yto, "110108", "13900000002", "知春路、学院路", "Y"));
		add(new Courier("C3", "A", "张伟", zto, "110105", "13900000003", "朝阳区建国路沿线", "N"));
		add(new Courier("C4", "A", "陈静", zto, "440305", "13900000004", "南山区科技园", "Y"));
		String[] words = { "很快,态度好", "准时上门", "包装仔细", "联系及时" };
		for (int i = 1; i <= 12; i++) {
			comment("C1", "900" + i, "SEED" + i, "用户" + i, String.format("2024-05-%02d 10:00:00", i), 3 + i % 3, 2 + i % 3, words[i % words.length]);
		}
		comment("C2", "9001", "SEED21", "用户1", "2024-05-20 09:30:00", 3, 4, "送达晚了半天");

		for (Company company : companies) {
			company.img = server.putFile("logo/" + company.code + ".png", png(company.color));
		}
		for (Courier courier : all) {
			if (courier.isCourier()) {
				courier.img = server.putFile("photo/" + courier.code + ".png", png(0xFF8D6E63));
			}
		}

		server.on("SEARCH_BY_KEYWORD", this::searchByKeyword);
		server.on("SITE_COMPANY", this::siteCompany);
		server.on("SEARCH_SITE", this::searchSite);
		server.onAccount("FAV_COURIER", this::favCourier);
		server.onAccount("ADD_FAC_COURIER", (request, account) -> follow(request, account, true));
		server.onAccount("DEL_FAV_COURIER", (request, account) -> follow(request, account, false));
		server.on("SEND_AREA", this::sendArea);
		server.on("COURIER_COMMENT", this::courierComment);
		server.on("COMPANY_LIST", this::companyList);
	}

	private Company company(String code, String name, String tel, int color) {
		Company company = new Company(code, name, tel);
		company.color = color;
		companies.add(company);
		return company;
	}

	private void site(String code, Company company, String name, String areaCode, String phone, String sendArea) {
		Courier site = add(new Courier(code, "S", "", company, areaCode, phone, sendArea, "N"));
		site.siteCode = code;
		site.siteName = name;
	}

	public Courier add(Courier courier) {
		all.add(courier);
		return courier;
	}

	/**
	 * Stores a comment on a courier (time "yyyy-MM-dd HH:mm:ss", ratings 1..5); a comment of the
	 * same order is replaced.
	 */
	public synchronized void comment(String courierCode, String userCode, String orderCode, String nickName, String time, int start, int leave, String content) {
		for (int i = comments.size() - 1; i >= 0; i--) {
			if (comments.get(i).orderCode.equals(orderCode)) {
				comments.remove(i);
			}
		}
		comments.add(new Comment(courierCode, userCode, orderCode, nickName, time, start, leave, content));
	}

	public Courier byCode(String code) {
		for (Courier courier : all) {
			if (courier.code.equals(code)) {
				return courier;
			}
		}
		return null;
	}

	/** The account of a request's token, or null (searches work without one). */
	private Account account(Request request) {
		return request.token.length() == 0 ? null : server.accounts.byToken(request.token);
	}

	private boolean follows(Account account, Courier courier) {
		return account != null && favourites.containsKey(account.userId) && favourites.get(account.userId).contains(courier.code);
	}

	/**
	 * One row of the courier tables (courier, sea_courier, fav_courier), a child per column. A
	 * site has no courier code: the app tells it by its type and its site code.
	 */
	private void row(Answer answer, Courier c, Account account) {
		answer.item("COURIERCODE", c.isCourier() ? c.code : "", "COURIERNAME", c.name, "COMPANYNAME", c.company.name,
				"TELEPHONE", c.phone, "IMG", c.img, "SENDAREA", c.sendArea, "DISTANCE", "", "SITECODE", c.siteCode,
				"SITENAME", c.siteName, "TYPE", c.type, "ATT", follows(account, c) ? "1" : "0", "ORDERFLAG", c.orderFlag);
	}

	/** Couriers and sites of a city whose name, site, company or send area holds every word of KEYWORD. */
	private Answer searchByKeyword(Request request) {
		String city = request.get("CITYCODE");
		String[] words = request.get("KEYWORD").trim().split("\\s+");
		if (city.length() == 0 || words[0].length() == 0) {
			return Answer.fail(XMLResponse.MISSING_PARAM, "");
		}
		Account account = account(request);
		Answer answer = new Answer();
		for (Courier c : all) {
			String text = c.name + " " + c.siteName + " " + c.company.name + " " + c.sendArea;
			boolean match = c.cityCode.equals(city);
			for (String word : words) {
				match &= text.contains(word);
			}
			if (match) {
				row(answer, c, account);
			}
		}
		return answer;
	}

	/** The companies that have a site in the area CITYAREACODE. */
	private Answer siteCompany(Request request) {
		String area = request.get("CITYAREACODE");
		if (area.length() == 0) {
			return Answer.fail(XMLResponse.MISSING_PARAM, "");
		}
		Answer answer = new Answer();
		for (int i = 0; i < companies.size(); i++) {
			Company company = companies.get(i);
			for (Courier c : all) {
				if (!c.isCourier() && c.company == company && c.areaCode.equals(area)) {
					answer.item("CODE", company.code, "NAME", company.name, "IMG", company.img, "TEL", company.tel, "ORDERINDEX", i);
					break;
				}
			}
		}
		return answer;
	}

	/** The sites and couriers of company COMPANYCODE in the area CITYAREACODE. */
	private Answer searchSite(Request request) {
		String area = request.get("CITYAREACODE");
		String company = request.get("COMPANYCODE");
		if (area.length() == 0 || company.length() == 0) {
			return Answer.fail(XMLResponse.MISSING_PARAM, "");
		}
		Account account = account(request);
		Answer answer = new Answer();
		for (Courier c : all) {
			if (c.areaCode.equals(area) && c.company.code.equals(company)) {
				row(answer, c, account);
			}
		}
		return answer;
	}

	private Answer favCourier(Request request, Account account) {
		Answer answer = new Answer();
		Set<String> codes = favourites.get(account.userId);
		if (codes != null) {
			for (String code : codes) {
				row(answer, byCode(code), account);
			}
		}
		return answer;
	}

	/** Follows (or stops following) courier COURIERCODE; doing it twice changes nothing more. */
	private Answer follow(Request request, Account account, boolean add) {
		String code = request.get("COURIERCODE");
		if (code.length() == 0) {
			return Answer.fail(XMLResponse.MISSING_PARAM, "");
		}
		Courier courier = byCode(code);
		if (courier == null || !courier.isCourier()) {
			return Answer.fail(XMLResponse.NOT_FOUND, "");
		}
		Set<String> codes = favourites.get(account.userId);
		if (codes == null) {
			codes = new LinkedHashSet<String>();
			favourites.put(account.userId, codes);
		}
		if (add) {
			codes.add(code);
		} else {
			codes.remove(code);
		}
		return new Answer();
	}

	/** The send area of courier COURIERCODE or, without one, of site SITECODE: its TYPE, CODE and AREA. */
	private Answer sendArea(Request request) {
		String code = request.get("COURIERCODE");
		boolean courier = code.length() > 0;
		if (!courier) {
			code = request.get("SITECODE");
		}
		if (code.length() == 0) {
			return Answer.fail(XMLResponse.MISSING_PARAM, "");
		}
		Courier c = byCode(code);
		if (c == null || c.isCourier() != courier) {
			return Answer.fail(XMLResponse.NOT_FOUND, "");
		}
		return new Answer().field("TYPE", c.type).field("CODE", c.code).field("AREA", c.sendArea);
	}

	/**
	 * A page of the comments on courier (or site) COURIERCODE made up to SEARCHTIME, newest first,
	 * with their COUNT and the average ratings of all its comments. ITEM children are read by
	 * position: USERCODE, ORDERCODE, TYPE, NICKNAME, TIME, START, LEAVE, CONTENT.
	 */
	private Answer courierComment(Request request) {
		String code = request.get("COURIERCODE");
		Courier c = byCode(code);
		if (code.length() == 0) {
			return Answer.fail(XMLResponse.MISSING_PARAM, "");
		} else if (c == null) {
			return Answer.fail(XMLResponse.NOT_FOUND, "");
		}
		String until = request.get("SEARCHTIME");
		List<Comment> found = new ArrayList<Comment>();
		int startSum = 0, leaveSum = 0, rated = 0;
		for (Comment comment : comments) {
			if (comment.courierCode.equals(code)) {
				startSum += comment.start;
				leaveSum += comment.leave;
				rated++;
				if (until.length() == 0 || comment.time.compareTo(until) <= 0) {
					found.add(comment);
				}
			}
		}
		found.sort((x, y) -> y.time.compareTo(x.time));
		List<Comment> shown = request.page(found);
		if (shown == null) {
			return Answer.fail(XMLResponse.BAD_PARAM, "");
		}
		// Without any rating a courier shows 5, the app's own default.
		Answer answer = new Answer().field("AVESTART", rated == 0 ? 5 : Math.round((float) startSum / rated))
				.field("AVELEAVE", rated == 0 ? 5 : Math.round((float) leaveSum / rated)).field("COUNT", found.size());
		for (Comment m : shown) {
			answer.item("USERCODE", m.userCode, "ORDERCODE", m.orderCode, "TYPE", c.type, "NICKNAME", m.nickName, "TIME", m.time,
					"START", m.start, "LEAVE", m.leave, "CONTENT", m.content);
		}
		return answer;
	}

	/** Every company, in its order, with its logo's address. */
	private Answer companyList(Request request) {
		Answer answer = new Answer();
		for (int i = 0; i < companies.size(); i++) {
			Company company = companies.get(i);
			answer.item("CODE", company.code, "NAME", company.name, "IMG", company.img, "TEL", company.tel, "ORDERINDEX", i);
		}
		return answer;
	}

	/** A small square PNG of one colour (ARGB), a photo or logo. */
	static byte[] png(int color) {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 48; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, color);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
