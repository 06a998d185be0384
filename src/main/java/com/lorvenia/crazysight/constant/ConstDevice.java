/*
 * Holds one shared constant: the prefix for log version strings.
 */
package com.lorvenia.crazysight.constant;

public class ConstDevice {
	public static final String LOG_VERSION_PRE = "ZERG_";    // 日志版本前缀
}
