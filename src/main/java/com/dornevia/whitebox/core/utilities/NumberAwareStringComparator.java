/*
 * Orders strings by splitting each into pairs of a non-digit run and a digit run, then comparing
 * the pairs in step. Text runs compare lexically and case-sensitively, and digit runs compare as
 * BigInteger values of any length. The first pair that differs decides the order. INSTANCE holds
 * no state, so callers can share it.
 */
package com.dornevia.whitebox.core.utilities;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares strings so that the numbers in them are ordered by value ("Room 2" before "Room 10")
 */
public class NumberAwareStringComparator implements Comparator<CharSequence> {

    public static final NumberAwareStringComparator INSTANCE = new NumberAwareStringComparator();

    /**
     * Each find matches a non-digit run and then a digit run, either of which may be empty.
     */
    private static final Pattern PATTERN = Pattern.compile("(\\D*)(\\d*)");

    @Override
    public int compare(CharSequence s1, CharSequence s2) {
        Matcher m1 = PATTERN.matcher(s1);
        Matcher m2 = PATTERN.matcher(s2);
        // Example: "Room 2" against "Room 10" gives "Room " and "2" against "Room " and "10"; the
        // text is equal and 2 < 10, so the result is negative.
        while (m1.find() && m2.find()) {
            int nonDigitCompare = m1.group(1).compareTo(m2.group(1));
            if (nonDigitCompare != 0) {
                return nonDigitCompare;
            }
            // The digit run is empty only once the input has ended, so two ended strings are equal
            // and the one that ended first sorts first.
            if (m1.group(2).isEmpty()) {
                return m2.group(2).isEmpty() ? 0 : -1;
            } else if (m2.group(2).isEmpty()) {
                return 1;
            }
            // Leading zeros do not count: "07" and "7" compare equal here and the loop goes on.
            int numberCompare = new BigInteger(m1.group(2)).compareTo(new BigInteger(m2.group(2)));
            if (numberCompare != 0) {
                return numberCompare;
            }
        }
        return m1.hitEnd() && m2.hitEnd() ? 0 : m1.hitEnd() ? -1 : 1;
    }
}
