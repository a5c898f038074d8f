package kdtserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in KDT server: the express companies, and the couriers (type "A") and sites
 * (type "S") with their company, city and area codes of the app's kdt database, send areas, photos,
 * phone numbers and whether they take orders. Its seed data is small.
 */
public class Couriers {

	public static class Company {
		public final String code, name, tel;
		public String img = "";

		Company(String code, String name, String tel) {
			this.code = code;
			this.name = name;
			this.tel = tel;
		}
	}

	public static class Courier {
		public final String code, type, name;
		public final Company company;
		public final String cityCode, areaCode, phone, sendArea, orderFlag;
		public String siteCode = "", siteName = "", img = "";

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
	}

	public final List<Company> companies = new ArrayList<Company>();
	public final List<Courier> all = new ArrayList<Courier>();

	Couriers(KdtServer server) {
		Company sf = company("SF", "顺丰速运", "95338");
		Company yto = company("YTO", "圆通速递", "95554");
		Company zto = company("ZTO", "中通快递", "95311");
		Courier site = add(new Courier("S1", "S", "", sf, "110108", "010-62510000", "海淀区中关村大街、知春路一带", "N"));
		site.siteCode = "S1";
		site.siteName = "顺丰海淀中关村站";
		add(new Courier("C1", "A", "王强", sf, "110108", "13900000001", "中关村大街1-100号", "Y")).siteCode = "S1";
		add(new Courier("C2", "A", "李明", yto, "110108", "13900000002", "知春路、学院路", "Y"));
		add(new Courier("C3", "A", "张伟", zto, "110105", "13900000003", "朝阳区建国路沿线", "N"));
		add(new Courier("C4", "A", "陈静", zto, "440305", "13900000004", "南山区科技园", "Y"));
	}

	private Company company(String code, String name, String tel) {
		Company company = new Company(code, name, tel);
		companies.add(company);
		return company;
	}

	public Courier add(Courier courier) {
		all.add(courier);
		return courier;
	}

	public Courier byCode(String code) {
		for (Courier courier : all) {
			if (courier.code.equals(code)) {
				return courier;
			}
		}
		return null;
	}
}
