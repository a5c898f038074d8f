/*
 * Serializable record that describes either a courier or a site, told apart by type. The getters
 * choose between the courier fields and the site fields.
 */
package com.lorvavo.kdt.courier;

import java.io.Serializable;

public class Courier implements Serializable {

	private static final long serialVersionUID = 8348812529035403746L;
	public String cid;// 快递员id
	public String phone;// 快递员电话
	public String img;// 快递员图片路径
	public String name;// 快递员名称
	public String companyName;// 所属公司
	public String sendArea;// 配送区域
	public String distance;// 距离
	public String siteId;// 站点id
	public String siteName;// 站点名称
	public String type;// 类型 A：快递员，其他：站点
	public String att;// 好评率
	public boolean favourite;// 是否是收藏的快递员
	public String orderFlag;//是否接单:Y为正常接单

	public boolean isCourier() {
		// The check ignores case, and a null or any other type counts as a site.
		return "A".equalsIgnoreCase(type);
	}
	
	public String getId(){
		// Couriers use cid and name, while sites use siteId and siteName.
		return isCourier() ? cid : siteId;
	}

	public boolean canTakeOrder() {
		// Only "Y" or "y" means orders are accepted; null means they are not.
		return "Y".equalsIgnoreCase(orderFlag);
	}
	
	public String getName(){
		return isCourier()? name : siteName;
	}

	@Override
	public String toString() {
		return "Courier [cid=" + cid + ", phone=" + phone + ", img=" + img
				+ ", name=" + name + ", company=" + companyName + ", sendArea="
				+ sendArea + ", distance=" + distance + ", siteId=" + siteId
				+ ", siteName=" + siteName + ", type=" + type + ", att=" + att
				+ ", favourite=" + favourite + "]";
	}

}
