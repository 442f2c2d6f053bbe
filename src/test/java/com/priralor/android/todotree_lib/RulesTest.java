/*
 * Checks the dates RepeatInfo lists for weekday, weekly, monthly and yearly rules and for an end
 * date, then TasksDbAdapter's list indexes and new list names, each test on a database reset by
 * App.reset(). The date cases pick days where the weekday or the month's length matters: a Friday,
 * a January 31st and a non-leap February.
 */
package com.priralor.android.todotree_lib;

import static org.junit.Assert.*;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The rules that repeats and the lists' order rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() throws Exception {
        App.reset();
    }

    /**
     * Midnight of that day in the default time zone; the month is zero-based, as Calendar.JANUARY
     * is 0.
     */
    private static Date day(int year, int month, int day) {
        return new GregorianCalendar(year, month, day).getTime();
    }

    /**
     * The tests read r.dates after later setters such as setNumber or setEndDate, so those setters
     * must change the dates already listed.
     */
    private static RepeatInfo rule(RepeatInfo.RepeatType type, Date start, long count) {
        RepeatInfo r = new RepeatInfo(App.db());
        r.setStartDate(start);
        r.setRepeatType(type);
        r.setOccurCount(count);
        return r;
    }

    @Test
    public void weekdaysSkipTheWeekend() {
        // 18 December 2026 is a Friday, so the next two work days are Monday the 21st and Tuesday
        // the 22nd.
        RepeatInfo r = rule(RepeatInfo.RepeatType.rtWorkDays, day(2026, Calendar.DECEMBER, 18), 3);
        assertEquals(Arrays.asList(day(2026, Calendar.DECEMBER, 18), day(2026, Calendar.DECEMBER, 21),
                day(2026, Calendar.DECEMBER, 22)), r.dates);
    }

    @Test
    public void everyOtherWeekSkipsAWeek() {
        // Step 2 from a Wednesday gives 16 and 30 December, then 13 January across the year's end.
        RepeatInfo r = rule(RepeatInfo.RepeatType.rtWeekly, day(2026, Calendar.DECEMBER, 16), 3);
        r.setNumber((byte) 2);
        assertEquals(Arrays.asList(day(2026, Calendar.DECEMBER, 16), day(2026, Calendar.DECEMBER, 30),
                day(2027, Calendar.JANUARY, 13)), r.dates);
    }

    @Test
    public void aDayPastTheMonthsEndFallsOnTheMonthsLastDay() {
        // 2027 is not a leap year, so 31 January goes to 28 February. March is back on the 31st,
        // so the clipped day does not carry on.
        RepeatInfo r = rule(RepeatInfo.RepeatType.rtMonthly1, day(2027, Calendar.JANUARY, 31), 3);
        assertEquals(Arrays.asList(day(2027, Calendar.JANUARY, 31), day(2027, Calendar.FEBRUARY, 28),
                day(2027, Calendar.MARCH, 31)), r.dates);

        // yearly on February 30th, from a start on the 31st
        r = rule(RepeatInfo.RepeatType.rtYearly1, day(2027, Calendar.JANUARY, 31), 1);
        r.setDay((byte) 30);
        // This month is counted from 1: 2 means February, and day 30 falls on the 28th.
        r.setMonth((byte) 2);
        assertEquals(Arrays.asList(day(2027, Calendar.FEBRUARY, 28)), r.dates);
    }

    @Test
    public void anEndDateBoundsTheDatesAndCountsThem() {
        RepeatInfo r = rule(RepeatInfo.RepeatType.rtDaily, day(2026, Calendar.DECEMBER, 17), 10);
        // Daily from the 17th to the 20th inclusive gives 4 dates, fewer than the 10 asked for,
        // and the count then reads 4.
        r.setEndDate(day(2026, Calendar.DECEMBER, 20));
        assertEquals(RepeatInfo.RepeatEndType.retDate, r.getRepeatEndType());
        assertEquals(4, r.dates.size());
        assertEquals(4, r.getOccurCount());

        // clearing the date leaves the rule without an end
        r.setEndDate(null);
        assertEquals(RepeatInfo.RepeatEndType.retNoEnd, r.getRepeatEndType());
        // With no end the dates go back to 10, so the count given first still bounds them,
        // although getOccurCount read 4.
        assertEquals(10, r.dates.size());
    }

    /** The lists in their order, with their index. */
    private static List<String> lists() {
        List<String> result = new ArrayList<String>();
        Cursor cur = App.db().fetchAllTaskLists();
        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
            result.add(cur.getString(cur.getColumnIndexOrThrow("title"))
                    + "@" + cur.getInt(cur.getColumnIndexOrThrow("list_index")));
        cur.close();
        return result;
    }

    @Test
    public void listsMoveShiftingTheOthersAndDeletingKeepsTheIndexesDense() throws Exception {
        long a = App.db().createTaskList("A", null, new Date());
        App.db().createTaskList("B", null, new Date());
        long c = App.db().createTaskList("C", null, new Date());
        // opening the database renumbers the lists
        App.reset();
        TasksDbAdapter db = App.db();
        assertEquals(Arrays.asList("Default list@0", "A@1", "B@2", "C@3"), lists());
        db.updateTaskList(c, "C", null, new Date(), 0);
        // The last argument of updateTaskList is the new index. Moving C from 3 to 0 pushes the
        // others down by one: [Default list 0, A 1, B 2, C 3] becomes [C 0, Default list 1, A 2, B
        // 3]. Moved to 2, it lands between A and B, and deleting A closes A's gap.
        assertEquals(Arrays.asList("C@0", "Default list@1", "A@2", "B@3"), lists());
        db.updateTaskList(c, "C", null, new Date(), 2);
        assertEquals(Arrays.asList("Default list@0", "A@1", "C@2", "B@3"), lists());
        db.deleteTaskList(a, false);
        assertEquals(Arrays.asList("Default list@0", "C@1", "B@2"), lists());
    }

    @Test
    public void aNewListsNameSkipsTakenOnes() {
        App.db().createTaskList("New list 1", null, new Date());
        // "New list 1" is taken, so the next number is used.
        assertEquals("New list 2", App.db().newListName());
    }
}
