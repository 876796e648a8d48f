/*
 * Tests the contact picker: PhoneContacts answers the phone-book query with the entries in
 * phoneContacts, and the picker lists only those registered at the backend, under their registered
 * names. Each test signs in Asha, registers Ravi and keeps Meera's number unregistered until a
 * test registers it, then opens the picker from the From Me tab and presses its fab to reach
 * CreateTask, whose intent carries the picks.
 */
package com.allaro.com.doodsapp.activity;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.allaro.com.doodsapp.AppTest;
import com.allaro.com.doodsapp.DoodsDashboard;
import com.allaro.com.doodsapp.R;
import com.allaro.com.doodsapp.model.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import unnamed.ContactAdapter;
import unnamed.TaskFromMeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactListTest extends AppTest {
    /**
     * Static and shared with DashboardTest, which fills it too; it must be set before any query,
     * since query iterates over it.
     */
    public static String[][] phoneContacts;

    /** The phone's address book: name and number of each phone entry. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its uri, selection or order, gets these two columns, each row
            // giving name then number in that order.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] contact : phoneContacts) {
                cursor.addRow(contact);
            }
            return cursor;
        }

        /**
         * The other operations are no-ops; only query is used.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private String ravi, meera, asha;

    @Before
    public void setUp() throws Exception {
        // Registered under the contacts authority, so the app's contact queries reach
        // PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ravi = registerUser("Ravi");
        // Meera has a number but no account yet, so at first she is left out of the list.
        meera = newMobile();
        phoneContacts = new String[][]{{"Ravi Kumar", ravi}, {"Meera", meera}};
        // The signed-in user is not in the phone book.
        signIn(asha = registerUser("Asha"), "Asha");
    }

    private static ContactList openContacts() throws Exception {
        DoodsDashboard dashboard = Robolectric.buildActivity(DoodsDashboard.class).setup().get();
        // Presses the fab of the TaskFromMeFragment tab only, which starts ContactList; the
        // started intent is then opened.
        for (Fragment tab : dashboard.getSupportFragmentManager().getFragments()) {
            if (tab instanceof TaskFromMeFragment) {
                tab.getView().findViewById(R.id.fab).performClick();
            }
        }
        return follow(shadowOf(app()).getNextStartedActivity());
    }

    private static Intent done(ContactList screen) {
        // The picker's fab must start CreateTask, or the test fails here.
        screen.findViewById(R.id.fab).performClick();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(CreateTask.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void listsRegisteredContactsSearchesAndGivesTheTaskToThePicked() throws Exception {
        ContactList screen = openContacts();
        ListView list = screen.findViewById(R.id.contactlist);
        // One row: Ravi is registered, Meera is not.
        waitFor(() -> list.getCount() == 1);
        // The row shows the backend's name "Ravi", not the phone book's "Ravi Kumar", followed by
        // his number.
        assertEquals("Ravi\n" + ravi + "\n", texts(list.getAdapter().getView(0, null, list)));

        EditText search = screen.findViewById(R.id.inputSearch);
        search.setText("mee");
        // Search ignores case: "mee" finds nothing since Meera is not listed, "RAV" finds Ravi.
        assertEquals(0, list.getCount());
        search.setText("RAV");
        assertEquals(1, list.getCount());

        // Tapping row 0 picks it; done then hands the picks over as a "MULTI" task carrying one
        // User.
        list.performItemClick(null, 0, 0);
        Intent next = done(screen);
        assertEquals("MULTI", next.getStringExtra("type"));
        ArrayList<User> users = next.getParcelableArrayListExtra("users");
        assertEquals(1, users.size());
        assertEquals(ravi, users.get(0).getMobile());
    }

    private static int tick(ListView list, int row) {
        // Builds a fresh row view, so its tick reflects the adapter's selection state rather than
        // a reused view's.
        return list.getAdapter().getView(row, null, list).findViewById(R.id.imageView).getVisibility();
    }

    @Test
    public void picksStayWithTheTappedUsersWhateverTheSearchShows() throws Exception {
        // Registered before opening, so both contacts are listed.
        post("register", "username", "Meera", "mobile", meera, "key", "key-" + meera);
        ContactList screen = openContacts();
        ListView list = screen.findViewById(R.id.contactlist);
        waitFor(() -> list.getCount() == 2);
        EditText search = screen.findViewById(R.id.inputSearch);
        search.setText("ravi");
        // Position 0 of the list filtered to "ravi" is Ravi.
        list.performItemClick(null, 0, 0);
        search.setText("");
        // With the search cleared Ravi sits at position 1 and stays ticked while row 0 does not,
        // so a pick follows the user, not the position tapped.
        assertEquals(View.INVISIBLE, tick(list, 0));
        assertEquals(View.VISIBLE, tick(list, 1));
        search.setText("mee");
        // Position 0 under "mee" is Meera, so both are now picked.
        list.performItemClick(null, 0, 0);

        Intent next = done(screen);
        ArrayList<User> users = next.getParcelableArrayListExtra("users");
        // Users arrive in the order they were picked.
        assertEquals(ravi + meera, users.get(0).getMobile() + users.get(1).getMobile());
        assertEquals(2, users.size());
        CreateTask create = follow(next);
        ((EditText) create.findViewById(R.id.tasktitle)).setText("Plan trip");
        create.findViewById(R.id.task_button).performClick();
        waitFor(create::isFinishing);
        // The backend lists the task from Asha with both names, in pick order.
        assertTrue(post("getTasksfromme", "mobile", asha).contains("\"taskusers\":\"Ravi,Meera\""));
    }

    @Test
    public void laterOpensListTheCacheRefreshAddsNewUsersOnceAndNobodyPickedIsASelfTask() throws Exception {
        ListView first = openContacts().findViewById(R.id.contactlist);
        waitFor(() -> first.getCount() == 1);
        // Meera registers only after the first list has loaded.
        post("register", "username", "Meera", "mobile", meera, "key", "key-" + meera);

        ContactList screen = openContacts();
        ListView list = screen.findViewById(R.id.contactlist);
        // The second open shows the earlier list at once, with one entry and no loading bar, so it
        // does not wait for the backend.
        assertEquals(1, list.getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.pb_loading).getVisibility());
        // The refresh item asks the backend again and brings Meera in.
        shadowOf(screen).clickMenuItem(R.id.refresh_contacts);
        waitFor(() -> list.getCount() == 2);

        // With nobody picked the form opens as a "SELF" task with no users extra.
        Intent next = done(screen);
        assertEquals("SELF", next.getStringExtra("type"));
        assertNull(next.getParcelableArrayListExtra("users"));
    }

    @Test
    public void adapterFilterIgnoresCaseEmptyRestoresAllAndASecondTapUnpicks() {
        ArrayList<User> users = new ArrayList<>();
        for (String name : new String[]{"Ravi", "Meera", "ravindra"}) {
            users.add(new User(name, name, name, "", "", "1"));
        }
        ContactAdapter adapter = new ContactAdapter(Robolectric.buildActivity(ContactList.class).get(), users);
        // "RAVI" matches "Ravi" and "ravindra" regardless of case.
        adapter.filter("RAVI");
        assertEquals(2, adapter.getCount());
        // An empty filter restores all three.
        adapter.filter("");
        assertEquals(3, adapter.getCount());
        adapter.toggleSelection(2);
        // A second toggle of the same position removes the pick.
        adapter.toggleSelection(2);
        assertEquals(0, adapter.getSelectedCount());
    }
}
