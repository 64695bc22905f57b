/*
 * Checks that TimeUtils.extractTimestamp accepts epoch seconds or milliseconds, day-first or
 * year-first dates with dashes or slashes and an optional time and fraction, or a bare time taken
 * as today. Other shapes and out-of-range fields throw ParseException.
 */
package dalberio.platform.util;

import org.junit.jupiter.api.Test;

import java.sql.Timestamp;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;

import static org.junit.jupiter.api.Assertions.*;

class TimeUtilsTest {

    static LocalDateTime at(String text) throws ParseException {
        // Reading the result as a local date-time lets the cases be written without a time zone.
        return TimeUtils.extractTimestamp(text).toLocalDateTime();
    }

    @Test
    void everyShapeOfTheSwitchIsRead() throws ParseException {
        // Ten digits are seconds and are multiplied by 1000; thirteen digits are milliseconds used
        // as they are.
        assertEquals(new Timestamp(1491385938000L), TimeUtils.extractTimestamp("1491385938"));
        assertEquals(new Timestamp(1491385938123L), TimeUtils.extractTimestamp("1491385938123"));
        assertEquals(LocalDateTime.of(2017, 4, 5, 15, 22, 18), at("05/04/2017 15:22:18"));
        assertEquals(LocalDateTime.of(2017, 4, 5, 15, 22, 18, 123_000_000), at("05-04-2017 15:22:18.123"));
        // The fraction is read as a decimal, so .12 is 120 ms and .5 is 500 ms.
        assertEquals(LocalDateTime.of(2017, 4, 5, 15, 22, 18, 120_000_000), at("2017-04-05 15:22:18.12"));
        assertEquals(LocalDateTime.of(2017, 4, 5, 15, 22, 18, 500_000_000), at("2017/04/05 15:22:18.5"));
        assertEquals(LocalDate.of(2017, 4, 5), at("2017-04-05").toLocalDate());
        assertEquals(LocalDate.of(2017, 4, 5), at("05-04-2017").toLocalDate());
        LocalDateTime t = at("07:08:09.250");
        // A time alone takes today's date.
        assertEquals(LocalDate.now(), t.toLocalDate());
        assertEquals(LocalDateTime.of(t.toLocalDate(), java.time.LocalTime.of(7, 8, 9, 250_000_000)), t);
    }

    @Test
    void otherShapesAndOutOfRangeFieldsAreRefused() {
        // Month names, unpadded fields, day 32, month 13 or 0, year 0000, hour 24, and minute or
        // second 60 are all refused.
        for (String bad : new String[]{"05-Apr-2017", "2017-4-5", "", "32-04-2017", "05-13-2017", "2017-00-05",
                "0000-04-05", "24:00:00", "23:60:00", "23:59:60"})
            assertThrows(ParseException.class, () -> TimeUtils.extractTimestamp(bad), bad);
    }
}
