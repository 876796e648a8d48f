/*
 * Keeps a local SQLite store named DutsDB with three tables: tasks assigned to the user
 * (taskforme), tasks the user posted (taskfromme), and contacts. Each table has a list query
 * ordered by id from highest to lowest, inserts built from model getters, existence checks and
 * bulk deletes by id. taskforme also gets a viewed-status update and an expiry purge by due date.
 * Rows are read back by column name, so model constructors get their arguments in the order of
 * each table's schema.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allaro.com.doodsapp.model.AssignedTask;
import com.allaro.com.doodsapp.model.PostedTask;
import com.allaro.com.doodsapp.model.User;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TaskDatabaseHelper extends SQLiteOpenHelper {

    public TaskDatabaseHelper(Context context) {
        // Version 1 with no cursor factory. Raising the version runs onUpgrade, which drops all
        // three tables.
        super(context, "DutsDB", null, 1);
    }

    public ArrayList<AssignedTask> getAssignedTasks() {
        ArrayList<AssignedTask> arrayList = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        // id is declared INTEGER PRIMARY KEY, so numeric ids sort as numbers and the highest comes
        // first. An empty table gives an empty list.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " +
                "taskforme ORDER BY id DESC", null);
        if (cursor.moveToFirst()) {
            do {
                // Arguments follow the AssignedTask constructor order. A column missing from the
                // table makes getColumnIndex return -1, and getString then fails.
                AssignedTask task = new AssignedTask(
                        cursor.getString(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("owner")),
                        cursor.getString(cursor.getColumnIndex("title")),
                        cursor.getString(cursor.getColumnIndex("desc")),
                        cursor.getString(cursor.getColumnIndex("duedate")),
                        cursor.getString(cursor.getColumnIndex("postdate")),
                        cursor.getString(cursor.getColumnIndex("submitdate")),
                        cursor.getString(cursor.getColumnIndex("status")),
                        cursor.getString(cursor.getColumnIndex("userstatus")),
                        cursor.getString(cursor.getColumnIndex("taskfile")),
                        cursor.getString(cursor.getColumnIndex("feedback")),
                        cursor.getString(cursor.getColumnIndex("ownername")),
                        cursor.getString(cursor.getColumnIndex("avatar")),
                        cursor.getString(cursor.getColumnIndex("repeatmode"))
                );
                arrayList.add(task);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return arrayList;
    }

    public void deleteAssignedTasks(String[] taskIDs) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        // Each id is deleted in its own statement, not in one transaction. Ids that match no row
        // are ignored, and an empty array only opens and closes the database.
        for (int i = 0; i < taskIDs.length; i++) {
            sqLiteDatabase.delete("taskforme", "id = ?", new String[]{taskIDs[i]});
        }
        sqLiteDatabase.close();
    }

    public boolean insertAssignedTask(AssignedTask task) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", task.getId());
        contentValues.put("owner", task.getAssignerMobile());
        contentValues.put("title", task.getTaskName());
        contentValues.put("desc", task.getTaskDescription());
        contentValues.put("duedate", task.getDueDate());
        contentValues.put("postdate", task.getPostDate());
        contentValues.put("submitdate", task.getSubmitDate());
        contentValues.put("status", task.getStatus());
        contentValues.put("userstatus", task.getViewStatus());
        // getAttachment() must not be null here because of trim(). Only assigned tasks have their
        // task file trimmed.
        contentValues.put("taskfile", task.getAttachment().trim());
        contentValues.put("feedback", task.getFeedback());
        contentValues.put("ownername", task.getOwnerName());
        contentValues.put("avatar", task.getAvatar());
        contentValues.put("repeatmode", task.getRepeat());
        // SQLiteDatabase.insert does not overwrite. If the id already exists, the stored row stays
        // as it was, and the method still returns true. isAssignedTaskExists can tell beforehand.
        sqLiteDatabase.insert("taskforme", null, contentValues);
        sqLiteDatabase.close();
        return true;
    }

    public boolean isAssignedTaskExists(String taskID) {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        // Only the id column is fetched, since the query only has to find whether a row exists.
        Cursor cursor = sqLiteDatabase.query("taskforme", new String[]{"id"},
                "id=?", new String[]{taskID}, null, null, null, null);
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    public ArrayList<PostedTask> getPostedTasks() {
        ArrayList<PostedTask> arrayList = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        // Same pattern as getAssignedTasks, but taskfromme has no submitdate, userstatus, feedback
        // or ownername, and adds taskusers.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " +
                "taskfromme ORDER BY id DESC", null);
        if (cursor.moveToFirst()) {
            do {
                PostedTask task = new PostedTask(
                        cursor.getString(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("owner")),
                        cursor.getString(cursor.getColumnIndex("title")),
                        cursor.getString(cursor.getColumnIndex("desc")),
                        cursor.getString(cursor.getColumnIndex("duedate")),
                        cursor.getString(cursor.getColumnIndex("postdate")),
                        cursor.getString(cursor.getColumnIndex("status")),
                        cursor.getString(cursor.getColumnIndex("taskfile")),
                        cursor.getString(cursor.getColumnIndex("repeatmode")),
                        cursor.getString(cursor.getColumnIndex("taskusers")),
                        cursor.getString(cursor.getColumnIndex("avatar"))
                );
                arrayList.add(task);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return arrayList;
    }

    public void deletePostedTasks(String[] taskIDs) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        for (int i = 0; i < taskIDs.length; i++) {
            sqLiteDatabase.delete("taskfromme", "id = ?", new String[]{taskIDs[i]});
        }
        sqLiteDatabase.close();
    }

    public boolean insertPostedTask(PostedTask task) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", task.getTaskId());
        contentValues.put("owner", task.getOwner());
        contentValues.put("title", task.getTaskName());
        contentValues.put("desc", task.getTaskDescription());
        contentValues.put("duedate", task.getDueDate());
        contentValues.put("postdate", task.getPostDate());
        contentValues.put("status", task.getStatus());
        // Unlike the assigned-task insert, the attachment is stored as given, without trim.
        contentValues.put("taskfile", task.getAttachment());
        // The assignees from getAssignedTo go into the taskusers column, which getPostedTasks
        // reads back in the same place.
        contentValues.put("taskusers", task.getAssignedTo());
        contentValues.put("avatar", task.getAvatar());
        contentValues.put("repeatmode", task.getRepeat());
        sqLiteDatabase.insert("taskfromme", null, contentValues);
        sqLiteDatabase.close();
        return true;
    }

    public boolean isPostedTaskExists(String taskID) {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query("taskfromme", new String[]{"id"},
                "id=?", new String[]{taskID}, null, null, null, null);
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    public ArrayList<User> getUsers() {
        ArrayList<User> arrayList = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        // Contacts are also listed by id from highest to lowest.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " +
                "contacts ORDER BY id DESC", null);
        if (cursor.moveToFirst()) {
            do {
                // The last constructor argument is the fixed string "1" for every contact read
                // back, since the contacts table has no column for it.
                User user = new User(
                        cursor.getString(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("number")),
                        cursor.getString(cursor.getColumnIndex("fcm")),
                        cursor.getString(cursor.getColumnIndex("avatar")),
                        "1"
                );
                arrayList.add(user);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return arrayList;
    }

    public boolean insertUser(User user) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", user.getId());
        contentValues.put("name", user.getName());
        contentValues.put("number", user.getMobile());
        contentValues.put("fcm", user.getFcm());
        contentValues.put("avatar", user.getAvatar());
        // As with task inserts, a contact whose id already exists is not replaced.
        sqLiteDatabase.insert("contacts", null, contentValues);
        sqLiteDatabase.close();
        return true;
    }

    /**
     * This matches on the number column, not on id, so a contact stored under another id with the
     * same number still counts as existing.
     */
    public boolean isContactExists(String number) {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query("contacts", new String[]{"number"},
                "number=?", new String[]{number}, null, null, null, null);
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Marks the task with this id as viewed (userstatus "2"). Returns the number of rows changed,
     * which is 0 or 1.
     */
    public int updateUserStatus(String taskId) {
        // Unlike the insert and delete methods, this one leaves the database open after the
        // update.
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("userstatus", "2");
        return sqLiteDatabase.update("taskforme", contentValues, "id = ?", new String[]{taskId});
    }

    public void deleteExpiredTasks() {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        // Today's date as yyyy-MM-dd. Fixed-width, zero-padded fields let the plain text
        // comparison in SQL follow calendar order.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = Calendar.getInstance().getTime();
        // Only rows whose duedate text sorts before today's date go, so a task due today stays. A
        // duedate with a time after the date also sorts after today's string and stays. Posted
        // tasks are never purged here.
        sqLiteDatabase.delete("taskforme", "duedate < ?",
                new String[]{dateFormat.format(date)}
        );
        sqLiteDatabase.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column but id is VARCHAR, so dates, statuses and flags are all stored and compared
        // as text.
        String CREATE_TASKFORME_TABLE = "CREATE TABLE taskforme(id INTEGER PRIMARY KEY," +
                " owner VARCHAR, title VARCHAR, desc VARCHAR, duedate VARCHAR," +
                " postdate VARCHAR, submitdate VARCHAR, status VARCHAR, userstatus VARCHAR," +
                " taskfile VARCHAR, feedback VARCHAR, ownername VARCHAR, avatar VARCHAR, repeatmode VARCHAR); ";
        String CREATE_TASKFROMME_TABLE = "CREATE TABLE taskfromme(id INTEGER PRIMARY KEY," +
                " owner VARCHAR, title VARCHAR, desc VARCHAR, duedate VARCHAR," +
                " postdate VARCHAR, status VARCHAR, taskfile VARCHAR, taskusers VARCHAR, avatar VARCHAR, repeatmode VARCHAR); ";
        // number is not declared unique; isContactExists is the only guard against a duplicate
        // number.
        String CREATE_CONTACTS_TABLE = "CREATE TABLE contacts(id INTEGER PRIMARY KEY," +
                " name VARCHAR,number VARCHAR,fcm VARCHAR,avatar VARCHAR); ";
        db.execSQL(CREATE_TASKFORME_TABLE);
        db.execSQL(CREATE_TASKFROMME_TABLE);
        db.execSQL(CREATE_CONTACTS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any change of version wipes all stored tasks and contacts before the tables are created
        // again.
        db.execSQL("DROP TABLE IF EXISTS taskforme");
        db.execSQL("DROP TABLE IF EXISTS taskfromme");
        db.execSQL("DROP TABLE IF EXISTS contacts");
        onCreate(db);
    }
}
