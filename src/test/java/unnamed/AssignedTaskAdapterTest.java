/*
 * Exercises AssignedTaskAdapter on a plain list of AssignedTask objects: the date filters, the
 * self and name filters, the relative time texts and selection with removal by position. Every
 * test first moves the default time zone so that local time is between 06:00 and 07:00, which
 * makes "today" and "hours from now" predictable, and puts the old zone back afterwards. The
 * adapter is built over the same list that shown() reads, so each assertion sees what the last
 * filter left in it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.TaskListFragmentTest.DAY;
import static unnamed.TaskListFragmentTest.HOUR;
import static unnamed.TaskListFragmentTest.due;

import android.app.Activity;
import android.util.SparseBooleanArray;

import com.allaro.com.doodsapp.AppTest;
import com.allaro.com.doodsapp.model.AssignedTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class AssignedTaskAdapterTest extends AppTest {
    /**
     * Captured once when the class loads, before any test moves the zone; other test classes
     * import it to restore the zone.
     */
    static final TimeZone HOME = TimeZone.getDefault();
    private static final long MINUTE = 60000L;
    private final ArrayList<AssignedTask> shown = new ArrayList<>();
    private AssignedTaskAdapter adapter;

    /** Puts the device clock in a zone where it is now between 06:00 and 07:00. */
    static void morning() {
        // Picks the whole-hour offset that turns the current UTC hour into local hour 6. For UTC
        // 23 it is (30-23)%24 = 7, giving GMT+07:00 and 06:xx locally. For UTC 8 it is 22, which
        // is above 14 and so becomes -2, giving GMT-02:00. Offsets therefore stay within -9..+14,
        // and "%+03d" always writes a sign and two digits.
        int offset = (30 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 14 ? offset - 24 : offset)));
    }

    /** A local date and time, days from today. */
    static String today(int days, String time) {
        // The format uses the default zone at the time of the call, so after morning() the date is
        // the shifted local date. days is widened to long by the multiplication with DAY, and the
        // trailing space in the pattern separates the date from the appended time.
        return new SimpleDateFormat("yyyy-MM-dd ").format(new Date(System.currentTimeMillis() + days * DAY)) + time;
    }

    @Before
    public void setUp() {
        // Must run before any due() or today() value is built, because those format in the default
        // zone.
        morning();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(HOME);
    }

    /**
     * Takes name and due pairs, so an odd number of arguments throws on the missing due. It
     * appends to shown and replaces the adapter on every call.
     */
    private void tasks(String... namesAndDues) {
        for (int i = 0; i < namesAndDues.length; i += 2) {
            // Only the second pair (index 2) gets assigner "222"; all others get "111", which is
            // what the self filter below separates. The post date is always one hour ago.
            shown.add(new AssignedTask("1", i == 2 ? "222" : "111", namesAndDues[i], "d", namesAndDues[i + 1], due(-HOUR),
                    "0000-00-00 00:00:00", "0", "0", "", "", "Boss", "", "0"));
        }
        adapter = new AssignedTaskAdapter(Robolectric.buildActivity(Activity.class).get(), shown);
    }

    private String shown() {
        return shown.stream().map(AssignedTask::getTaskName).collect(Collectors.joining(" "));
    }

    @Test
    public void dateFiltersKeepTheirDaysAndToastWhenEmpty() throws Exception {
        tasks("lastMidnight", today(-1, "23:59:59"), "dayStart", today(0, "00:00:00"), "noon", today(0, "12:30:00"),
                "dayEnd", today(0, "23:59:59"), "in6dLess", due(6 * DAY - MINUTE), "in6dMore", due(6 * DAY + MINUTE),
                "ago6dLess", due(-6 * DAY + MINUTE), "ago6dMore", due(-6 * DAY - MINUTE), "noon6dAgo", today(-6, "12:30:00"));
        // Each filter starts again from the full set, not from the previous result: in6dLess is
        // missing here but comes back under the next filter. Today keeps only the local calendar
        // day from 00:00:00 to 23:59:59, so lastMidnight, one second earlier, is dropped.
        adapter.filterToday();
        assertEquals("dayStart noon dayEnd", shown());
        // At 06:xx local, dayStart already lies behind, so it is dropped. The window reaches six
        // days ahead: in6dLess, a minute short of that, stays, and in6dMore, a minute past it,
        // goes.
        adapter.filterNextFiveDays();
        assertEquals("noon dayEnd in6dLess", shown());
        // This mirrors the window backwards: ago6dLess and noon6dAgo are less than six days back
        // and stay, while ago6dMore goes. Nothing due later than now is kept.
        adapter.filterLastFiveDays();
        assertEquals("lastMidnight dayStart ago6dLess noon6dAgo", shown());
        // Expects exactly the tasks due later than now, including in6dMore beyond the six-day
        // window.
        adapter.filterExpired();
        assertEquals("noon dayEnd in6dLess in6dMore", shown());

        shown.clear();
        // A single task seven days back matches none of the four filters, so each one leaves the
        // list empty and shows its own toast.
        tasks("old", due(-7 * DAY));
        adapter.filterToday();
        assertEquals("NO TASKS FOR TODAY!", ShadowToast.getTextOfLatestToast());
        adapter.filterNextFiveDays();
        assertEquals("NO TASKS FOR NEXT 5 DAYS!", ShadowToast.getTextOfLatestToast());
        adapter.filterLastFiveDays();
        assertEquals("NO TASKS IN LAST 5 DAYS!", ShadowToast.getTextOfLatestToast());
        adapter.filterExpired();
        assertEquals("NO EXPIRED TASKS!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selfAndNameFilters() {
        tasks("Report", due(DAY), "repair", due(DAY), "Prepare", due(DAY));
        // Keeps tasks whose assigner is "111"; repair, the second pair, has "222".
        adapter.filterSelfTasks("111");
        assertEquals("Report Prepare", shown());
        // The match ignores case and is checked against the start of the name: Prepare contains
        // "rep" but does not start with it, so it is left out. The filter also starts from all
        // three tasks, not from the self filter's result.
        adapter.filterByTaskName("REP");
        assertEquals("Report repair", shown());
        // An empty query brings back every task in its original order.
        adapter.filterByTaskName("");
        assertEquals("Report repair Prepare", shown());
        // No task has this assigner, so the list is emptied and the toast is shown.
        adapter.filterSelfTasks("333");
        assertEquals("", shown());
        assertEquals("NO SELF TASKS!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeTexts() {
        tasks();
        Date start = new Date(0);
        // Seconds are dropped (1 day 1 h 1 m plus 1000 ms), and the day part is left out when it
        // is zero. Minutes are still written when they are zero ("2 h 0 m"), and anything under a
        // minute reads "0 min".
        assertEquals("1 day 1 h 1 m", adapter.formatTimeDifference(start, new Date(DAY + HOUR + MINUTE + 1000)));
        assertEquals("2 h 0 m", adapter.formatTimeDifference(start, new Date(2 * HOUR)));
        assertEquals("0 min", adapter.formatTimeDifference(start, new Date(MINUTE - 1)));
        // One millisecond short of two days counts as " Yesterday", leading space included.
        // Exactly two days switches to "2 day ago". Hours and minutes are truncated: DAY-1 gives
        // 23 hr.
        assertEquals(" Yesterday", adapter.formatTimeAgo(start, new Date(2 * DAY - 1)));
        assertEquals("2 day ago", adapter.formatTimeAgo(start, new Date(2 * DAY)));
        assertEquals("23 hr ago", adapter.formatTimeAgo(start, new Date(DAY - 1)));
        assertEquals("5 min ago", adapter.formatTimeAgo(start, new Date(5 * MINUTE)));
    }

    @Test
    public void selectionAndRemovalByPosition() {
        tasks("a", due(DAY), "b", due(DAY), "c", due(DAY), "d", due(DAY));
        // Toggling twice leaves position 1 unselected. Setting position 2 to true and then false
        // removes its key, since the printed array lists only 0 and 3.
        adapter.toggleSelection(1);
        adapter.toggleSelection(1);
        adapter.setItemSelected(0, true);
        adapter.toggleSelection(3);
        adapter.setItemSelected(2, true);
        adapter.setItemSelected(2, false);
        SparseBooleanArray selected = adapter.getSelectedItems();
        assertEquals("{0=true, 3=true}", selected.toString());
        // selectedPositions keeps positions as strings in ascending order, here "0" and "3".
        assertEquals("0 3", String.join(" ", adapter.selectedPositions));
        // Removes rows 0 and 3 (a and d) from the shared list.
        adapter.removeItems(selected);
        assertEquals("b c", shown());
        adapter.clearSelection();
        assertEquals(0, adapter.getSelectedItems().size());
        assertTrue(adapter.selectedPositions.isEmpty());
        // The array taken before clearSelection still holds two entries, so clearing does not
        // empty that instance.
        assertEquals(2, selected.size());
    }
}
