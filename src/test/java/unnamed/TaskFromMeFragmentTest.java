/*
 * Drives the "tasks from me" tab of the dashboard against the test backend: caching, a failed
 * reload, failed and successful deletes, search and opening a row. A second test renders
 * PostedTaskAdapter rows and uses its filter, selection and removal directly. Shared helpers come
 * from TaskListFragmentTest, and the default zone is restored after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TaskListFragmentTest.DAY;
import static unnamed.TaskListFragmentTest.HOUR;
import static unnamed.TaskListFragmentTest.dashboard;
import static unnamed.TaskListFragmentTest.deleteRow;
import static unnamed.TaskListFragmentTest.due;
import static unnamed.TaskListFragmentTest.refreshFails;
import static unnamed.TaskListFragmentTest.give;
import static unnamed.TaskListFragmentTest.row;
import static unnamed.TaskListFragmentTest.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.allaro.com.doodsapp.AppTest;
import com.allaro.com.doodsapp.DoodsDashboard;
import com.allaro.com.doodsapp.R;
import com.allaro.com.doodsapp.activity.PostedTaskView;
import com.allaro.com.doodsapp.model.PostedTask;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.TimeZone;

public class TaskFromMeFragmentTest extends AppTest {
    @After
    public void tearDown() {
        TimeZone.setDefault(AssignedTaskAdapterTest.HOME);
    }

    @Test
    public void tasksFromMeAreCachedSearchedDeletedAndOpened() throws Exception {
        // The fourth task is given by me to myself. The tab and the cache both hold three, so it
        // is not listed as posted. The rows come newest first: Gamma, Beta, Alpha.
        String me = registerUser("Me"), ann = registerUser("Ann"), bob = registerUser("Bob");
        give(me, ann, "Alpha", due(DAY));
        give(me, bob, "Beta", due(DAY));
        give(me, me, "Mine", due(DAY));
        give(me, ann, "Gamma", due(DAY));
        DoodsDashboard screen = dashboard(me, R.id.listviewpostedtasks, 3);
        // Idling lets the tab switch finish, so getChildAt on the list returns laid-out rows.
        screen.switchToTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(R.id.listviewpostedtasks);
        TaskDatabaseHelper cache = new TaskDatabaseHelper(app());
        assertEquals(3, cache.getPostedTasks().size());
        assertTrue(row(list, 1).startsWith("Beta\nBob\n"));
        refreshFails(screen, R.id.refresh_from_me, list);
        // The failed delete keeps all three rows, and afterwards the floating button, found two
        // levels above the list, is visible again.
        deleteRow(list, 2, 500);
        assertEquals(View.VISIBLE, ((View) list.getParent().getParent()).findViewById(R.id.fab).getVisibility());

        // Matches inside a word ("am" in Gamma) and ignores case.
        search(screen, "AM");
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(row(list, 0).startsWith("Gamma\n"));
        search(screen, "");

        // Row 2 is Alpha, so deleting it leaves nothing for "Al" and two tasks in the cache.
        deleteRow(list, 2, 0);
        assertEquals("1 task(s) deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(2, cache.getPostedTasks().size());
        search(screen, "Al");
        assertEquals(0, list.getAdapter().getCount());
        search(screen, "");

        // Row 0 is Gamma. The click opens PostedTaskView with a one-element list under
        // "singletask".
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(PostedTaskView.class.getName(), open.getComponent().getClassName());
        assertEquals("Gamma", open.<PostedTask>getParcelableArrayListExtra("singletask").get(0).getTaskName());
    }

    @Test
    public void postedAdapterSearchRowsAndRemoval() {
        // Puts local time between 06:00 and 07:00, so 12:30 today is between 5.5 and 6.5 hours
        // ahead.
        AssignedTaskAdapterTest.morning();
        ArrayList<PostedTask> shown = new ArrayList<>();
        // Airplane is due one day, two hours and 30 s ahead. The 30 s keeps the minute at 0 when
        // up to 30 s pass before the row is drawn, which gives "1 day 2 hr 0 min". Plan trip, due
        // an hour ago, reads "Time over".
        for (String[] t : new String[][]{{"Plan trip", "Ann,Bob", due(-HOUR)}, {"Airplane", "Ann", due(DAY + 2 * HOUR + 30000)},
                {"Call", "Bob", AssignedTaskAdapterTest.today(0, "12:30:00")}}) {
            shown.add(new PostedTask("1", "111", t[0], "d", t[2], due(-DAY), "1", "", "0", t[1], ""));
        }
        ListView list = new ListView(app());
        PostedTaskAdapter adapter = new PostedTaskAdapter(Robolectric.buildActivity(Activity.class).get(), shown);
        list.setAdapter(adapter);
        assertEquals("Plan trip\nAnn,Bob\nTime over\n", row(list, 0));
        assertEquals("Airplane\nAnn\n1 day 2 hr 0 min\n", row(list, 1));
        // Between 5.5 and 6.5 hours ahead, the hour part is 5 or 6.
        assertTrue(row(list, 2), row(list, 2).matches("Call\nBob\n[56] hr \\d+ min\n"));
        // Ignores case and matches inside a name, so "PLAN" keeps Plan trip and Airplane: two of
        // the three tasks.
        adapter.filterByTaskName("PLAN");
        assertEquals(2, shown.size());
        adapter.filterByTaskName("");
        // After the filter is cleared, position 2 is Call; removing it leaves two tasks.
        adapter.setItemSelected(2, true);
        adapter.removeItems(adapter.getSelectedItems());
        assertEquals(2, shown.size());
    }
}
