package com.allaro.com.doodsapp.support;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.allaro.com.doodsapp.AppTest;
import com.allaro.com.doodsapp.R;
import com.allaro.com.doodsapp.activity.TaskView;
import com.allaro.com.doodsapp.model.AssignedTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import unnamed.PreferenceReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = {DownloadsTest.LegacyStorageRequest.class, DownloadsTest.DownloadsOnDisk.class})
public class DownloadsTest extends AppTest {

    /** Legacy storage, as a target-23 app has: any folder of external storage is a destination. */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject DownloadManager.Request request;

        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dir, String subPath) {
            setDestinationFromBase(new File(Environment.getExternalStorageDirectory(), dir), subPath);
            return request;
        }
    }

    /** The shadow's cursor has no local file name: it is the destination's path. */
    @Implements(DownloadManager.class)
    public static class DownloadsOnDisk extends ShadowDownloadManager {
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public String getString(int column) {
                    return column == getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)
                            ? Uri.parse(super.getString(getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath()
                            : super.getString(column);
                }
            };
        }
    }

    @Before
    public void setUp() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        signIn(newMobile(), "Asha");
    }

    private static TaskView openTask(String file) {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        ArrayList<AssignedTask> task = new ArrayList<>();
        task.add(new AssignedTask("7", newMobile(), "Read", "", now, now, "", "2", "2", file, "", "Ravi", "", "0"));
        return Robolectric.buildActivity(TaskView.class, new Intent(app(), TaskView.class)
                .putParcelableArrayListExtra("singletask", task).putExtra("position", 3)).setup().get();
    }

    private static void assertOpened(File file) {
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void tapDownloadsTheAttachmentShowsProgressAndOpensItWhenDone() throws Exception {
        TaskView screen = openTask("report.pdf");
        screen.findViewById(R.id.attachLayout).performClick();
        View progress = screen.findViewById(R.id.pgbrTask);
        assertEquals(View.VISIBLE, progress.getVisibility());

        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals("http://files.example/uploads/taskfiles/report.pdf", start.getStringExtra("urlString"));
        Robolectric.buildService(DoodsDownloadsManager.class, start).create().startCommand(0, 1);
        assertEquals("1", PreferenceReader.getDownloadPref(app(), "3report.pdf"));
        long id = PreferenceManager.getDefaultSharedPreferences(app()).getLong("report.pdf", -1);
        DownloadManager.Request request = shadowOf(app().getSystemService(DownloadManager.class)).getRequest(id);
        File file = new File(shadowOf(request).getDestination().getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Doodsapp/Media/Files/report.pdf"), file);

        new FileOutputStream(file).close();
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals("2", PreferenceReader.getDownloadPref(app(), "3report.pdf"));
        assertOpened(file);
    }

    @Test
    public void fileAlreadyThereOpensAtOnce() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Doodsapp/Media/Files/old.pdf");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();

        openTask("old.pdf").findViewById(R.id.attachLayout).performClick();
        assertNull(shadowOf(app()).getNextStartedService());
        assertOpened(file);
    }
}
