package com.lorvenia.crazysight.model;

/**
 * A sight as the sight lists send it; the theme list uses it for its themes too.
 */
public class Sight extends Bean {

	/**
	 * The folder of the image host that holds each picture size.
	 */
	public enum SizeCode {
		/**
		 * getRealImage puts these strings into the URL as folder names.
		 */
		ImageSizeXS("134_100"), ImageSizeS("300_225"), ImageSizeM("350_263"), ImageSizeL("448_228"), ImageSizeXL("740_350");

		private final String size;

		SizeCode(String size) {
			this.size = size;
		}

		public String getSize() {
			return size;
		}
	}

	/**
	 * A picture chosen for the sight; with join_type 1, base_url is an image host and the size
	 * folder and imgPath follow it, otherwise base_url + rel_url is the picture itself.
	 */
	public static class Cover {
		public int join_type;
		public String base_url;
		public String rel_url;
	}

	/**
	 * Ends with "/", so getRealImage gives IMAGE_BASE + "300_225/" + imgPath for the default size.
	 */
	private static final String IMAGE_BASE = "http://upload.17u.com/uploadfile/scenerypic_common/";

	public long sceneryId;
	public String sceneryName;
	public String scenerySummary;
	public String sceneryAddress;
	public double lat;
	public double lon;
	public float amount;
	public float adviceAmount;
	public float price;
	public String gradeId;
	public String themeId;
	public String themeName;
	public String provinceName;
	public String cityName;
	public double distance;
	public String imgPath;
	public Cover cover;

	public String getRealImage() {
		return getRealImage(SizeCode.ImageSizeS);
	}

	public String getRealImage(SizeCode size) {
		return getRealImage(IMAGE_BASE, size);
	}

	public String getRealImage(String baseUrl, SizeCode size) {
		// Null without imgPath; cover is never used here.
		if (imgPath == null) {
			return null;
		}
		// baseUrl must end with "/"; the size folder is appended straight after it.
		return baseUrl + size.getSize() + "/" + imgPath;
	}

	/** Kilometres from where the list was asked for. */
	public double getDistance() {
		return distance;
	}

	public long getSceneryId() {
		return sceneryId;
	}

	public String getSceneryName() {
		return sceneryName;
	}

	public String getScenerySummary() {
		return scenerySummary;
	}

	public String getThemeId() {
		return themeId;
	}

	public String getThemeName() {
		return themeName;
	}
}
