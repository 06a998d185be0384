/*
 * Shared base whose toString prints every field of the runtime subclass via reflection.
 */
package com.lorvenia.crazysight.model;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class Bean {
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
