/*
 * Defines int codes 0 through 7 for image size rules, and each constant's comment gives its two
 * dimensions. The codes are distinct but do not rise with image size, so code must not assume a
 * larger code means a larger image.
 */
package com.lorvenia.crazysight.enums;

public class ImageSizeRule {
	
	/**
	 * 70,70 图片
	 */
	public static final int IMAGE_70_70 = 0;
	
	/**
	 * 160,160 图片
	 */
	public static final int IMAGE_160_160 = 1;
	
	/**
	 * 240,240 图片
	 */
	public static final int IMAGE_240_240 = 2;
	
	/**
	 * 500,4000 图片
	 */
	public static final int IMAGE_500_4000 = 3;
	
	/**
	 * 640,4000 图片
	 */
	public static final int IMAGE_640_4000 = 4;
	
	/**
	 * 80, 80 图片
	 */
	public static final int IMAGE_80_80 = 5;
	
	/**
	 * 120,120 图片
	 */
	public static final int IMAGE_120_120 = 6;
	
	/**
	 * 240, 4000 图片
	 */
	public static final int IMAGE_240_4000 = 7;

}
