/*
 * Orders strings with embedded numbers by their numeric value. It walks both strings at once,
 * compares matching digit runs as numbers and every other character by its char code. Null sorts
 * before any string, and two nulls are equal.
 */
package ru.lorvabex.citybus.lib.helpers;

import java.util.Comparator;

/**
 * Естественный порядок строк: числа внутри строк сравниваются по значению, так что "2" идет
 * раньше "10", а "2а" - раньше "12".
 */
public class NaturalOrderComparator implements Comparator<String> {

    @Override
    public int compare(String lhs, String rhs) {
        if (lhs == null || rhs == null) {
            return lhs == null ? (rhs == null ? 0 : -1) : 1;
        }

        int i = 0, j = 0;
        while (i < lhs.length() && j < rhs.length()) {
            char l = lhs.charAt(i);
            char r = rhs.charAt(j);
            if (Character.isDigit(l) && Character.isDigit(r)) {
                // Whole digit runs are compared as numbers: leading zeros dropped, then the
                // longer run is the larger number, and runs of equal length compare digit by digit.
                int lStart = i, rStart = j;
                while (i < lhs.length() && Character.isDigit(lhs.charAt(i))) i++;
                while (j < rhs.length() && Character.isDigit(rhs.charAt(j))) j++;
                while (lStart < i - 1 && lhs.charAt(lStart) == '0') lStart++;
                while (rStart < j - 1 && rhs.charAt(rStart) == '0') rStart++;
                // Trimming keeps at least one digit, so "007" and "7" are the same number and
                // "a007" and "a7" compare as 0. A longer trimmed run is the larger number: "12"
                // against "2" gives 2 - 1 = 1.
                if (i - lStart != j - rStart) {
                    return (i - lStart) - (j - rStart);
                }
                int result = lhs.substring(lStart, i).compareTo(rhs.substring(rStart, j));
                if (result != 0) {
                    return result;
                }
            } else {
                if (l != r) {
                    // Non-digits, and a digit facing a non-digit, compare by char code, so the
                    // order is case-sensitive and digits come before letters.
                    return l - r;
                }
                i++;
                j++;
            }
        }
        // The shorter rest comes first, so "10" goes before "10а".
        return (lhs.length() - i) - (rhs.length() - j);
    }
}
