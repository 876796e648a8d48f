/*
 * Opens a file from the given URL, downloading it first if needed. onStartCommand takes the URL
 * and a position, and works out the file name from the last URL segment. If the file already
 * exists in the Doodsapp/Media/Files folder it is opened at once; otherwise the status "1" is
 * saved and the file is queued with DownloadManager. The fields url, fileName, position and
 * downloadDir are set in onStartCommand and read by startDownload, so that order is required. The
 * receiver registered in onCreate marks a finished download "2" and opens it, using positions to
 * find the position for that download id.
 */
package com.allaro.com.doodsapp.support;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.allaro.com.doodsapp.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;

import unnamed.FileOpener;
import unnamed.PreferenceReader;
import unnamed.PreferenceWriter;

/**
 * This class handles downloads
 */
public class DoodsDownloadsManager extends Service {
	private static final String TAG = DoodsDownloadsManager.class.getSimpleName();
	private DownloadManager downloadManager;
	/**
	 * Holds only the most recent enqueued id; the receiver uses the id carried by each broadcast
	 * instead.
	 */
	long downloadId;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private String url;
	private File downloadDir;
	private String fileName;
	private int position;
	// The position of each queued download, so a completion is stored under its own request's key.
	private final HashMap<Long, Integer> positions = new HashMap<>();
	boolean downloading = false;
	final Timer timer = new Timer();

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null because the service is only started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(downloadCompleteReceiver, filter);

	}

	@Override
	public void onDestroy() {
		unregisterReceiver(downloadCompleteReceiver);
		timer.cancel();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart of this sticky service after the system killed it brings no intent and no file.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		url = intent.getExtras().getString("urlString");
		// The position defaults to 0 when the extra is missing, and it becomes the prefix of the
		// status key.
		position = intent.getIntExtra("rename_position", 0);
		downloadDir = new File(
				Environment.getExternalStorageDirectory(),"Doodsapp/Media/Files");
		if (!downloadDir.exists()) {
			downloadDir.mkdirs();
		}
		// An empty URL is ignored. If mkdirs failed, exists() is false and the request is dropped
		// without a message.
		if (downloadDir.exists() && !url.equals("")) {
			// The name is the text after the last slash: "a/b/report.pdf" gives "report.pdf". A
			// URL with no slash gives the whole URL, since lastIndexOf returns -1, and a trailing
			// slash gives an empty name.
			fileName = url.substring(url.lastIndexOf("/") + 1);
			File downfile = new File(Environment.getExternalStorageDirectory()
					+ "/Doodsapp/Media/Files/" + fileName);

			// This path matches the download destination below, so a second request for the same
			// URL opens the saved copy without writing any status.
			if (downfile.exists()) {//file exist
				try {

					FileOpener.openFile(this, downfile);
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else { //download the file
				// status 1: file is currently downloading
				PreferenceWriter.saveDownloadPref(getApplicationContext(),
						String.valueOf(position) + downfile.getName(), "1");
				// Relies on url, fileName and downloadDir having just been set above.
				startDownload();

			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	//starting the download
	private void startDownload() {
		PreferenceWriter.saveDownloadKey(this, fileName, fileName);

		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

		try {
			DownloadManager.Request request = new DownloadManager.Request(
					Uri.parse(url));

			// The system shows download progress and leaves a notification once it finishes.
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setDescription("Download " + fileName + " from " + url);

			request.setTitle(getResources().getString(R.string.app_name));
			request.setDestinationUri(Uri.fromFile(new File(downloadDir, fileName)));

			downloadId = downloadManager.enqueue(request);
			// The position is keyed by the enqueue id, so overlapping downloads each keep their
			// own position. Entries are never removed.
			positions.put(downloadId, position);
			downloading = true;

			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefsEditor = prefs.edit();
			// The download id is stored under the key that readDownloadPref returns for fileName,
			// saved by saveDownloadKey at the start of this method.
			prefsEditor.putLong(
					PreferenceReader.readDownloadPref(this, fileName),
					downloadId);
			prefsEditor.commit();

		} catch (Exception e) {
			// After a failure the status "1" saved in onStartCommand stays in place, because "2"
			// is only written on success.
			downloading = false;
			Log.e(TAG,"Exception1:"+e);
		}

	}

	private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				DownloadManager.Query query = new DownloadManager.Query();
				// With no id extra this is -1, and the query then finds no row, so moveToFirst is
				// false.
				long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				query.setFilterById(id);
				Cursor cursor = DoodsDownloadsManager.this.downloadManager.query(query);
				if (cursor.moveToFirst()) {
					int columnIndex = cursor
							.getColumnIndex(DownloadManager.COLUMN_STATUS);
					int status = cursor.getInt(columnIndex);
					int fileNameIndex = cursor
							.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);

					// Failed downloads are not handled here and keep the status "1".
					if (status == DownloadManager.STATUS_SUCCESSFUL) {
						// The local URI is a file URI, so getPath gives the file on disk and
						// getName the same fileName used in onStartCommand. For example, position
						// 3 and "report.pdf" give the key "3report.pdf", the key that was marked
						// "1" earlier. An id missing from positions would give the prefix "null".
						File downloadFile = new File(Uri.parse(cursor.getString(fileNameIndex)).getPath()); //downloaded file
						try {
							// status 2: file already exists
							PreferenceWriter.saveDownloadPref(getApplicationContext(),
									String.valueOf(positions.get(id)) + downloadFile.getName(), "2");
							FileOpener.openFile(DoodsDownloadsManager.this, downloadFile);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				cursor.close();

			} catch (Exception e) {
				Log.e(TAG,"Exception2:"+e);
			}
		}
	};

}
