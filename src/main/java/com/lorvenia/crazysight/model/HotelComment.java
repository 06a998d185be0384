/*
 * Holds a review's overall rating, text and creation date, all as unparsed strings.
 */
package com.lorvenia.crazysight.model;

public class HotelComment extends Bean {
	private String overallRating;
	private String content;
	private String createDate;

	public String getOverallRating() {
		return overallRating;
	}

	public String getContent() {
		return content;
	}

	public String getCreateDate() {
		return createDate;
	}

}
