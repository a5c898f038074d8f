/*
 * Serializable delivery address made of three City levels plus the address id, recipient name,
 * street detail and phone.
 */
package com.lorvavo.kdt.courier;

import java.io.Serializable;

public class Address implements Serializable{
	private static final long serialVersionUID = 607827596525626839L;
	public City province;
	public City city;
	public City area;
	public String id;//送货地址id
	public String name;//收货人姓名
	public String detailAddress;//详细地址
	public String phone;//收货人联系电话
	@Override
	public String toString() {
		return "Address [province=" + province + ", city=" + city + ", area="
				+ area + ", id=" + id + ", name=" + name + ", detailAddress="
				+ detailAddress + ", phone=" + phone + "]";
	}
	
	/**
	 * Joins the id and then the name of province, city and area with no separators; ids "1", "2",
	 * "3" and names "A", "B", "C" give "1A2B3C". All three levels must be set.
	 */
	public String cityString(){
		StringBuilder sb = new StringBuilder();
		sb.append(province.id).append(province.name);
		sb.append(city.id).append(city.name);
		sb.append(area.id).append(area.name);
		return sb.toString();
	}
}
