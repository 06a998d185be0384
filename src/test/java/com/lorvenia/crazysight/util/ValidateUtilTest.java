/*
 * Checks ValidateUtil's mobile, ID card and e-mail rules on valid, malformed, empty and null
 * input; null gives false instead of throwing.
 */
package com.lorvenia.crazysight.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The mobile, ID card and e-mail rules the ticket order form checks before anything is sent. */
public class ValidateUtilTest {

	@Test
	public void mobileNumbersAreElevenDigitsFrom13To19() {
		assertTrue(ValidateUtil.validateNumber("13800138000"));
		assertTrue(ValidateUtil.validateNumber("19912345678"));
		assertFalse(ValidateUtil.validateNumber("12345"));
		// A second digit of 2 fails while 3 and 9 pass, and exactly eleven digits are needed.
		assertFalse(ValidateUtil.validateNumber("12800138000"));
		assertFalse(ValidateUtil.validateNumber("138001380001"));
		assertFalse(ValidateUtil.validateNumber("1380013800a"));
		assertFalse(ValidateUtil.validateNumber(""));
		assertFalse(ValidateUtil.validateNumber(null));
	}

	@Test
	public void idCardsAreFifteenDigitsOrEighteenWithTheirCheckCharacter() {
		assertTrue(ValidateUtil.validateCard("11010519491231002X"));
		assertTrue(ValidateUtil.validateCard("11010519491231002x"));
		assertTrue(ValidateUtil.validateCard("440304199001011233"));
		assertTrue(ValidateUtil.validateCard("110105491231002"));
		// The same first seventeen digits pass with X and fail with 1, so the last character must
		// match the check character, in either case. X is allowed only in the last place, and
		// seventeen digits fail.
		assertFalse(ValidateUtil.validateCard("110105194912310021"));
		assertFalse(ValidateUtil.validateCard("44030419900101123"));
		assertFalse(ValidateUtil.validateCard("4403041990010112X3"));
		assertFalse(ValidateUtil.validateCard(""));
		assertFalse(ValidateUtil.validateCard(null));
	}

	@Test
	public void emailsNeedANameAndADomainWithItsEnding() {
		assertTrue(ValidateUtil.validateEmail("zhang.san@example.com"));
		assertTrue(ValidateUtil.validateEmail("li_si+trip@mail.example.cn"));
		// The domain needs a dot; "zhang@mail" fails.
		assertFalse(ValidateUtil.validateEmail("zhang@mail"));
		assertFalse(ValidateUtil.validateEmail("zhang.example.com"));
		assertFalse(ValidateUtil.validateEmail("zhang@@example.com"));
		// The part before @ must not be empty, and only one @ is allowed.
		assertFalse(ValidateUtil.validateEmail("@example.com"));
		assertFalse(ValidateUtil.validateEmail(""));
		assertFalse(ValidateUtil.validateEmail(null));
	}
}
