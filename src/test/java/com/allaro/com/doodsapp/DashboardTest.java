/*
 * Tests the dashboard screen against the shared backend: each test registers fresh users, creates
 * tasks between them with give, signs one of them in and builds the dashboard. Results are read
 * either from the backend's JSON or from screen text gathered by shown, which renders every
 * adapter row through texts, and drawer rows are pressed by position. Most checks go through
 * waitFor because lists, pictures and logout complete on background answers.
 */
package com.allaro.com.doodsapp;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.allaro.com.doodsapp.activity.ContactList;
import com.allaro.com.doodsapp.activity.ContactListTest;
import com.allaro.com.doodsapp.activity.Login;
import com.allaro.com.doodsapp.service.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends AppTest {

    /**
     * Creates a task from one mobile to exactly one other through the backend, due two days ahead
     * in the "yyyy-MM-dd HH:mm:ss" form the backend also returns as duedate, with repeat mode "0".
     */
    static void give(String from, String to, String title) throws Exception {
        String due = LocalDateTime.now().plusDays(2).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        post("publishTaskSingle", "mobile", from, "title", title, "desc", "d", "datetime", due,
                "repeatmode", "0", "usermobile[]", to);
    }

    /**
     * Asks the adapter for each row's view, so rows count even before the list lays them out; a
     * list with no adapter yet gives "".
     */
    static String shown(DoodsDashboard dash, int list) {
        ListView view = dash.findViewById(list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            out.append(texts(view.getAdapter().getView(i, null, view)));
        }
        return out.toString();
    }

    /**
     * Gives null when the key was never stored or has been removed, which the logout test relies
     * on.
     */
    private static String pref(int key) {
        return app().getSharedPreferences(app().getString(R.string.app_preferences), Context.MODE_PRIVATE)
                .getString(app().getString(key), null);
    }

    /**
     * The tests use row 0 for the profile picture, row 1 for sharing and row 2 for logging out.
     */
    private static void clickRow(DoodsDashboard dash, int row) {
        ((RecyclerView) dash.findViewById(R.id.drawerList)).getChildAt(row).performClick();
    }

    private String me, friend;

    /**
     * Two new users per call keep each test's tasks apart from every other test's; signing in
     * before building makes the dashboard load me's lists.
     */
    private ActivityController<DoodsDashboard> open() throws Exception {
        me = registerUser("Kiran");
        friend = registerUser("Dev");
        signIn(me, "Kiran");
        return Robolectric.buildActivity(DoodsDashboard.class).setup();
    }

    @Test
    public void tabsSwitchAndFabsAct() throws Exception {
        DoodsDashboard dash = open().get();
        TabLayout tabs = dash.findViewById(R.id.tabs);
        assertEquals("For Me", tabs.getTabAt(0).getText());
        assertEquals("From Me", tabs.getTabAt(1).getText());
        ViewPager pager = dash.findViewById(R.id.viewpager);
        // findViewById returns the first fab under the pager, and pressing it moves the pager to
        // page 1.
        pager.findViewById(R.id.fab).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Navigation item 0 returns the pager to page 0; the next fab is looked up only under the
        // posted-tasks list's grandparent, so it is the one beside that list rather than the first
        // in the pager, and it starts ContactList.
        dash.onNavigationItemClick(0);
        assertEquals(0, pager.getCurrentItem());
        ((View) dash.findViewById(R.id.listviewpostedtasks).getParent().getParent()).findViewById(R.id.fab).performClick();
        assertEquals(ContactList.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushMessageReloadsForMe() throws Exception {
        DoodsDashboard dash = open().get();
        // The first load must finish, with rows or the empty view, so the task seen later comes
        // from the reload the message causes.
        waitFor(() -> ((ListView) dash.findViewById(R.id.listviewmytasks)).getAdapter() != null
                || dash.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        give(friend, me, "Water plants");
        Intent push = new Intent(app(), MyFirebaseMessagingService.class).putExtra("body", "Dev gave you a task");
        // The service is started with the message's "body" extra, which the assertion below
        // expects as the latest toast.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        waitFor(() -> shown(dash, R.id.listviewmytasks).contains("Water plants"));
        assertEquals("Dev gave you a task", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addedTaskReloadsFromMeOnResume() throws Exception {
        ActivityController<DoodsDashboard> controller = open();
        waitFor(() -> ((ListView) controller.get().findViewById(R.id.listviewpostedtasks)).getAdapter() != null);
        give(me, friend, "Fix roof");
        // The flag is written directly; only the pause and resume then bring the new task into the
        // From Me list.
        unnamed.PreferenceWriter.savePreference(app(), app().getString(R.string.is_task_added), true);
        controller.pause().resume();
        waitFor(() -> shown(controller.get(), R.id.listviewpostedtasks).contains("Fix roof"));
        // Defaulting to true means the check passes only if the resume wrote false, not merely if
        // the flag were absent.
        assertFalse(app().getSharedPreferences(app().getString(R.string.app_preferences), Context.MODE_PRIVATE)
                .getBoolean(app().getString(R.string.is_task_added), true));
    }

    @Test
    public void profileSendsPictureAndKeepsItsName() throws Exception {
        DoodsDashboard dash = open().get();
        clickRow(dash, 0);
        // Row 0 asks for a picture through ACTION_GET_CONTENT, expecting a result.
        Intent pick = shadowOf(dash).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picture = new File(app().getCacheDir(), "me.png");
        // Three bytes, not a real image: this test checks only the upload and the stored name.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{1, 2, 3});
        }
        shadowOf(dash).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The picture's file name lands under user_img once the upload has been answered.
        waitFor(() -> "me.png".equals(pref(R.string.user_img)));
        assertEquals("Picture updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureSentWithProfileShowsInTheRowsOfTasksGiven() throws Exception {
        DoodsDashboard dash = open().get();
        clickRow(dash, 0);
        // Real pixels need the native graphics mode set above; the 8 by 8 bitmap is filled pure
        // red and saved as PNG.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File picture = new File(app().getCacheDir(), "kiran.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(dash).receiveResult(shadowOf(dash).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor(() -> "kiran.png".equals(pref(R.string.user_img)));
        // One task each way, so the second user has a row for a task received and a row for a task
        // given, both showing the first user's picture.
        give(me, friend, "Fix roof");
        give(friend, me, "Call Dev");
        // Overwrites the session, so the dashboard built next belongs to the other user.
        signIn(friend, "Dev");
        DoodsDashboard devs = Robolectric.buildActivity(DoodsDashboard.class).setup().get();
        ListView tasks = devs.findViewById(R.id.listviewmytasks), given = devs.findViewById(R.id.listviewpostedtasks);
        // getChildCount counts rows laid out on screen, which the avatar check needs, unlike
        // shown.
        waitFor(() -> tasks.getChildCount() > 0 && given.getChildCount() > 0);
        // Avatars load in the background, so the row is polled until its picture is the red one.
        waitFor(() -> red(tasks.getChildAt(0)));
        // PostedTaskView's assignee list loads avatars from the other path on the same host.
        given.performItemClick(given.getChildAt(0), 0, 0);
        // The item click starts a task screen; following it and waiting on its assignee rows shows
        // the picture loads there too.
        ListView users = follow(shadowOf(devs).getNextStartedActivity()).findViewById(R.id.taskusers);
        waitFor(() -> users.getChildCount() > 0 && red(users.getChildAt(0)));
    }

    /**
     * Stays false until the image view holds a bitmap drawable whose sampled pixel is pure red, so
     * a row still loading just keeps waitFor polling.
     */
    private static boolean red(View row) {
        ImageView avatar = row.findViewById(R.id.profile_image);
        return avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(28, 28) == Color.RED;
    }

    @Test
    public void shareSendsText() throws Exception {
        DoodsDashboard dash = open().get();
        clickRow(dash, 1);
        // Row 1 starts a chooser, and the share intent itself is wrapped in its EXTRA_INTENT.
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).length() > 0);
    }

    @Test
    public void logoutEndsSessionAndTheNextUserSeesNoneOfItsCache() throws Exception {
        me = registerUser("Kiran");
        friend = registerUser("Dev");
        // The tasks exist before sign-in, so the first dashboard already loads them.
        give(friend, me, "Water plants");
        give(me, friend, "Fix roof");
        signIn(me, "Kiran");
        DoodsDashboard dash = Robolectric.buildActivity(DoodsDashboard.class).setup().get();
        // (?s) lets .* cross the newlines texts adds, and the pattern requires the For Me text
        // before the From Me text.
        waitFor(() -> (shown(dash, R.id.listviewmytasks) + shown(dash, R.id.listviewpostedtasks)).matches("(?s).*Water plants.*Fix roof.*"));
        Robolectric.setupContentProvider(ContactListTest.PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The phone book holds the signed-in user's own number and the friend's; the list shows
        // one entry, so the own number is left out.
        ContactListTest.phoneContacts = new String[][]{{"Kiran", me}, {"Dev", friend}};
        assertEquals(1, contacts(dash));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted so the logout can be seen removing it.
        notifications.notify(7, new android.app.Notification());
        clickRow(dash, 2);
        // Row 2 logs out: the dashboard finishes and a Login screen is started.
        waitFor(() -> dash.isFinishing());
        Login login = follow(shadowOf(app()).getNextStartedActivity());
        assertNull(pref(R.string.usermobile));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        // After logout, the backend's task query for the old user must answer with "success":3.
        assertTrue(post("getTasksforme", "mobile", me).contains("\"success\":3"));

        ((EditText) login.findViewById(R.id.mobile_no)).setText(registerUser("Asha"));
        // A freshly registered user logs in, so any old task showing on the next dashboard cannot
        // be hers.
        login.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);
        DoodsDashboard next = follow(shadowOf(app()).getNextStartedActivity());
        // The assertion inside runs on every poll, so old tasks showing even briefly fail the
        // test; the wait ends once the empty view shows and the From Me list has an adapter.
        waitFor(() -> {
            String both = shown(next, R.id.listviewmytasks) + shown(next, R.id.listviewpostedtasks);
            assertFalse(both, both.contains("Water plants") || both.contains("Fix roof"));
            return next.findViewById(R.id.empty).getVisibility() == View.VISIBLE
                    && ((ListView) next.findViewById(R.id.listviewpostedtasks)).getAdapter() != null;
        });
        // The new user sees both phone-book entries, the old user's included, so the earlier
        // one-entry list was not kept for her.
        assertEquals(2, contacts(next));
    }

    private static int contacts(DoodsDashboard dash) throws Exception {
        // Navigation item 2 starts ContactList, which is then opened.
        dash.onNavigationItemClick(2);
        ListView list = follow(shadowOf(app()).getNextStartedActivity()).findViewById(R.id.contactlist);
        // Polled because the list fills after a backend answer; a list that stays empty times out.
        waitFor(() -> list.getCount() > 0);
        return list.getCount();
    }
}
