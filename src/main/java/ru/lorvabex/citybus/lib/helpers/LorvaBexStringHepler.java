/*
 * Formats a count of seconds as a 24-hour clock string: 45296.7 truncates to 45296 seconds, which
 * is 754 minutes and gives "12:34".
 */
package ru.lorvabex.citybus.lib.helpers;

/**
 * Форматирование строк
 */
public class LorvaBexStringHepler {
    /**
     * Время в секундах от полуночи (или длительность в секундах) в виде "ЧЧ:ММ".
     * Время после полуночи следующих суток показывается по часам, например 90000 - "01:00".
     */
    public static String seconds2time(double seconds) {
        long minutes = (long) seconds / 60;
        return String.format("%02d:%02d", (minutes / 60) % 24, minutes % 60);
    }
}
