/*
 * Enumerates image size variants, each carrying a fixed string token, such as 134_100 or small,
 * that getSize returns unchanged.
 */
package com.lorvenia.crazysight.enums;

/**
 * 图片尺寸
 * 
 */
public enum ImageSize {

	ImageSizeXS("134_100"), ImageSizeS("300_225"), ImageSizeM("350_263"), ImageSizeL(
			"448_228"), ImageSizeXL("740_350"), ImageSizeSmall("small"), ImageSizeMiddle(
			"middle"), ImageSizeLarge("large"), ImageSizeOrigin("orgin");

	private String size;

	private ImageSize(String size) {
		this.size = size;
	}

	public String getSize() {
		return this.size;
	}

}
