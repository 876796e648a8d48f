/*
 * Robolectric tests of the screen an assignee sees for one task, plus helpers that
 * PostedTaskViewTest imports statically. Tasks are published to the test backend with publish(),
 * read back through getTasksforme, and opened either as the parcelable the task lists pass or by
 * "taskid" alone, as an alarm does. The tests follow the screen through its requests: marking the
 * task seen, scheduling the reminder, replying, editing through CreateTask for a result, and
 * deleting. settle() must run before reading any backend state that a progress-dialog request
 * changes.
 */
package com.allaro.com.doodsapp.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.allaro.com.doodsapp.AppTest;
import com.allaro.com.doodsapp.DoodsDashboard;
import com.allaro.com.doodsapp.R;
import com.allaro.com.doodsapp.model.AssignedTask;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AssignedTaskResponse;
import unnamed.RetrofitClient;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class TaskViewTest extends AppTest {
    /**
     * The timestamp format the backend takes for due dates and the screens parse for post and due
     * times.
     */
    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Builds from today's date at a fixed clock time, so one or more days ahead always lands in
     * the future, whatever the current time.
     */
    static LocalDateTime daysAhead(int days, int hour, int minute) {
        return LocalDate.now().plusDays(days).atTime(hour, minute);
    }

    /** "1 day 2 hr 3 min" (or "1 day 2 h 3 m") names the minutes left until due. */
    static void assertMinutesLeft(LocalDateTime due, String text) {
        // The groups are optional days, optional hours written "hr" or "h", then minutes written
        // "m" or "min", so both formatters' outputs match.
        Matcher m = Pattern.compile("(?:(\\d+) day )?(?:(\\d+) hr? )?(\\d+) m(?:in)?").matcher(text);
        assertTrue(text, m.matches());
        // Converts to minutes, so "1 day 2 hr 3 min" is 1440 + 120 + 3 = 1563. A one-minute
        // tolerance covers the clock ticking between rendering and this check.
        long shown = (m.group(1) == null ? 0 : Long.parseLong(m.group(1)) * 1440)
                + (m.group(2) == null ? 0 : Long.parseLong(m.group(2)) * 60) + Long.parseLong(m.group(3));
        assertTrue(text + " for " + due, Math.abs(shown - Duration.between(LocalDateTime.now(), due).toMinutes()) <= 1);
    }

    static void publish(String owner, String title, LocalDateTime due, String repeat, String... to) throws Exception {
        // Form fields are given as alternating names and values. The description is always
        // "Details of " plus the title, which the screens' assertions rely on.
        List<String> fields = new ArrayList<>(Arrays.asList("mobile", owner, "title", title, "desc", "Details of " + title,
                "datetime", FMT.format(due), "repeatmode", repeat));
        for (String mobile : to) {
            // Each assignee adds another "usermobile[]" pair, so one request assigns the task to
            // all of them.
            fields.addAll(Arrays.asList("usermobile[]", mobile));
        }
        post("publishTaskSingle", fields.toArray(new String[0]));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static AssignedTask taskFor(String mobile) throws Exception {
        return new Gson().fromJson(post("getTasksforme", "mobile", mobile), AssignedTaskResponse.class).getAssignedTasks().get(0);
    }

    /** Opens a screen on one task, as the task lists do. */
    static <T extends Activity> T open(Class<T> screen, Parcelable task) throws Exception {
        // Passes a one-element list under "singletask" with "position" 0, the same extras the
        // screens read when opened from a list.
        return follow(new Intent(app(), screen).putParcelableArrayListExtra("singletask", new ArrayList<>(Arrays.asList(task))).putExtra("position", 0));
    }

    /** Waits until every request the screen showed a progress dialog for has been answered. */
    private static void settle() throws Exception {
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    private static boolean shown(Activity screen, int item) {
        // Idles the main looper first, so a pending menu rebuild has run before the item's
        // visibility is read from the toolbar menu.
        shadowOf(getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(item).isVisible();
    }

    @Test
    public void firstViewMarksTheTaskSeenSetsTheReminderAndTheReplyReachesTheBackend() throws Exception {
        String asha = registerUser("Asha"), ravi = registerUser("Ravi");
        LocalDateTime due = daysAhead(2, 10, 30);
        // Repeat mode "1" is shown as "Repeat: Daily".
        publish(asha, "Water plants", due, "1", ravi);
        signIn(ravi, "Ravi");
        AssignedTask task = taskFor(ravi);
        TaskView screen = open(TaskView.class, task);

        // Reads the texts of the view holding the task name and its siblings, which start with
        // title, owner name and description.
        String details = texts((View) screen.findViewById(R.id.taskName).getParent());
        assertTrue(details, details.startsWith("Water plants\nAsha\nDetails of Water plants\n"));
        assertEquals("Repeat: Daily", text(screen, R.id.repeat));
        assertMinutesLeft(due, text(screen, R.id.timeleft));
        // An assignee who does not own the task sees neither edit nor delete.
        assertFalse(shown(screen, R.id.action_edit) || shown(screen, R.id.action_delete));
        // Once the dialogs are gone, the request marking the task seen has been answered, so
        // status "2" is on the backend.
        settle();
        assertTrue(post("getTasksforme", "mobile", ravi).contains("\"status\":\"2\""));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The reminder fires ten minutes before the due time. The alarm time is in milliseconds
        // and is compared in seconds.
        assertEquals(due.minusMinutes(10).atZone(ZoneId.systemDefault()).toEpochSecond(), alarm.triggerAtTime / 1000);
        assertEquals(task.getId(), shadowOf(alarm.operation).getSavedIntent().getStringExtra("taskid"));

        // Choosing reject and sending a reply finishes the screen, records status "4" with the
        // feedback, and starts the dashboard.
        screen.findViewById(R.id.reject).performClick();
        ((EditText) screen.findViewById(R.id.taskreply)).setText("Out of town");
        screen.findViewById(R.id.task_button).performClick();
        waitFor(screen::isFinishing);
        String users = post("getTaskusers", "taskid", task.getId());
        assertTrue(users, users.contains("\"feedback\":\"Out of town\",\"status\":\"4\""));
        assertEquals(DoodsDashboard.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void opensByTaskIdAloneAsFromAnAlarm() throws Exception {
        String asha = registerUser("Asha"), ravi = registerUser("Ravi");
        LocalDateTime noon = daysAhead(3, 12, 30);
        publish(asha, "Lunch", noon, "0", ravi);
        signIn(ravi, "Ravi");
        // With only the id, the fields fill in once the task request answers, so the test waits
        // for the title before reading the rest.
        TaskView screen = follow(new Intent(app(), TaskView.class).putExtra("taskid", taskFor(ravi).getId()));
        waitFor(() -> text(screen, R.id.taskName).equals("Lunch"));
        assertEquals("Asha", text(screen, R.id.ower));
        // Repeat mode "0" is shown as "Repeat: No Repeat".
        assertEquals("Repeat: No Repeat", text(screen, R.id.repeat));
        assertMinutesLeft(noon, text(screen, R.id.timeleft));
        settle();
    }

    /** A task opened by id that the server refuses or the network loses leaves no edit or delete to tap. */
    @Test
    public void taskIdThatCannotBeLoadedOffersNoEditOrDelete() throws Exception {
        signIn(registerUser("Ravi"), "Ravi");
        Intent byId = new Intent(app(), TaskView.class).putExtra("taskid", "1");
        backend.failNext(500);
        TaskView refused = follow(byId);
        // A 500 answer shows its status text as a toast.
        waitFor(() -> "Internal Server Error".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shown(refused, R.id.action_edit) || shown(refused, R.id.action_delete));

        String api = System.getProperty("dutsapp.api");
        // Nothing listens on port 1 of the loopback address, so the connection fails. Clearing
        // RetrofitClient's cached "retrofit" field makes the next request build a client again.
        // Both are restored in the finally block so later tests reach the test backend.
        System.setProperty("dutsapp.api", "http://127.0.0.1:1/");
        ReflectionHelpers.setStaticField(RetrofitClient.class, "retrofit", null);
        try {
            TaskView offline = follow(byId);
            waitFor(() -> "Please check your network connection!".equals(ShadowToast.getTextOfLatestToast()));
            // Forces the menu to be rebuilt after the failed load, so shown() checks the current
            // state.
            offline.invalidateOptionsMenu();
            assertFalse(shown(offline, R.id.action_edit) || shown(offline, R.id.action_delete));
        } finally {
            System.setProperty("dutsapp.api", api);
            ReflectionHelpers.setStaticField(RetrofitClient.class, "retrofit", null);
        }
    }

    @Test
    public void ownSelfTaskIsEditedThenDeleted() throws Exception {
        String asha = registerUser("Asha");
        // The owner assigns the task to their own mobile, which the screen labels "Self Task" and
        // for which edit and delete are offered.
        publish(asha, "Gym", daysAhead(1, 7, 0), "0", asha);
        signIn(asha, "Asha");
        TaskView screen = open(TaskView.class, taskFor(asha));
        assertEquals("Self Task", text(screen, R.id.ower));
        settle();

        assertTrue(shown(screen, R.id.action_edit));
        shadowOf(screen).clickMenuItem(R.id.action_edit);
        ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        CreateTask form = follow(edit.intent);
        assertEquals("Gym", text(form, R.id.tasktitle));
        ((EditText) form.findViewById(R.id.tasktitle)).setText("Gym and swim");
        form.findViewById(R.id.task_button).performClick();
        waitFor(form::isFinishing);
        assertTrue(post("getTasksforme", "mobile", asha).contains("\"title\":\"Gym and swim\""));

        shadowOf(screen).receiveResult(edit.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals("Gym and swim", text(screen, R.id.taskName));
        DateTimeFormatter shownAt = DateTimeFormatter.ofPattern("dd MMM yyyy hh:mm a");
        LocalDateTime now = LocalDateTime.now();
        String posted = text(screen, R.id.postdate);
        // After the edit, the post time is shown as the current minute. The previous minute is
        // also accepted in case the clock crossed a minute boundary in between.
        assertTrue(posted, posted.equals(shownAt.format(now)) || posted.equals(shownAt.format(now.minusMinutes(1))));
        settle();

        assertTrue(shown(screen, R.id.action_delete));
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        // Deleting finishes the screen, empties the owner's assigned list and returns to the
        // dashboard.
        waitFor(screen::isFinishing);
        assertTrue(post("getTasksforme", "mobile", asha).contains("\"taskforme\":[]"));
        assertEquals(DoodsDashboard.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timeLeftTexts() {
        TaskView screen = Robolectric.buildActivity(TaskView.class).setup().get();
        // Unlike PostedTaskView.formatDuration, the day form keeps "hr" and "min". 90061000 ms is
        // one day, one hour, one minute and one second, with the seconds dropped.
        assertEquals("1 day 1 hr 1 min", screen.formatTimeLeft(new Date(0), new Date(90061000)));
        assertEquals("2 hr 0 min", screen.formatTimeLeft(new Date(0), new Date(7200000)));
        assertEquals("0 min", screen.formatTimeLeft(new Date(0), new Date(59000)));
    }
}
