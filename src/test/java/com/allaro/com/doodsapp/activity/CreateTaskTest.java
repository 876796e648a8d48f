/*
 * Tests the task form: each test registers and signs in Asha, builds CreateTask from an intent
 * whose "type" is "MULTI" with a users list or "SELF", fills the form through its views or by
 * calling its picker callbacks directly, and presses send. Success is read back from the backend's
 * JSON for the receiver or the owner; refusals are read from the toast while the form stays open
 * for another try.
 */
package com.allaro.com.doodsapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.allaro.com.doodsapp.AppTest;
import com.allaro.com.doodsapp.R;
import com.allaro.com.doodsapp.model.User;
import com.google.gson.Gson;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.AssignedTaskResponse;

import static android.os.Looper.getMainLooper;
import static com.allaro.com.doodsapp.activity.TaskViewTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CreateTaskTest extends AppTest {
    private String me;

    /**
     * Stores the signed-in mobile in me for later backend queries.
     */
    private CreateTask open(Intent intent) throws Exception {
        me = registerUser("Asha");
        signIn(me, "Asha");
        return Robolectric.buildActivity(CreateTask.class, intent).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Sends one event at point (2, 2) of the view; a down and a later up make a press and hold.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, 2, 0));
    }

    /**
     * Each field is a literal fragment of the JSON; a failure shows the whole JSON.
     */
    private static void assertHas(String json, String... fields) {
        for (String field : fields) {
            assertTrue(json, json.contains(field));
        }
    }

    @Test
    public void sendsTaskToPickedContactWithDueDateRepeatAndFile() throws Exception {
        String ravi = registerUser("Ravi");
        // The picked User's key follows the "key-" + mobile form registerUser registers with.
        CreateTask screen = open(new Intent(app(), CreateTask.class).putExtra("type", "MULTI").putParcelableArrayListExtra("users",
                new ArrayList<>(Arrays.asList(new User("1", "Ravi", ravi, "key-" + ravi, "", "1")))));
        type(screen, R.id.tasktitle, "Pay rent");
        type(screen, R.id.taskDesc, "Bank transfer");

        LocalDate due = LocalDate.now().plusDays(3);
        screen.findViewById(R.id.taskdate).performClick();
        shadowOf(getMainLooper()).idle();
        // The date picker is found by its fragment tag; its month is zero-based, so
        // getMonthValue() - 1 turns March (3) into 2.
        DatePickerDialog dates = (DatePickerDialog) screen.getFragmentManager().findFragmentByTag("Datepickerdialog");
        dates.onDayOfMonthSelected(due.getYear(), due.getMonthValue() - 1, due.getDayOfMonth());
        // The picker's OK button passes the chosen day on to the form.
        dates.getDialog().findViewById(R.id.mdtp_ok).performClick();
        screen.findViewById(R.id.tasktime).performClick();
        shadowOf(getMainLooper()).idle();
        // Calling onTimeSet with 9, 5 and 0 yields the "09:05:00" part of the expected due date.
        screen.onTimeSet((TimePickerDialog) screen.getFragmentManager().findFragmentByTag("TimePickerDialog"), 9, 5, 0);
        // Robolectric's own spinner selection calls the listener with no view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ((Spinner) screen.findViewById(R.id.spinner1)).setSelection(2);
        // Cleared right away so other tests keep the default spinner behaviour; position 2 becomes
        // repeatmode "2".
        System.clearProperty("robolectric.useRealSpinnerSelection");

        shadowOf(screen).clickMenuItem(R.id.menu_attach);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("*/*", pick.getType());
        // A real file under filesDir, so its name and bytes can be sent.
        File file = new File(app().getFilesDir(), "rent-receipt.pdf");
        Files.write(file.toPath(), "receipt".getBytes());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        screen.findViewById(R.id.task_button).performClick();
        // The form finishes only after a successful send, so this waits for the backend.
        waitFor(screen::isFinishing);
        // The receiver's list shows every part: title, description, due date, repeat mode, the
        // attached file's name and Asha as owner.
        assertHas(post("getTasksforme", "mobile", ravi), "\"title\":\"Pay rent\"", "\"desc\":\"Bank transfer\"",
                "\"duedate\":\"" + due + " 09:05:00\"", "\"repeatmode\":\"2\"",
                "\"taskfile\":\"rent-receipt.pdf\"", "\"ownername\":\"Asha\"");
    }

    @Test
    public void selfTaskCarriesTheVoiceNoteRecordedWhileTheButtonIsHeld() throws Exception {
        CreateTask screen = open(new Intent(app(), CreateTask.class).putExtra("type", "SELF"));
        // A "SELF" type sets this title in the action bar.
        assertEquals("Create Self Task", screen.getSupportActionBar().getTitle());
        type(screen, R.id.tasktitle, "Call mom");
        View button = screen.findViewById(R.id.task_button);
        touch(button, MotionEvent.ACTION_DOWN);
        // Held for one second of looper time; the release ends the recording and shows its name.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(button, MotionEvent.ACTION_UP);
        String note = text(screen, R.id.attachName);
        // The note is named "audio_" + digits + ".aac", and holding the button did not send the
        // task.
        assertTrue(note, note.matches("audio_\\d+\\.aac"));
        assertFalse(screen.isFinishing());
        // The recorder writes nothing under Robolectric: put the recording where the app chose.
        Files.write(new File(Environment.getExternalStorageDirectory(), "Doodsapp/Media/Files/" + note).toPath(), new byte[]{1, 2, 3});

        // A plain click, not a hold, sends the task.
        button.performClick();
        waitFor(screen::isFinishing);
        // A self task is listed from Asha with "Self Task" as its users and is also given to her.
        assertHas(post("getTasksfromme", "mobile", me), "\"taskfile\":\"" + note + "\"", "\"taskusers\":\"Self Task\"");
        assertHas(post("getTasksforme", "mobile", me), "\"title\":\"Call mom\"");
    }

    @Test
    public void subjectIsRequiredAndFileNamesAreTrimmed() throws Exception {
        CreateTask screen = open(new Intent(app(), CreateTask.class).putExtra("type", "SELF"));
        // Sending with an empty subject sets an error on the subject field.
        screen.findViewById(R.id.task_button).performClick();
        assertEquals("Subject Required", ((EditText) screen.findViewById(R.id.tasktitle)).getError().toString());
        // A second of looper time later the form is still open and the backend holds nothing from
        // Asha.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(screen.isFinishing());
        assertHas(post("getTasksfromme", "mobile", me), "\"taskfromme\":[]");

        // Both results here are 23 characters: a name of that length is kept whole, and the
        // 32-character name keeps only its last 23.
        assertEquals("audio_1700000000000.aac", screen.trimFileName("audio_1700000000000.aac"));
        assertEquals("_notes_from_meeting.pdf", screen.trimFileName("quarterly_notes_from_meeting.pdf"));
    }

    /** Sends the form and waits for the answer's toast; the form stays open and usable. */
    private static void sendRefused(CreateTask screen, String error) throws Exception {
        screen.findViewById(R.id.task_button).performClick();
        // Waits for the toast the error answer causes, e.g. "Error! Internal Server Error" after a
        // 500.
        waitFor(() -> ("Error! " + error).equals(ShadowToast.getTextOfLatestToast()));
        // The loading dialog is closed again and the form stays open, so another send can follow.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void errorAnswerToAPublishClosesTheLoadingDialog() throws Exception {
        CreateTask screen = open(new Intent(app(), CreateTask.class).putExtra("type", "SELF"));
        type(screen, R.id.tasktitle, "Call mom");
        // failNext makes the backend answer the next request with status 500.
        backend.failNext(500);
        sendRefused(screen, "Internal Server Error");
        // A time with no date reaches the backend, which refuses it; its message shows the seconds
        // unpadded, as "16:45:0".
        screen.onTimeSet(null, 16, 45, 0);
        sendRefused(screen, "Invalid date and time: 16:45:0");
    }

    @Test
    public void taskWithoutDueDateOpensForEditAndTakesOne() throws Exception {
        CreateTask screen = open(new Intent(app(), CreateTask.class).putExtra("type", "SELF"));
        type(screen, R.id.tasktitle, "Read");
        screen.findViewById(R.id.task_button).performClick();
        waitFor(screen::isFinishing);
        // The first task in the backend's For Me answer, the one just created, is opened in
        // TaskView.
        TaskView view = TaskViewTest.open(TaskView.class, new Gson().fromJson(post("getTasksforme", "mobile", me),
                AssignedTaskResponse.class).getAssignedTasks().get(0));
        shadowOf(view).clickMenuItem(R.id.action_edit);
        // The edit item starts CreateTask for a result; the opened form has both date and time
        // empty, since the task had none.
        CreateTask form = follow(shadowOf(view).getNextStartedActivityForResult().intent);
        assertEquals("", text(form, R.id.taskdate) + text(form, R.id.tasktime));

        form.onTimeSet(null, 16, 45, 0);
        // The same two refusals as before, in the other order, leave the edit form usable.
        sendRefused(form, "Invalid date and time: 16:45:0");
        backend.failNext(500);
        sendRefused(form, "Internal Server Error");
        // Month 0 is January, so with the earlier time the due date becomes "2030-01-02 16:45:00".
        form.onDateSet(null, 2030, 0, 2);
        // A picker hands back a content URI, whose document is sent.
        Uri minutes = Uri.parse("content://com.android.providers.downloads.documents/document/minutes.txt");
        // The resolver returns these bytes for the URI, so the form can read the document.
        shadowOf(app().getContentResolver()).registerInputStream(minutes, new ByteArrayInputStream("minutes".getBytes()));
        shadowOf(form).clickMenuItem(R.id.menu_attach);
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(minutes));
        form.findViewById(R.id.task_button).performClick();
        waitFor(form::isFinishing);
        // The file name sent is the URI's last path segment, "minutes.txt".
        assertHas(post("getTasksforme", "mobile", me), "\"duedate\":\"2030-01-02 16:45:00\"", "\"taskfile\":\"minutes.txt\"");
    }
}
