package kdtserver;

import com.lorvavo.kdt.net.XMLResponse;

import java.util.ArrayList;
import java.util.List;

import kdtserver.Accounts.Account;
import kdtserver.KdtServer.Answer;
import kdtserver.KdtServer.Request;

/**
 * Part of the stand-in KDT server: the address books of the accounts, each address a sender's
 * (type "S") or a receiver's ("A"), with a code unique on the server. Answers FAV_ADDRESS,
 * ADD_FAV_ADDRESS, UPDATE_FAV_ADDRESS and DEL_FAV_ADDRESS.
 */
public class Addresses {

	public static class Address {
		public final String code, userId;
		public String name, tel, provinceCode, cityCode, areaCode, address, type;

		Address(String code, String userId) {
			this.code = code;
			this.userId = userId;
		}
	}

	private final KdtServer server;
	public final List<Address> all = new ArrayList<Address>();
	private int lastCode;

	Addresses(KdtServer server) {
		this.server = server;
		server.onAccount("FAV_ADDRESS", this::list);
		server.onAccount("ADD_FAV_ADDRESS", this::add);
		server.onAccount("UPDATE_FAV_ADDRESS", this::update);
		server.onAccount("DEL_FAV_ADDRESS", this::delete);
	}

	/** The addresses of the account userId, in the order they were added. */
	public synchronized List<Address> of(String userId) {
		List<Address> found = new ArrayList<Address>();
		for (Address a : all) {
			if (a.userId.equals(userId)) {
				found.add(a);
			}
		}
		return found;
	}

	/** Every address of the account, both types; each ITEM holds CODE, NAME, TEL, the three area codes, ADDRESS, TYPE. */
	private synchronized Answer list(Request request, Account account) {
		Answer answer = new Answer();
		for (Address a : of(account.userId)) {
			answer.item("CODE", a.code, "NAME", a.name, "TEL", a.tel, "PROVINCECODE", a.provinceCode, "CITYCODE", a.cityCode,
					"CITYAREACODE", a.areaCode, "ADDRESS", a.address, "TYPE", a.type);
		}
		return answer;
	}

	private synchronized Answer add(Request request, Account account) {
		if (!valid(request)) {
			return Answer.fail(XMLResponse.BAD_PARAM, "");
		}
		Address address = new Address(String.valueOf(++lastCode), account.userId);
		fill(address, request);
		all.add(address);
		return new Answer().field("CODE", address.code);
	}

	private synchronized Answer update(Request request, Account account) {
		Address address = find(account, request.get("CODE"));
		if (address == null) {
			return Answer.fail(XMLResponse.NOT_FOUND, "");
		}
		if (!valid(request)) {
			return Answer.fail(XMLResponse.BAD_PARAM, "");
		}
		fill(address, request);
		return new Answer().field("CODE", address.code);
	}

	private synchronized Answer delete(Request request, Account account) {
		Address address = find(account, request.get("CODE"));
		if (address == null) {
			return Answer.fail(XMLResponse.NOT_FOUND, "");
		}
		all.remove(address);
		return new Answer();
	}

	private Address find(Account account, String code) {
		for (Address a : all) {
			if (a.code.equals(code) && a.userId.equals(account.userId)) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Name, street and a digits-only phone are given, the type is S or A, and the area codes are
	 * six digits each, the city inside the province and the area inside the city (GB/T 2260).
	 */
	private static boolean valid(Request request) {
		String province = request.get("PROVINCECODE"), city = request.get("CITYCODE"), area = request.get("CITYAREACODE");
		return request.get("NAME").length() > 0 && request.get("ADDRESS").length() > 0 && Accounts.isPhone(request.get("TEL"))
				&& request.get("TYPE").matches("[SA]") && province.matches("[0-9]{6}") && city.matches("[0-9]{6}")
				&& area.matches("[0-9]{6}") && city.startsWith(province.substring(0, 2)) && area.startsWith(city.substring(0, 4));
	}

	private static void fill(Address address, Request request) {
		address.name = request.get("NAME");
		address.tel = request.get("TEL");
		address.provinceCode = request.get("PROVINCECODE");
		address.cityCode = request.get("CITYCODE");
		address.areaCode = request.get("CITYAREACODE");
		address.address = request.get("ADDRESS");
		address.type = request.get("TYPE");
	}
}
