/*
 * Generic over the row type, so orders, messages and comments share one page holder. Comparing
 * count with the rows loaded so far tells whether another page exists. The two averages stay 0 on
 * pages that do not set them.
 */
package com.lorvavo.kdt.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 分页结果: 本页数据、服务器端的总数,评论页还带平均分
 */
public class Page<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<T> list;
	/** 服务器端的总条数 */
	private int count;
	/** 查询时间,刷新时作为下一次请求的时间 */
	private String searchTime;
	/** 平均时效评分 */
	private int avgStart;
	/** 平均态度评分 */
	private int avgLeave;

	public List<T> getList() {
		return list;
	}

	public void setList(List<T> list) {
		this.list = list;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getSearchTime() {
		return searchTime;
	}

	public void setSearchTime(String searchTime) {
		this.searchTime = searchTime;
	}

	public int getAvgStart() {
		return avgStart;
	}

	public void setAvgStart(int avgStart) {
		this.avgStart = avgStart;
	}

	public int getAvgLeave() {
		return avgLeave;
	}

	public void setAvgLeave(int avgLeave) {
		this.avgLeave = avgLeave;
	}
}
