/*
 * Unit tests that fix what the Utils helpers must return for mobile numbers, ID card numbers,
 * point-to-point distance and Unix-second dates.
 */
package com.dravodor.waimai.staff.untils;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UtilsTest {

    @Test
    public void mobileNumberIsElevenDigitsFromOne() {
        assertTrue(Utils.isMobileNumber("13800000001"));
        assertFalse(Utils.isMobileNumber("1380000000"));
        assertFalse(Utils.isMobileNumber("138000000012"));
        assertFalse(Utils.isMobileNumber("23800000001"));
        assertFalse(Utils.isMobileNumber("1380000000a"));
    }

    @Test
    public void idCardNeedsItsCheckDigit() {
        assertTrue(Utils.isIDCard("11010519491231002X"));
        assertTrue(Utils.isIDCard("11010519491231002x"));
        // A 15-digit number with no check digit is expected to pass, while an 18-digit one passes
        // only with the right last character, X in either case.
        assertTrue(Utils.isIDCard("110105491231002"));
        assertFalse(Utils.isIDCard("110105194912310021"));
        assertFalse(Utils.isIDCard("11010519491231002"));
        assertFalse(Utils.isIDCard("1101051949123100XX"));
    }

    @Test
    public void distanceIsWholeMetres() {
        assertEquals("0", Utils.getShortDistance(30.27, 120.15, 30.27, 120.15));
        // 0.01 degree of latitude is about 1113 m
        assertEquals("1113", Utils.getShortDistance(30.27, 120.15, 30.28, 120.15));
        // 0.0002 degree of longitude at this latitude is only about 19 m, so the assertion takes
        // an upper bound instead of an exact figure.
        assertTrue(Double.parseDouble(Utils.getShortDistance(30.27, 120.15, 30.27, 120.1502)) < 20);
    }

    @Test
    public void dateIsUnixSeconds() {
        String expected = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(1480000000L * 1000));
        assertEquals(expected, Utils.convertDate("1480000000", "yyyy-MM-dd HH:mm"));
        // Null, zero and non-numeric input are all expected to give an empty string rather than an
        // exception.
        assertEquals("", Utils.convertDate(null, "yyyy-MM-dd HH:mm"));
        assertEquals("", Utils.convertDate("0", "yyyy-MM-dd HH:mm"));
        assertEquals("", Utils.convertDate("soon", "yyyy-MM-dd HH:mm"));
    }
}
