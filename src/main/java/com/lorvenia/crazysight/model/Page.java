package com.lorvenia.crazysight.model;

/**
 * Page position and totals for a list reply.
 */
public class Page extends Bean {
	public AppendInfo append_info;
	public int result_count;
	public int pagenumber;
	public int page_total;
}

/*
append_info	返回信息	object
result_count	列表记录条数	int
pagenumber	当前页号	int
page_total	总页数	int
 */
