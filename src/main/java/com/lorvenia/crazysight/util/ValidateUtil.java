package com.lorvenia.crazysight.util;

import java.util.regex.Pattern;

/**
 * Checks what users type as a mobile number, an ID card number or an e-mail address. Null and empty
 * input never pass.
 */
public class ValidateUtil {

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    private static final Pattern CARD_15 = Pattern.compile("^\\d{15}$");

    private static final Pattern CARD_18 = Pattern.compile("^\\d{17}[\\dXx]$");

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[A-Za-z\\d-]+(\\.[A-Za-z\\d-]+)*\\.[A-Za-z]{2,}$");

    /**
     * These weights multiply the first 17 digits. The remainder sum % 11 indexes CARD_CHECKS: 0
     * needs '1', and 2 needs 'X'.
     */
    private static final int[] CARD_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    private static final String CARD_CHECKS = "10X98765432";

    /** A mainland mobile number: eleven digits starting 13 to 19. */
    public static boolean validateNumber(String number) {
        // Surrounding whitespace is trimmed before matching, and the match must cover the whole
        // string.
        return number != null && MOBILE.matcher(number.trim()).matches();
    }

    /** A resident ID card number: 15 digits, or 18 whose last character is the ISO 7064 check. */
    public static boolean validateCard(String card) {
        if (card == null) {
            return false;
        }
        card = card.trim();
        // A 15-digit number is accepted without any check character.
        if (CARD_15.matcher(card).matches()) {
            return true;
        }
        if (!CARD_18.matcher(card).matches()) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // After the CARD_18 match these 17 characters are ASCII digits, so char - '0' is
            // always 0 to 9.
            sum += (card.charAt(i) - '0') * CARD_WEIGHTS[i];
        }
        // Upper-casing the last character lets a lowercase x pass where X is the check.
        return Character.toUpperCase(card.charAt(17)) == CARD_CHECKS.charAt(sum % 11);
    }

    public static boolean validateEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }
}
