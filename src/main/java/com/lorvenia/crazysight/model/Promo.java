/*
 * Holds a banner image URL, its link URL and a group name.
 */
package com.lorvenia.crazysight.model;

public class Promo extends Bean {

	public String getGroup_name() {
		return group_name;
	}

	public String banner_image_url;
	public String banner_url;

	// group要素
	private String group_name;

	/**
	 * The single-argument form leaves banner_url null; group_name stays null in both constructors.
	 */
	public Promo(String imageUrl) {
		this.banner_image_url = imageUrl;
		this.banner_url = null;
	}

	public Promo(String imageUrl, String bannerUrl) {
		this.banner_image_url = imageUrl;
		this.banner_url = bannerUrl;
	}
}
