/*
 * Robolectric tests of attachment handling on both task screens. A tap starts
 * DoodsDownloadsManager with the file's URL; the service queues the file with the system
 * DownloadManager and records its state in preferences; the screen polls that state until the
 * completion broadcast, then opens the file. Download state is kept under the screen's list
 * position joined to the file name, "1" while queued and "2" when done, and the DownloadManager id
 * is kept under the file name alone. Voice-note attachments instead play through MediaPlayer,
 * which must end up released when the screen goes away or playback fails.
 */
package com.allaro.com.doodsapp.support;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;

import com.allaro.com.doodsapp.AppTest;
import com.allaro.com.doodsapp.R;
import com.allaro.com.doodsapp.activity.PostedTaskView;
import com.allaro.com.doodsapp.activity.TaskView;
import com.allaro.com.doodsapp.model.AssignedTask;
import com.allaro.com.doodsapp.model.PostedTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import unnamed.PreferenceReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class DownloadsTest extends AppTest {
    /**
     * Computed once when the class loads and used as both the post and due time of the hand-built
     * tasks.
     */
    private static final String NOW = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

    @Before
    public void setUp() {
        // Storage permission is granted up front so taps proceed to the download. The pdf mapping
        // gives the view intent its "application/pdf" type.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        signIn(newMobile(), "Asha");
    }

    /**
     * Position 3 is used so download state keys start with "3". The controller is returned so a
     * test can destroy the screen.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> screen, Parcelable task) {
        return Robolectric.buildActivity(screen, new Intent(app(), screen)
                .putParcelableArrayListExtra("singletask", new ArrayList<>(Arrays.asList(task))).putExtra("position", 3)).setup();
    }

    private static long timers() {
        // Counts live threads named the way java.util.Timer names its threads, which is how the
        // screen's download poller is seen to start and stop.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private static void assertOpened(File file) {
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
        assertEquals("application/pdf", view.getType());
    }

    /**
     * A tap downloads the file with the host's DownloadManager and opens it when done, leaving no poller or cursor
     * behind, also after a second tap while it downloads; a later tap opens it at once, also below Android 6.
     */
    private static void tapDownloadsAndOpens(Activity screen, int attach, int progressBar, String url) throws Exception {
        screen.findViewById(attach).performClick();
        View progress = screen.findViewById(progressBar);
        // The tap does not download by itself; it starts the service with "urlString", which the
        // test then runs by hand.
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(url, start.getStringExtra("urlString"));
        Robolectric.buildService(DoodsDownloadsManager.class, start).create().startCommand(0, 1);
        waitFor(() -> progress.getVisibility() == View.VISIBLE);
        long timers = timers(); // with the tap's poller
        // Position 3 plus the file name forms the state key, and "1" means queued.
        assertEquals("1", PreferenceReader.getDownloadPref(app(), "3report.pdf"));
        long id = PreferenceManager.getDefaultSharedPreferences(app()).getLong("report.pdf", -1);
        DownloadManager.Request request = shadowOf(app().getSystemService(DownloadManager.class)).getRequest(id);
        assertEquals(Uri.parse(url), shadowOf(request).getUri());
        File file = new File(shadowOf(request).getDestination().getPath());
        // Files land in Doodsapp/Media/Files under the external storage directory, keeping the
        // remote name.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Doodsapp/Media/Files/report.pdf"), file);
        // A second tap while the download is queued starts no second service.
        screen.findViewById(attach).performClick();
        assertNull(shadowOf(app()).getNextStartedService());

        // The file must exist on disk before the completion broadcast, since the screen then opens
        // it.
        new FileOutputStream(file).close();
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals("2", PreferenceReader.getDownloadPref(app(), "3report.pdf"));
        assertOpened(file);
        Field cursor = screen.getClass().getDeclaredField("downloadCursor");
        cursor.setAccessible(true);
        // Once the file is done, the poller thread must be gone and the screen's cursor over the
        // download closed. The timers value is the count taken while the poller ran.
        waitFor(() -> timers() < timers && ((Cursor) cursor.get(screen)).isClosed());

        // With state "2", a tap opens the file directly without another download.
        screen.findViewById(attach).performClick();
        assertNull(shadowOf(app()).getNextStartedService());
        assertOpened(file);
        int sdk = Build.VERSION.SDK_INT;
        // SDK 22 is below Android 6, where storage access is not requested at run time. The tap
        // must still open the file, and the real value is restored afterwards.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            screen.findViewById(attach).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertOpened(file);
    }

    /** Two screens' files queued before either is done: each is marked done under its own position; a restart with no intent is quiet. */
    @Test
    public void downloadsKeepTheirOwnPositions() throws Exception {
        // Driving one service instance directly lets two start commands queue files before either
        // finishes.
        DoodsDownloadsManager service = Robolectric.buildService(DoodsDownloadsManager.class).create().get();
        service.onStartCommand(new Intent().putExtra("urlString", "http://files.example/a.pdf").putExtra("rename_position", 3), 0, 1);
        service.onStartCommand(new Intent().putExtra("urlString", "http://files.example/b.pdf").putExtra("rename_position", 5), 0, 2);
        long id = PreferenceManager.getDefaultSharedPreferences(app()).getLong("a.pdf", -1);
        DownloadManager.Request request = shadowOf(app().getSystemService(DownloadManager.class)).getRequest(id);
        new FileOutputStream(shadowOf(request).getDestination().getPath()).close();
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Only the first download completes, so only the key under position 3 turns to "2", while
        // the one under position 5 stays "1".
        waitFor(() -> "2".equals(PreferenceReader.getDownloadPref(app(), "3a.pdf")));
        assertEquals("1", PreferenceReader.getDownloadPref(app(), "5b.pdf"));
        // A restart with a null intent must return without error.
        service.onStartCommand(null, 0, 3);
    }

    @Test
    public void taskViewTapDownloadsThenOpens() throws Exception {
        // TaskView builds the download URL under uploads/taskfiles, while PostedTaskView below
        // puts an extra path segment before it.
        tapDownloadsAndOpens(open(TaskView.class, new AssignedTask("7", newMobile(), "Read", "", NOW, NOW, "", "2", "2", "report.pdf", "", "Ravi", "", "0")).get(),
                R.id.attachLayout, R.id.pgbrTask, "http://files.example/uploads/taskfiles/report.pdf");
    }

    @Test
    public void postedTaskViewTapDownloadsThenOpens() throws Exception {
        tapDownloadsAndOpens(open(PostedTaskView.class, new PostedTask("7", "", "Read", "", NOW, NOW, "1", "report.pdf", "0", "Ravi", "")).get(),
                R.id.attachLayoutPost, R.id.pgbrAttachTaskView, "http://files.example/dutsapp/uploads/taskfiles/report.pdf");
    }

    /** A voice note on the phone plays from the task; leaving the screen, or a note that cannot be played, leaves no player. */
    @Test
    public void taskViewVoiceNoteLeavesNoPlayerBehind() throws Exception {
        File note = new File(Environment.getExternalStorageDirectory(), "Doodsapp/Media/Files/note.aac");
        note.getParentFile().mkdirs();
        new FileOutputStream(note).close();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each created player's shadow is collected so the test can read its state after the
        // screen is gone.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        DataSource source = DataSource.toDataSource(note.getPath());
        // Registers a 60-second duration for the note's path, which lets the shadow player prepare
        // and start it.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
        AssignedTask task = new AssignedTask("8", newMobile(), "Listen", "", NOW, NOW, "", "2", "2", "note.aac", "", "Ravi", "", "0");
        ActivityController<TaskView> screen = open(TaskView.class, task);
        screen.get().findViewById(R.id.attachLayout).performClick();
        screen.get().findViewById(R.id.audioplay).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Destroying the screen must release the player, leaving it in END.
        screen.destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // From here on, setting this data source throws, so playback fails.
        ShadowMediaPlayer.addException(source, new IOException("unreadable"));
        TaskView again = open(TaskView.class, task).get();
        again.findViewById(R.id.attachLayout).performClick();
        again.findViewById(R.id.audioplay).performClick();
        // The failed player is also released, and the button goes back to "Play".
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        assertEquals("Play", ((Button) again.findViewById(R.id.audioplay)).getText().toString());
    }
}
