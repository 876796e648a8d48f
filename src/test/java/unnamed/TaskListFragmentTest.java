/*
 * Drives the dashboard's "tasks for me" list against the test backend and holds helpers that
 * TaskFromMeFragmentTest imports too. The helpers create tasks on the server, build a signed-in
 * dashboard, type into the toolbar search, delete a row through the action mode, reload with a
 * forced server error and read a row's texts. The tests cover caching, search, delete, opening a
 * row, each filter of the bottom sheet, repeated reloads from push broadcasts and an unknown or
 * signed-out mobile number.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.widget.AdapterView;
import android.widget.ListView;

import com.allaro.com.doodsapp.AppTest;
import com.allaro.com.doodsapp.DoodsDashboard;
import com.allaro.com.doodsapp.R;
import com.allaro.com.doodsapp.activity.TaskView;
import com.allaro.com.doodsapp.model.AssignedTask;
import com.allaro.com.doodsapp.model.PostedTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

public class TaskListFragmentTest extends AppTest {
    /**
     * Milliseconds. Other test classes import these together with due().
     */
    static final long HOUR = 3600000L, DAY = 24 * HOUR;

    static String due(long fromNow) {
        // Formats in the default zone at the time of the call, so it follows a zone moved by
        // morning().
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + fromNow));
    }

    static void give(String from, String to, String title, String due) throws Exception {
        // Posts one task from one mobile number to exactly one recipient. The array-style keys
        // carry a single entry, and the recipient's key is "key-" plus its number.
        post("publishTaskSingle", "mobile", from, "title", title, "desc", "d", "datetime", due,
                "repeatmode", "0", "usermobile[]", to, "userfcm[]", "key-" + to);
    }

    /** Signs in, builds the dashboard and waits for the list to show count rows. */
    static DoodsDashboard dashboard(String mobile, int list, int count) throws Exception {
        signIn(mobile, "Me");
        DoodsDashboard screen = Robolectric.buildActivity(DoodsDashboard.class).setup().get();
        ListView view = screen.findViewById(list);
        // The adapter is set only after the server's answer arrives, so the wait checks for its
        // presence before counting rows.
        waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() == count);
        return screen;
    }

    static void search(Activity screen, String text) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(text, false);
    }

    /** Long-presses a row, presses Delete in the action mode and confirms; a code other than 0 is the server's HTTP error. */
    static void deleteRow(ListView list, int row, int code) throws Exception {
        // Calls the long-click listener directly to start the list's multiple-choice action mode,
        // then reads that mode from AbsListView's private field.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.item_delete, 0);
        // The row and toast counts are taken first, so the wait below ends on the toast this
        // delete causes. The row count drops by one only when the delete succeeds.
        int count = list.getAdapter().getCount(), toasts = ShadowToast.shownToastCount();
        backend.failNext(code);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(code == 0 ? count - 1 : count, list.getAdapter().getCount());
    }

    /** Reloads a list from the menu once both first lists are in; the server answers with an HTTP error and the rows stay. */
    static void refreshFails(Activity screen, int item, ListView list) throws Exception {
        // Both initial loads must have finished; otherwise the failure armed below could be taken
        // by one of them instead of by this reload.
        waitFor(() -> ((ListView) screen.findViewById(R.id.listviewmytasks)).getAdapter() != null
                && ((ListView) screen.findViewById(R.id.listviewpostedtasks)).getAdapter() != null);
        int count = list.getAdapter().getCount(), toasts = ShadowToast.shownToastCount();
        backend.failNext(500);
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("check your network connection!"));
        assertEquals(count, list.getAdapter().getCount());
    }

    static String row(ListView list, int row) {
        // Renders a fresh row with no view to reuse. The expected strings show each text of the
        // row followed by a newline.
        return texts(list.getAdapter().getView(row, null, list));
    }

    @Test
    public void tasksForMeAreCachedSearchedDeletedAndOpened() throws Exception {
        String boss = registerUser("Boss"), me = registerUser("Me");
        for (String title : new String[]{"Alpha", "Beta", "Gamma"}) {
            give(boss, me, title, due(DAY));
        }
        DoodsDashboard screen = dashboard(me, R.id.listviewmytasks, 3);
        ListView list = screen.findViewById(R.id.listviewmytasks);
        TaskDatabaseHelper cache = new TaskDatabaseHelper(app());
        assertEquals(3, cache.getAssignedTasks().size());
        // The newest task comes first, and each row shows the assigner's name before the title.
        assertTrue(row(list, 0).startsWith("Boss\nGamma\n"));
        refreshFails(screen, R.id.refresh_for_me, list);
        deleteRow(list, 2, 500);
        // The failed delete keeps the rows and shows the network error toast.
        assertEquals("Somthing went wrong, Please check your network connection!", ShadowToast.getTextOfLatestToast());

        search(screen, "be");
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(row(list, 0).contains("Beta"));
        search(screen, "");

        // Row 2 is Alpha, the oldest task; the search afterwards confirms it is gone from the list
        // and the cache.
        deleteRow(list, 2, 0);
        assertEquals("1 task(s) deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(2, cache.getAssignedTasks().size());
        search(screen, "Al");
        assertEquals(0, list.getAdapter().getCount());
        search(screen, "");

        // Row 1 is Beta. Opening it sets Beta's cached view status, also at index 1, to "2".
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(TaskView.class.getName(), open.getComponent().getClassName());
        assertEquals("Beta", open.<AssignedTask>getParcelableArrayListExtra("singletask").get(0).getTaskName());
        assertEquals("2", cache.getAssignedTasks().get(1).getViewStatus());

        // Another task given meanwhile: the next dashboard shows the cache first, then the server's list.
        give(boss, me, "Delta", due(DAY));
        // The new dashboard shows the two cached rows straight away, then three once the server's
        // list including Delta arrives.
        ListView again = Robolectric.buildActivity(DoodsDashboard.class).setup().get().findViewById(R.id.listviewmytasks);
        assertEquals(2, again.getAdapter().getCount());
        waitFor(() -> again.getAdapter().getCount() == 3);

        // Signed out at the server meanwhile: the reload's answer takes the rows away with the adapter.
        post("doLogout", "mobile", me);
        ((Toolbar) again.getRootView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh_for_me, 0);
        waitFor(() -> "Mobile number unknown or logged out".equals(ShadowToast.getTextOfLatestToast()));
        // ListView.getCount reads 0 here, so after the answer the list has no rows left.
        assertEquals(0, again.getCount());
    }

    static String pick(Activity screen, int row) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.filter_for_me, 0);
        AdapterView<?> sheet = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview);
        sheet.performItemClick(null, row, row);
        ListView list = screen.findViewById(R.id.listviewmytasks);
        int n = list.getAdapter().getCount();
        return n + (n > 0 ? " " + row(list, 0).split("\n")[1] : "");
    }

    @Test
    public void eachFilterOfTheSheet() throws Exception {
        String boss = registerUser("Boss"), me = registerUser("Me");
        give(me, me, "Mine", due(10 * DAY));
        give(boss, me, "Past", due(-2 * DAY));
        give(boss, me, "Soon", due(2 * DAY));
        DoodsDashboard screen = dashboard(me, R.id.listviewmytasks, 3);
        assertEquals("1 Mine", pick(screen, 0));
        assertEquals("0", pick(screen, 1));
        assertEquals("NO TASKS FOR TODAY!", ShadowToast.getTextOfLatestToast());
        assertEquals("1 Soon", pick(screen, 2));
        assertEquals("1 Past", pick(screen, 3));
        waitFor(() -> ((ListView) screen.findViewById(R.id.listviewpostedtasks)).getAdapter() != null);
        backend.failNext(500);
        // The removal's answer comes later, so the list still shows the last-days result. The
        // forced 500 then shows the network toast and removes nothing.
        assertEquals("1 Past", pick(screen, 4));
        waitFor(() -> "Somthing went wrong, Please check your network connection!".equals(ShadowToast.getTextOfLatestToast()));
        pick(screen, 4);
        // The second attempt succeeds: Past is removed from the list, from the cache and from the
        // last-days filter.
        waitFor(() -> "1 expired task(s) removed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, ((ListView) screen.findViewById(R.id.listviewmytasks)).getAdapter().getCount());
        assertEquals(2, new TaskDatabaseHelper(app()).getAssignedTasks().size());
        assertEquals("0", pick(screen, 3));
    }

    @Test
    public void twoReloadsKeepTheShownListsUntilRebuiltAndListEachTaskOnce() throws Exception {
        String boss = registerUser("Boss"), me = registerUser("Me");
        give(boss, me, "Alpha", due(DAY));
        give(boss, me, "Beta", due(DAY));
        give(me, boss, "Gamma", due(DAY));
        DoodsDashboard screen = dashboard(me, R.id.listviewmytasks, 2);
        ListView forMe = screen.findViewById(R.id.listviewmytasks), fromMe = screen.findViewById(R.id.listviewpostedtasks);
        waitFor(() -> fromMe.getAdapter() != null && fromMe.getAdapter().getCount() == 1);
        // A push with a notification and a data part: two broadcasts, each reloading both lists.
        for (int i = 0; i < 2; i++) {
            // Two identical broadcasts, each reloading both lists, so four server calls are in
            // flight.
            LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("pushNotification").putExtra("message", "New task"));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Retrofit's call factory is the OkHttpClient, and its dispatcher counts calls that are
        // running or waiting. Once both counts reach zero, every answer is in.
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) RetrofitClient.getClient().callFactory()).dispatcher();
        while (calls.runningCallsCount() + calls.queuedCallsCount() > 0) {
            Thread.sleep(5);
        }
        // The answers are in; their lists are built 2 s later. A tap meanwhile opens the row tapped.
        shadowOf(Looper.getMainLooper()).idle();
        // The rows are still the ones shown before the reloads, newest first, so position 1 is
        // Alpha and posted position 0 is Gamma.
        forMe.performItemClick(null, 1, 1);
        assertEquals("Alpha", shadowOf(screen).getNextStartedActivity().<AssignedTask>getParcelableArrayListExtra("singletask").get(0).getTaskName());
        fromMe.performItemClick(null, 0, 0);
        assertEquals("Gamma", shadowOf(screen).getNextStartedActivity().<PostedTask>getParcelableArrayListExtra("singletask").get(0).getTaskName());
        // After the pending rebuilds have run, each list holds each task once: two reloads do not
        // double the rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, forMe.getAdapter().getCount());
        assertEquals(1, fromMe.getAdapter().getCount());
    }

    @Test
    public void unknownMobileIsToldAndSignedOut() throws Exception {
        // A fresh number that was never registered. Starting the dashboard shows the toast and
        // clears the stored mobile number from preferences.
        signIn(newMobile(), "Ghost");
        Robolectric.buildActivity(DoodsDashboard.class).setup();
        waitFor(() -> "Mobile number unknown or logged out".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(app().getSharedPreferences(app().getString(R.string.app_preferences), 0).getString(app().getString(R.string.usermobile), null));
    }
}
