/*
 * Pins down CommonUtil's time handling and its Event_List bar data under a fixed default zone.
 * setZone and restoreZone switch the JVM default zone to Europe/Madrid around each test, because
 * the expected values depend on that zone's offsets. assertHoursBack parses a produced history
 * start and checks both its offset and its distance from now. The two Event_List tests feed events
 * through Add_Event, then read back colours, dates, values and bar segments.
 */
package com.client.smarthomeassistant.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.client.smarthomeassistant.mikephil.charting.data.BarEntry;

import host.ShadowTextToast;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** CommonUtil's time rules (history period, timestamps) and the events bar's values and colours. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class CommonUtilTest {
    private static final String ZONE = "Europe/Madrid";
    private TimeZone saved;

    @Before
    public void setZone() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(ZONE));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void startFromNowReadsTheDigitsAndFallsBackTo96Hours() {
        assertHoursBack(48, CommonUtil.Get_Start_From_Now("48h"));
        // A value with a dot is expected to fall back to the 96-hour default, not to give 1.5 or
        // 15 hours.
        assertHoursBack(96, CommonUtil.Get_Start_From_Now("1.5"));
    }

    @Test
    public void timestampReadsTheWallTimeAndAddsTheZonesRawOffset() {
        // Madrid is UTC+1 in winter, UTC+2 in summer; its raw offset is one hour, so a winter time
        // comes back as the same wall time in UTC and a summer one an hour earlier. Fractions and
        // offsets after the seconds are ignored.
        assertEquals(utc(2024, 1, 15, 10, 20, 30), CommonUtil.Get_TimeStampt("2024-01-15T10:20:30.123456+00:00"));
        assertEquals(utc(2024, 7, 15, 9, 20, 30), CommonUtil.Get_TimeStampt("2024-07-15T10:20:30.5+02:00"));

        // The expected result for null and empty input is the current time shifted by Madrid's raw
        // offset, 3 600 000 ms. It is matched within 2 s to allow for the gap between the two
        // clock reads.
        long now = System.currentTimeMillis() + TimeZone.getTimeZone(ZONE).getRawOffset();
        assertTrue(Math.abs(CommonUtil.Get_TimeStampt(null) - now) < 2000);
        assertTrue(Math.abs(CommonUtil.Get_TimeStampt("") - now) < 2000);
        assertEquals(0, CommonUtil.Get_TimeStampt("yesterday"));
    }

    @Test
    public void eventColoursComeFromTheirStates() {
        CommonUtil.Event_List events = new CommonUtil.Event_List();
        assertEquals(Color.GREEN, events.Get_Color_Event("on"));
        assertEquals(Color.RED, events.Get_Color_Event("OFF"));
        assertEquals(Color.BLUE, events.Get_Color_Event("single"));
        assertEquals(Color.LTGRAY, events.Get_Color_Event("unavailable"));
        assertEquals(Color.BLACK, events.Get_Color_Event("idle"));

        // -1 asks for the type's colour; a type keeps the first colour it was given.
        events.Add_Event(0, 10000, "on", "on", -1);
        events.Add_Event(10000, 20000, "", " ", -1);
        events.Add_Event(20000, 30000, "on", "on", Color.MAGENTA);
        events.Add_Event(30000, 40000, "double", "double", Color.MAGENTA);
        // The types are: on, kept GREEN although the third event asks for MAGENTA; the empty
        // message, LTGRAY; and double, MAGENTA as asked. That makes 3 in all.
        assertEquals(3, events.Evt_Types.size());
        assertEquals(Color.GREEN, events.Evt_Types.get(0).Color);
        assertEquals(Color.LTGRAY, events.Evt_Types.get(1).Color);
        assertEquals(Color.MAGENTA, events.Evt_Types.get(2).Color);

        // The bar's segment colours follow each event's message, empty ones included.
        events.Set_Colors();
        // The fourth segment is BLUE although its type holds MAGENTA, so segment colours come from
        // each message's state colour and not from the stored type colour.
        assertEquals(Arrays.asList(Color.GREEN, Color.LTGRAY, Color.GREEN, Color.BLUE), events.Get_Colors());
    }

    @Test
    public void eventValuesSkipEmptyMessagesAndShortSegmentsGrowToTheAverage() {
        CommonUtil.Event_List events = new CommonUtil.Event_List();
        events.Add_Event(1000000, 1010000, "on", "on", -1);
        events.Add_Event(1010000, 1060000, "", " ", -1);
        events.Add_Event(1060000, 1060000, "off", "off", -1);

        // Only events with a non-empty message are listed, so the empty second event is left out.
        // That leaves the starts 1 000 000 and 1 060 000 with their values.
        assertEquals(Arrays.asList(1000000L, 1060000L), events.Get_Dates());
        assertEquals(Arrays.asList("on", "off"), events.Get_Values());

        // Durations 10 s, 50 s and 0 s average 20 s: the two shorter ones are raised to it.
        ArrayList<BarEntry> bars = events.Build_Values();
        assertEquals(1, bars.size());
        // All three segments stack in one entry, in seconds. The empty-message event is included
        // here even though Get_Dates and Get_Values skip it.
        assertArrayEquals(new float[] {20f, 50f, 20f}, bars.get(0).getYVals(), 0.001f);
    }

    /** The history start: "yyyy-MM-ddTHH:mm:ss", the milliseconds, the zone's offset. */
    private static void assertHoursBack(int hours, String start) {
        // Group 1 is the wall time to the second, group 2 the signed offset hours, and group 3 the
        // offset minutes. The colon is optional, so both +0100 and +01:00 match.
        Matcher m = Pattern.compile("(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)\\.\\d{3}([+-]\\d\\d):?(\\d\\d)").matcher(start);
        assertTrue(start, m.matches());
        LocalDateTime wall = LocalDateTime.parse(m.group(1));
        ZoneOffset offset = ZoneOffset.of(m.group(2) + ":" + m.group(3));
        // The offset in the string must be Madrid's for that wall time, +01:00 in winter and
        // +02:00 in summer. A start that ignored daylight saving would fail here.
        assertEquals(start, ZoneId.of(ZONE).getRules().getOffset(wall), offset);
        long back = Duration.between(wall.toInstant(offset), Instant.now()).getSeconds();
        // Allows 60 s of slack between producing the start and this check.
        assertTrue(start + " is " + back + " s back", Math.abs(back - hours * 3600L) < 60);
    }

    private static long utc(int year, int month, int day, int hour, int minute, int second) {
        // Reads the fields as UTC wall time, so utc(2024, 1, 15, 10, 20, 30) is the epoch
        // millisecond of 10:20:30Z on that day.
        return LocalDateTime.of(year, month, day, hour, minute, second).toInstant(ZoneOffset.UTC).toEpochMilli();
    }
}
