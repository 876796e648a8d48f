/*
 * Robolectric tests of the screen that shows a task the signed-in user posted, run against the
 * test backend reached through post(). Each test publishes a task with publish() from TaskViewTest
 * and fetches it back with posted(). It then opens the screen either with the parcelable task or
 * with only a "taskid" extra, in which case the screen loads the task and its assignees itself.
 * Assignee rows come from TaskUserAdapter, whose status labels, reply text and time-ago strings
 * are checked both through the list and by calling the adapter directly.
 */
package com.allaro.com.doodsapp.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allaro.com.doodsapp.AppTest;
import com.allaro.com.doodsapp.R;
import com.allaro.com.doodsapp.model.PostedTask;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import unnamed.PostedTaskResponse;
import unnamed.TaskUser;
import unnamed.TaskUserAdapter;

import static com.allaro.com.doodsapp.activity.TaskViewTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PostedTaskViewTest extends AppTest {

    /**
     * Takes the first entry of the owner's posted-task list; every caller has published exactly
     * one task for that owner, so index 0 is that task.
     */
    private static PostedTask posted(String owner) throws Exception {
        return new Gson().fromJson(post("getTasksfromme", "mobile", owner), PostedTaskResponse.class).getPostedTasks().get(0);
    }

    private static ListView waitForUsers(PostedTaskView screen) throws Exception {
        ListView users = screen.findViewById(R.id.taskusers);
        // Both conditions are needed: the adapter is set when the assignee request answers, but
        // getChildAt(0) below is only non-null once the list has laid out a row.
        waitFor(() -> users.getAdapter() != null && users.getChildCount() > 0);
        return users;
    }

    @Test
    public void openedByTaskIdShowsTheTaskAndEachAssigneesStatusAndFeedback() throws Exception {
        String asha = registerUser("Asha"), ravi = registerUser("Ravi"), meera = registerUser("Meera"), kiran = registerUser("Kiran");
        LocalDateTime due = daysAhead(4, 16, 45);
        // Repeat mode "2" is shown as "Repeat: Weekly", and all three mobiles become assignees of
        // the one task.
        publish(asha, "Paint fence", due, "2", ravi, meera, kiran);
        String id = posted(asha).getTaskId();
        // Action "3" with a reply makes the first assignee Done with feedback, and action "4" with
        // an empty reply makes the second Rejected. The third never answers and stays Pending.
        post("getReplyTask", "mobile", ravi, "taskid", id, "action", "3", "reply", "All set");
        post("getReplyTask", "mobile", meera, "taskid", id, "action", "4", "reply", "");
        signIn(asha, "Asha");
        PostedTaskView screen = follow(new Intent(app(), PostedTaskView.class).putExtra("taskid", id));
        ListView users = waitForUsers(screen);

        assertEquals("Paint fence", text(screen, R.id.taskName));
        assertEquals("Details of Paint fence", text(screen, R.id.expandable_text));
        assertEquals("Repeat: Weekly", text(screen, R.id.repeat));
        assertMinutesLeft(due, text(screen, R.id.timeleft));
        assertEquals(3, users.getAdapter().getCount());
        // Each row's texts are joined by newlines: name, mobile and status label. Answered rows
        // add the time since the answer, and "Reply" appears only when the feedback is non-empty.
        assertEquals("Ravi\n" + ravi + "\nDone\n0 min ago\nReply\n", texts(users.getChildAt(0)));
        assertEquals("Meera\n" + meera + "\nRejected\n0 min ago\n", texts(users.getAdapter().getView(1, null, users)));
        assertEquals("Kiran\n" + kiran + "\nPending\n", texts(users.getAdapter().getView(2, null, users)));

        // Tapping a row with feedback reveals its message view holding that feedback.
        users.performItemClick(users.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, users.getChildAt(0).findViewById(R.id.message).getVisibility());
        assertEquals("All set", text(screen, R.id.message));
    }

    @Test
    public void postedTaskIsEditedAndTheChangeComesBack() throws Exception {
        String asha = registerUser("Asha"), ravi = registerUser("Ravi");
        publish(asha, "Fix tap", daysAhead(1, 9, 0), "2", ravi);
        signIn(asha, "Asha");
        PostedTaskView screen = open(PostedTaskView.class, posted(asha));
        shadowOf(screen).clickMenuItem(R.id.action_edit);
        // The edit menu item starts the task form for a result, and the form is driven from the
        // very intent the screen sent.
        ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        CreateTask form = follow(edit.intent);
        assertEquals("Details of Fix tap", ((EditText) form.findViewById(R.id.taskDesc)).getText().toString());
        ((EditText) form.findViewById(R.id.tasktitle)).setText("Fix kitchen tap");
        form.findViewById(R.id.task_button).performClick();
        waitFor(form::isFinishing);
        assertTrue(post("getTasksforme", "mobile", ravi).contains("\"title\":\"Fix kitchen tap\""));

        // Hands the form's result back to the screen, which must redraw the new title, keep the
        // repeat text and reload the assignee list.
        shadowOf(screen).receiveResult(edit.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals("Fix kitchen tap", text(screen, R.id.taskName));
        assertEquals("Repeat: Weekly", text(screen, R.id.repeat));
        waitForUsers(screen);
    }

    /** Server errors end the loading; a task opened by id that did not load has nothing to edit. */
    @Test
    public void httpErrorAnswersEndTheLoadingAndLeaveNothingToEdit() throws Exception {
        String asha = registerUser("Asha");
        publish(asha, "Fix tap", daysAhead(1, 9, 0), "0", registerUser("Ravi"));
        signIn(asha, "Asha");
        PostedTask task = posted(asha);
        // The next backend request answers 500, and that request is the load the screen makes on
        // opening.
        backend.failNext(500);
        PostedTaskView screen = open(PostedTaskView.class, task);
        waitFor(() -> screen.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        assertEquals("Internal Server Error", ShadowToast.getTextOfLatestToast());

        backend.failNext(500);
        PostedTaskView byId = follow(new Intent(app(), PostedTaskView.class).putExtra("taskid", task.getTaskId()));
        // Opening by id shows a progress dialog, and once it is dismissed the failed load is over.
        // With no task loaded, the edit item starts nothing.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(byId).clickMenuItem(R.id.action_edit);
        assertNull(shadowOf(byId).getNextStartedActivityForResult());
    }

    @Test
    public void dateAndTimeTexts() throws Exception {
        signIn(registerUser("Asha"), "Asha");
        LocalDateTime noon = daysAhead(3, 12, 30);
        // The posted-at string is stored with seconds and shown as day, short month, year and a
        // 12-hour time with AM/PM.
        PostedTaskView screen = open(PostedTaskView.class, new PostedTask("999999", "", "Lunch", "", FMT.format(noon),
                "2024-05-06 12:15:00", "1", "", "0", "Self Task", ""));
        assertEquals("06 May 2024 12:15 PM", text(screen, R.id.postdate));
        assertMinutesLeft(noon, text(screen, R.id.timeleft));
        waitFor(() -> screen.findViewById(R.id.pb_loading).getVisibility() == View.GONE);

        // 90061000 ms is 86400 s + 3600 s + 61 s, so one day, one hour and one minute, with the
        // day form using "h" and "m". Shorter spans use "hr" and "min", and 59 s rounds down to "0
        // min".
        assertEquals("1 day 1 h 1 m", screen.formatDuration(new Date(0), new Date(90061000)));
        assertEquals("2 hr 0 min", screen.formatDuration(new Date(0), new Date(7200000)));
        assertEquals("0 min", screen.formatDuration(new Date(0), new Date(59000)));
    }

    @Test
    public void assigneeTimeAgoTexts() {
        PostedTaskView screen = Robolectric.buildActivity(PostedTaskView.class).setup().get();
        // An answer given in the noon hour, at half past, within the last day.
        LocalDateTime sent = LocalDateTime.now().minusMinutes(30);
        // Shifts the answer back a whole number of hours into the noon hour. For example,
        // answering at 14:40 gives a shift of 2, so 12:40, shown as "2 hr ago"; at 12:20 the shift
        // is 0 and only the 30 minutes show. The shift is at most 23, so the answer always falls
        // inside the last day.
        int hoursAgo = (sent.getHour() + 12) % 24;
        String at = FMT.format(sent.minusHours(hoursAgo));
        TaskUser done = new Gson().fromJson("{\"status\":\"3\",\"submitdate\":\"" + at + "\"}", TaskUser.class);
        TaskUserAdapter adapter = new TaskUserAdapter(screen, new ArrayList<>(Arrays.asList(done)));
        View row = adapter.getView(0, null, null);
        assertEquals(hoursAgo == 0 ? "30 min ago" : hoursAgo + " hr ago", ((TextView) row.findViewById(R.id.submitdate)).getText().toString());

        // The first argument is the later time. 95400000 ms is 26.5 hours and reads " Yesterday"
        // with its leading space; exactly three days reads "3 day ago"; 11100000 ms, 3 h 5 min,
        // reads "3 hr ago"; and 30 s reads "0 min ago".
        assertEquals(" Yesterday", adapter.timeAgo(new Date(95400000), new Date(0)));
        assertEquals("3 day ago", adapter.timeAgo(new Date(3 * 86400000L), new Date(0)));
        assertEquals("3 hr ago", adapter.timeAgo(new Date(11100000), new Date(0)));
        assertEquals("0 min ago", adapter.timeAgo(new Date(30000), new Date(0)));
    }

    @Test
    public void recycledAssigneeRowShowsOnlyItsOwnLabelAndReply() {
        PostedTaskView screen = Robolectric.buildActivity(PostedTaskView.class).setup().get();
        TaskUser[] users = new Gson().fromJson("[{\"username\":\"Ravi\",\"userid\":\"1\",\"status\":\"3\",\"submitdate\":\"2024-05-06 12:15:00\","
                + "\"feedback\":\"All set\"},{\"username\":\"Kiran\",\"userid\":\"2\",\"status\":\"2\",\"feedback\":\"\"}]", TaskUser[].class);
        ListView list = screen.findViewById(R.id.taskusers);
        TaskUserAdapter adapter = new TaskUserAdapter(screen, new ArrayList<>(Arrays.asList(users)));
        View row = adapter.getView(0, null, list);
        assertTrue(texts(row).startsWith("Ravi\n1\nDone\n"));
        // The Done row, which had a submit time and "Reply", is reused for a Pending assignee, and
        // both must be cleared so the recycled row shows only its own texts.
        assertEquals("Kiran\n2\nPending\n", texts(adapter.getView(1, row, list)));
    }
}
