/*
 * Exercises TaskDatabaseHelper through its public methods. It stores assigned tasks, posted tasks
 * and users, reads them back field by field, marks a task as viewed, deletes by id and drops
 * expired assigned tasks. Each test writes through one helper on the app context, and the default
 * zone is restored after each test because one of them moves it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.AssignedTaskAdapterTest.today;

import com.allaro.com.doodsapp.AppTest;
import com.allaro.com.doodsapp.model.AssignedTask;
import com.allaro.com.doodsapp.model.PostedTask;
import com.allaro.com.doodsapp.model.User;

import org.junit.After;
import org.junit.Test;

import java.util.TimeZone;

public class TaskDatabaseHelperTest extends AppTest {
    /**
     * A fixed due date well in the future, so these rows never count as expired.
     */
    private static final String D = "2030-01-01 10:00:00";
    private final TaskDatabaseHelper cache = new TaskDatabaseHelper(app());

    @After
    public void tearDown() {
        TimeZone.setDefault(AssignedTaskAdapterTest.HOME);
    }

    /**
     * Every field gets a distinct value, so the joined readback shows which column lands where.
     * The attachment has surrounding spaces, and it reads back as "f.pdf" with single spaces
     * around it.
     */
    private static AssignedTask given(String id, String due) {
        return new AssignedTask(id, "111", "T" + id, "d", due, "2020-01-01 10:00:00", "0000-00-00 00:00:00", "0", "1",
                " f.pdf ", "ok", "Boss", "b.png", "2");
    }

    @Test
    public void assignedTasksStoredNewestIdFirstMarkedViewedAndDeleted() {
        cache.insertAssignedTask(given("9", D));
        cache.insertAssignedTask(given("10", "2030-01-02 10:00:00"));
        // A second insert with id "10" does not replace the first: the readback still shows the
        // 2030-01-02 due date. Id "10" comes before "9", so ids are ordered as numbers,
        // descending; compared as text, "9" would come first.
        cache.insertAssignedTask(given("10", "2031-01-01 10:00:00"));
        assertTrue(cache.isAssignedTaskExists("9"));
        assertFalse(cache.isAssignedTaskExists("11"));
        AssignedTask newest = cache.getAssignedTasks().get(0);
        assertEquals("10 111 T10 d 2030-01-02 10:00:00 2020-01-01 10:00:00 0000-00-00 00:00:00 0 1 f.pdf ok Boss b.png 2",
                String.join(" ", newest.getId(), newest.getAssignerMobile(), newest.getTaskName(), newest.getTaskDescription(),
                        newest.getDueDate(), newest.getPostDate(), newest.getSubmitDate(), newest.getStatus(), newest.getViewStatus(),
                        newest.getAttachment(), newest.getFeedback(), newest.getOwnerName(), newest.getAvatar(), newest.getRepeat()));
        // Returns the number of rows changed: 1 for a known id and 0 for an unknown one. Task 9,
        // now second, reads view status "2", while task 10 keeps its "1".
        assertEquals(1, cache.updateUserStatus("9"));
        assertEquals(0, cache.updateUserStatus("11"));
        assertEquals("1 2", cache.getAssignedTasks().get(0).getViewStatus() + " " + cache.getAssignedTasks().get(1).getViewStatus());
        // The unknown id "11" is ignored and only task 9 is removed.
        cache.deleteAssignedTasks(new String[]{"9", "11"});
        assertEquals(1, cache.getAssignedTasks().size());
        assertTrue(cache.isAssignedTaskExists("10"));
    }

    @Test
    public void postedTasksStoredAndDeleted() {
        cache.insertPostedTask(new PostedTask("3", "111", "Trip", "d", D, "2020-01-01 10:00:00", "1", "f.pdf", "4", "Ann,Bob", "a.png"));
        cache.insertPostedTask(new PostedTask("4", "111", "Call", "d", D, "2020-01-01 10:00:00", "1", "", "0", "Ann", ""));
        assertTrue(cache.isPostedTaskExists("3"));
        assertFalse(cache.isAssignedTaskExists("3"));
        // Posted tasks also come newest id first, so "3" sits at index 1 behind "4". The
        // assigned-task check on "3" shows that the two kinds are kept apart.
        PostedTask trip = cache.getPostedTasks().get(1);
        assertEquals("3 111 Trip d " + D + " 2020-01-01 10:00:00 1 f.pdf 4 Ann,Bob a.png",
                String.join(" ", trip.getTaskId(), trip.getOwner(), trip.getTaskName(), trip.getTaskDescription(), trip.getDueDate(),
                        trip.getPostDate(), trip.getStatus(), trip.getAttachment(), trip.getRepeat(), trip.getAssignedTo(), trip.getAvatar()));
        cache.deletePostedTasks(new String[]{"4"});
        assertEquals(1, cache.getPostedTasks().size());
        assertFalse(cache.isPostedTaskExists("4"));
    }

    @Test
    public void expiredAssignedTasksGoFromYesterdayBack() {
        // With local time between 06:00 and 07:00, one second before today's midnight counts as
        // expired, while exactly midnight does not. A posted task three days old is left alone, so
        // only assigned tasks are removed.
        AssignedTaskAdapterTest.morning();
        cache.insertAssignedTask(given("1", today(-1, "23:59:59")));
        cache.insertAssignedTask(given("2", today(0, "00:00:00")));
        cache.insertPostedTask(new PostedTask("1", "111", "Old", "d", today(-3, "10:00:00"), "", "1", "", "0", "Ann", ""));
        cache.deleteExpiredTasks();
        assertFalse(cache.isAssignedTaskExists("1"));
        assertTrue(cache.isAssignedTaskExists("2"));
        assertTrue(cache.isPostedTaskExists("1"));
    }

    @Test
    public void contactsMatchedByExactNumber() {
        // The user is stored with status "0" and reads back "1". A lookup matches the number only
        // as the exact string, so the "+91" form is not found.
        cache.insertUser(new User("5", "Ann", "9000000001", "fcm", "a.png", "0"));
        assertTrue(cache.isContactExists("9000000001"));
        assertFalse(cache.isContactExists("+919000000001"));
        User ann = cache.getUsers().get(0);
        assertEquals("5 Ann 9000000001 fcm a.png 1",
                String.join(" ", ann.getId(), ann.getName(), ann.getMobile(), ann.getFcm(), ann.getAvatar(), ann.getStatus()));
    }
}
