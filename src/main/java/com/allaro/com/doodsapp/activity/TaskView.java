/*
 * Shows one assigned task and lets the user change its status, reply to it, open its attachment,
 * and edit or delete it. The task comes either as a parcelable list in the launching intent or is
 * fetched by id from the API, and both paths end in displayTask, which fills the views, syncs the
 * reminder alarm and may post a status update. Status changes go to the server through updateTask,
 * while deleteTask removes the task on the server and then from the local task database.
 * Attachments open from external storage or are downloaded by a service, with progress read from
 * preferences and DownloadManager by a timer that onBackPressed and onDestroy cancel.
 */
package com.allaro.com.doodsapp.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.allaro.com.doodsapp.DoodsDashboard;
import com.allaro.com.doodsapp.R;
import com.allaro.com.doodsapp.model.AssignedTask;
import com.allaro.com.doodsapp.model.PostedTask;
import com.allaro.com.doodsapp.support.AlarmReceiver;
import com.allaro.com.doodsapp.support.DoodsDownloadsManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import unnamed.AssignedTaskResponse;
import unnamed.BaseActivity;
import unnamed.FileOpener;
import unnamed.PreferenceReader;
import unnamed.PreferenceWriter;
import unnamed.RetrofitClient;
import unnamed.ApiService;
import unnamed.StatusResponse;
import unnamed.TaskDatabaseHelper;

public class TaskView extends BaseActivity implements MediaPlayer.OnCompletionListener{
	/**
	 * Static, so it is shared by every instance and reassigned on each onCreate; deleteTask relies
	 * on it being set before any menu action runs.
	 */
	private static TaskDatabaseHelper taskStore;
	TextView changeStatusView;
	LinearLayout radioLayout;
	Button submitButton;
	Button audioButton;
	EditText replyInput;
	TextView taskNameView;
	TextView taskDescView;
	TextView postDateView;
	TextView timeLeftView;
	TextView ownerView;
	TextView replyLabel;
	private RadioGroup actionGroup;
	private RadioButton completeButton;
	private RadioButton rejectButton;
	private RadioButton pendingButton;
	private TextView attachText;
	private TextView downloadStatusText;
	private TextView repeatText;
	StringTokenizer dateTokenizer;
	private LinearLayout attachLayout;
	/**
	 * Holds the shown task at index 0 and is read by the menu, permission and edit paths, so it
	 * must be non-null once bindViews returns.
	 */
	ArrayList<AssignedTask> taskList;
	/**
	 * Separate list built only by loadTask and passed to displayTask; the same task is also
	 * appended to taskList.
	 */
	ArrayList<AssignedTask> tasks;
	/**
	 * Status code sent by updateTask: "2" pending, "3" complete, "4" rejected, matching the radio
	 * buttons.
	 */
	String status;
	String assignerMobile;
	String reply;
	String taskName;
	public List<AssignedTask> responseTasks;
	String taskId;
	private static final String TAG = TaskView.class.getSimpleName();
	String dueDate;
	String repeatType;
	/**
	 * Intent extra, default 0, used as a prefix for download preference keys, so the same file
	 * name under two positions is tracked separately.
	 */
	int position;
	Cursor downloadCursor;
	String localPath;
	private ProgressBar downloadProgress;
	int totalSize;
	SharedPreferences prefs;
	ProgressDialog loadingDialog;
	ProgressDialog updateDialog;
	/**
	 * Set when the edit screen is launched; home navigation then returns to the dashboard with
	 * CLEAR_TOP instead of only finishing.
	 */
	boolean editedFlag=false;
	private String fileUrl="";
	private Timer progressTimer;
	/**
	 * True only after the user taps the attachment; openAttachment then opens or downloads, and
	 * otherwise only records or checks download state.
	 */
	private boolean attachRequested=false;
	MediaPlayer mediaPlayer;
	String audioPath;


	/**
	 * Fetches one task by id for this user and shows a blocking dialog until the reply is handled.
	 */
	private void loadTask(String taskId, String userMobile) {
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage("loading my tasks...");
		loadingDialog.show();
		Retrofit retrofit = RetrofitClient.getClient();
		ApiService api = retrofit.create(ApiService.class);
		Call<AssignedTaskResponse> call = api.getSingleTask(taskId, userMobile);
		call.enqueue(new Callback<AssignedTaskResponse>() {
			@Override
			public void onResponse(Call<AssignedTaskResponse> call, Response<AssignedTaskResponse> response) {
				// A missing body or success 0 dismisses the dialog and shows the HTTP message or
				// the server's message.
				if (response.body() == null || response.body().getSuccess() == 0) {
					loadingDialog.dismiss();
					Toast.makeText(TaskView.this, response.body() == null ? response.message() : response.body().getMessage(), Toast.LENGTH_SHORT).show();

				} else {
					tasks = new ArrayList<>();

					// Rendering waits 2000 ms on the main thread before the task is shown.
					new Handler().postDelayed(new Runnable() {
						@TargetApi(Build.VERSION_CODES.LOLLIPOP)
						@Override
						public void run() {


							if (response.body().getSuccess() == 1 && response.body().getAssignedTasks() != null) {
								responseTasks = response.body().getAssignedTasks();
								if (responseTasks.size()>0) {
									// Only the first returned task is used; adding it to taskList
									// as well lets the menu and attachment paths find it.
									tasks.add(responseTasks.get(0));
									taskList.add(responseTasks.get(0));
									loadingDialog.dismiss();
									displayTask(tasks);

								} else {
									loadingDialog.dismiss();
									Toast.makeText(TaskView.this, "Please check your network connection! Task no longer exist.", Toast.LENGTH_SHORT).show();

								}
							}
						}
					}, 2000);




				}
			}


			@Override
			public void onFailure(Call<AssignedTaskResponse> call, Throwable t) {
				Toast.makeText(TaskView.this, "Please check your network connection!", Toast.LENGTH_SHORT).show();
				// Resets taskList to empty so onPrepareOptionsMenu hides edit and delete instead
				// of reading a missing task.
				taskList = new ArrayList<>();
				loadingDialog.dismiss();
			}
		});
	}
	/**
	 * Renders the first element of the given list; the caller must pass a non-empty list.
	 */
	private void displayTask(ArrayList<AssignedTask> task){
		Log.e("displayTask","displayTask");
		// Makes the menu rebuild, so onPrepareOptionsMenu sees the now-known assigner.
		invalidateOptionsMenu();

            taskId = task.get(0).getId();
            assignerMobile = task.get(0).getAssignerMobile();
            taskName=task.get(0).getTaskName();
		 repeatType = task.get(0).getRepeat();
         String taskStatus = task.get(0).getStatus();

		Log.e("task vew status",taskStatus);
			// A non-numeric status makes parseInt throw. Statuses below 2 are treated as newly
			// seen: the status becomes "2", a reminder is scheduled and the server is told without
			// leaving the screen (updateTask(0)); other statuses cancel any reminder.
			if (Integer.parseInt(taskStatus)<2){
				Log.e("task vew status",taskStatus+" in");
				status ="2";
				pendingButton.setChecked(true);
				scheduleAlarm(task.get(0).getDueDate());
				updateTask(0);

			}else {
				cancelAlarm();
			}
            Log.e("task user status", taskStatus);
            // Only the radio selection is set here; a status below 2 ends up on pending through
            // either branch.
            switch (taskStatus) {
                case "2":
                    pendingButton.setChecked(true);
                    break;
                case "4":
                    rejectButton.setChecked(true);
                    break;
                case "3":
                    completeButton.setChecked(true);
                    break;
                default:
                    pendingButton.setChecked(true);
                    break;
            }
		switch (repeatType) {
			case "0":
				repeatText.setText("Repeat: No Repeat");
				break;
			case "1":
				repeatText.setText("Repeat: Daily");
				break;
			case "2":
				repeatText.setText("Repeat: Weekly");
				break;
			case "3":
				repeatText.setText("Repeat: Monthly");
				break;
			case "4":
				repeatText.setText("Repeat: Yearly");
				break;
			default:
				repeatText.setText("Repeat: No Repeat");
				break;
		}
            // When the current user is the assigner, the reply field is made read-only and hidden,
            // and the owner shows as a self task.
            if (assignerMobile.equalsIgnoreCase(getUserMobile())){
				replyInput.getKeyListener();
				replyInput.setKeyListener(null);
				replyLabel.setVisibility(View.GONE);
				replyInput.setVisibility(View.GONE);
                ownerView.setText("Self Task");
            }
            else {
				replyLabel.setVisibility(View.VISIBLE);
				replyInput.setVisibility(View.VISIBLE);
                ownerView.setText(task.get(0).getOwnerName());
            }
		taskNameView.setText(task.get(0).getTaskName());
		taskDescView.setText(task.get(0).getTaskDescription());
		replyInput.setText(task.get(0).getFeedback());
		// The post date must hold at least two whitespace-separated tokens, date then time, or
		// nextToken below throws.
		dateTokenizer = new StringTokenizer(task.get(0).getPostDate());
		dueDate = task.get(0).getDueDate();
		if (task.get(0).getAttachment().equalsIgnoreCase("") || task.get(0).getAttachment() == "") {
			attachText.setVisibility(View.GONE);
		} else {

			// Full download address from a fixed base plus the stored attachment name;
			// openAttachment hands it to the download service.
			fileUrl = "http://files.example/uploads/taskfiles/" + task.get(0).getAttachment();
			attachLayout.setVisibility(View.VISIBLE);
			attachText.setText(shortenFileName(task.get(0).getAttachment()));
			// Substring checks, so an extension anywhere in the address shows the play button.
			if(fileUrl.contains(".wav")||fileUrl.contains(".mp3")||fileUrl.contains(".aac")){
				audioButton.setVisibility(View.VISIBLE);
			}
			// The permission result comes back through onPermissionsGranted. Because
			// attachRequested is false at that point, openAttachment only records or checks
			// download state and opens nothing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				super.requestAppPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						R.string.runtime_permissions_txt, 20);
			}
			attachRequested = false;
		}


		// For example a time token "14:05:00" becomes "02:05 PM", and the date token is rewritten
		// from year-month-day into day, short month name and year.
		String dateText = dateTokenizer.nextToken();
		String timeText = dateTokenizer.nextToken();
		//set date and time format
		SimpleDateFormat storedTimeFormat = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
		SimpleDateFormat storedDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

		Date time = null;
		Date date = null;
		try {
			//specify date and time format
			time = storedTimeFormat.parse(timeText);
			date = storedDateFormat.parse(dateText);
			String completeTime = timeFormat.format(time);
			String completeDate = dateFormat.format(date);
			//set parsed values
			postDateView.setText(completeDate + " " + completeTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		//set remaining days
		SimpleDateFormat dueDateFormat = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
		Date due;
		try {
			due = dueDateFormat.parse(dueDate);
			Date now = Calendar.getInstance().getTime();
			if (due.before(now)) {
				timeLeftView.setText("Time over");
				timeLeftView.setTextColor(getResources().getColor(R.color.appred));
			} else {
				String timeLeft = formatTimeLeft(now, due);
				timeLeftView.setText(timeLeft);
				timeLeftView.setTextColor(getResources().getColor(R.color.appgreen));
			}
		} catch (ParseException e) {
			Log.e("Duedate: ", e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Sets a repeating RTC_WAKEUP broadcast to AlarmReceiver ten minutes before the due time, with
	 * seconds dropped; nothing is scheduled if that moment has already passed.
	 */
	private void scheduleAlarm(String dueDate) {
		long interval = 0;
		Log.e("Taskview Alarm","Alarm set ");

		GregorianCalendar now = new GregorianCalendar();
		Calendar alarmTime= new GregorianCalendar();
		Calendar due= new GregorianCalendar();

		SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			due.setTime(simple.parse(dueDate));

			alarmTime.set(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH), due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE), 0);
			alarmTime.add(Calendar.MINUTE, -10);
			if (alarmTime.compareTo(now) > 0) {
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				Intent i = new Intent(this, AlarmReceiver.class);
				i.putExtra("taskid", taskId);
				// The parsed task id is the request code, so a later call for the same task
				// replaces the pending intent, and cancelAlarm matches it through the same
				// receiver and code.
				PendingIntent pi = PendingIntent.getBroadcast(this, Integer.parseInt(taskId), i, PendingIntent.FLAG_UPDATE_CURRENT);


				// The repeat code picks the interval in milliseconds; "0" and unknown codes leave
				// it at 0.
				switch (repeatType) {
					case "0":
						break;
					case "1":
						interval = 48*60*60*1000;
						break;
					case "2":
						interval = 14*24*60*60*1000;
						break;
					case "3":
						// The 2L literal keeps these products in long arithmetic; the yearly case
						// is 63,072,000,000, beyond the int range.
						interval = 2L*30*24*60*60*1000;
						break;
					case "4":
						interval = 2L*365*24*60*60*1000;
						break;
				}


				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), interval, pi);

				Log.e("Taskview Alarm","Alarm set for intervel "+interval);
			}

		} catch (ParseException e) {
			Log.e("Duedate: ", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Binds the views, then chooses the data source: a parcelable list under "singletask" is shown
	 * at once, otherwise a "taskid" extra triggers loadTask, and with neither the screen stays
	 * empty.
	 */
	private void bindViews(){
		Typeface font = Typeface.createFromAsset(getAssets(),"fontawesome-webfont.ttf");
		changeStatusView = (TextView)findViewById(R.id.changestatus);
		radioLayout = (LinearLayout)findViewById(R.id.readiogroup);
		submitButton = (Button)findViewById(R.id.task_button);
		audioButton = (Button)findViewById(R.id.audioplay);
		audioButton.setTypeface(font);

		taskNameView = (TextView)findViewById(R.id.taskName);
		ownerView = (TextView)findViewById(R.id.ower);
		taskDescView = (TextView)findViewById(R.id.taskDesc);
		postDateView = (TextView)findViewById(R.id.postdate);
		timeLeftView = (TextView)findViewById(R.id.timeleft);

		completeButton =(RadioButton)findViewById(R.id.complete);
		rejectButton =(RadioButton)findViewById(R.id.reject);
		pendingButton =(RadioButton)findViewById(R.id.pending);
		actionGroup =(RadioGroup)findViewById(R.id.action);

		attachText= (TextView)findViewById(R.id.taskAttach);
		attachLayout = (LinearLayout)findViewById(R.id.attachLayout);
		replyLabel=(TextView)findViewById(R.id.Reply);
		replyInput= (EditText)findViewById(R.id.taskreply);

		taskList = new ArrayList<>();
		downloadStatusText = (TextView)findViewById(R.id.downloadStatus);
		downloadProgress = (ProgressBar)findViewById(R.id.pgbrTask);
		repeatText = (TextView)findViewById(R.id.repeat);

		// Overwrites the list created just above and may be null, which the check below handles.
		taskList = getIntent().getParcelableArrayListExtra("singletask");
		position = getIntent().getIntExtra("position",0);
		Log.e("task notification:","user= "+getUserMobile());

		if (taskList != null) {
            taskId = taskList.get(0).getId();
			displayTask(taskList);
		} else {
			taskList = new ArrayList<>();
			Intent intent = getIntent();
			if (intent != null) {
				taskId = intent.getStringExtra("taskid");
				if(taskId != null) {
					Log.e("task notification:","taskid= "+taskId);
					loadTask(taskId, getUserMobile());
				}
			}
		}



		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no radio checked the id matches no branch and status keeps its previous
				// value.
				int id = actionGroup.getCheckedRadioButtonId();
				if (id == pendingButton.getId()) {
					status = "2";
				} else if (id == completeButton.getId()) {
					status = "3";
				} else if (id == rejectButton.getId()) {
					status = "4";
				}

				reply = replyInput.getText().toString();
				// Passing 1 returns to the dashboard once the server accepts the update.
				updateTask(1);
			}
		});
	}

	/**
	 * Builds a pending intent equal to the one scheduleAlarm used, same receiver and request code,
	 * so the alarm manager can match and cancel it.
	 */
	private void cancelAlarm(){
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent myIntent = new Intent(TaskView.this, AlarmReceiver.class);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(TaskView.this, Integer.parseInt(taskId), myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.cancel(pendingIntent);
	}

	private void toggleAudio(boolean start) {
		if (start) startAudio();
		else stopAudio();
	}
	/**
	 * Posts the current status, reply, task and user fields; nextscreen 1 moves to the dashboard
	 * and finishes on success, and any other value stays on this screen.
	 */
	private void updateTask(final int nextscreen) {
		updateDialog = new ProgressDialog(this);
		updateDialog.setMessage("Task Updating...");
		updateDialog.show();
		Retrofit retrofit = RetrofitClient.getClient();
		ApiService api = retrofit.create(ApiService.class);
		Call<StatusResponse> call = api.replyTask(getUserMobile(),taskId,status,assignerMobile,getUserName(),taskName,reply);
		call.enqueue(new Callback<StatusResponse>() {
			@Override
			public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
				if (response.body() == null || response.body().getSuccess()==0) {
					updateDialog.dismiss();
					Toast.makeText(TaskView.this, "Error! "+(response.body() == null ? response.message() : response.body().getMessage()), Toast.LENGTH_SHORT).show();

				} else {
					updateDialog.dismiss();
					Toast.makeText(TaskView.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
					if (nextscreen==1){
						Intent intent = new Intent(TaskView.this, DoodsDashboard.class);
						startActivity(intent);
						finish();
					}

				}
			}


			@Override
			public void onFailure(Call<StatusResponse> call, Throwable t) {
				Toast.makeText(TaskView.this, "Somthing went wrong, Please check your network connection!", Toast.LENGTH_SHORT).show();
				updateDialog.dismiss();
			}
		});
	}
	/**
	 * A new player is created for each start, and prepare() runs synchronously on the calling
	 * thread. On failure, a log line is written and the player released, so the button reads play.
	 */
	private void startAudio() {
		audioButton.setText(getResources().getString(R.string.pause));
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		try {
			Log.e("audiofile",audioPath);
			mediaPlayer.setDataSource(audioPath);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			Log.e("Player", "prepare() failed");
			stopAudio();
		}
	}
	/**
	 * Expects a non-null player; every caller reaches it only after a player exists.
	 */
	private void stopAudio() {
		audioButton.setText(getResources().getString(R.string.play));
		mediaPlayer.release();
		mediaPlayer = null;
	}
	/**
	 * Reads from the app's private preferences and returns "noValue" when nothing is stored, so
	 * comparisons with the assigner's number then fail.
	 */
	private String getUserMobile(){
		SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.app_preferences), MODE_PRIVATE);
		return preferences.getString(getResources().getString(R.string.usermobile),"noValue");
	}
	private String getUserName(){
		SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.app_preferences), MODE_PRIVATE);
		return preferences.getString(getResources().getString(R.string.username),"noValue");
	}
	private String getUserImage(){
		SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.app_preferences), MODE_PRIVATE);
		return preferences.getString(getResources().getString(R.string.user_img),"noValue");
	}
	/**
	 * Keeps the last 20 characters so the extension stays visible; a 25-character name loses its
	 * first 5.
	 */
	public String shortenFileName(String filename) {
		if (filename.length() > 20) return filename.substring(filename.length() - 20);
		return filename;
	}
	/**
	 * Resolves the attachment under a fixed folder of external storage. Download state lives in
	 * preferences under the position prefixed to the file name, for example position 3 and "a.pdf"
	 * give "3a.pdf", with "0" idle, "1" downloading and "2" present.
	 */
	private void openAttachment(String filename) {

		try {


			File f = new File(Environment.getExternalStorageDirectory()
					+ "/Doodsapp/Media/Files/" + filename);

			if (f.exists()) { // check if file already exists
				// Marks the file as present, the value trackDownload's timer waits for before
				// hiding progress.
				PreferenceWriter.saveDownloadPref(getApplicationContext(),String.valueOf(position)+f.getName(),"2");
				if(attachRequested) {
					if (f.toString().contains(".wav") || f.toString().contains(".mp3") || f.toString().contains(".aac")) {
						audioPath = f.toString();
						audioButton.setVisibility(View.VISIBLE);
						// The click toggles playback: a playing player is stopped, otherwise a new
						// one is started.
						audioButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (mediaPlayer != null) {
									if(mediaPlayer.isPlaying()) {
										toggleAudio(false);
									}else {
										toggleAudio(true);
									}
								} else {
									toggleAudio(true);
								}
							}
						});
					} else {
						FileOpener.openFile(this, f);
					}

				}
			} else {
				String status= PreferenceReader.getDownloadPref(this,String.valueOf(position)+filename);
				// A download already in progress is only tracked again, not restarted.
				if(status.equals("1")){
					downloadStatusText.setText(getResources().getString(R.string.downloading));
					downloadStatusText.setVisibility(View.VISIBLE);
					trackDownload(filename);

				}else {
					downloadStatusText.setVisibility(View.GONE);
					// Uses the first task's attachment name as the key; callers pass that same
					// name, so it matches the key read above.
					PreferenceWriter.saveDownloadPref(getApplicationContext(), String.valueOf(position) + taskList.get(0).getAttachment(), "0");
					if (attachRequested) {
						downloadStatusText.setVisibility(View.VISIBLE);
						downloadStatusText.setText(getResources().getString(R.string.downloading));
						Intent intent = new Intent(this, DoodsDownloadsManager.class);
						intent.putExtra("urlString", fileUrl);
						intent.putExtra("rename_position", position);
						startService(intent);
						trackDownload(filename);
					}
				}
			}

		} catch (FileNotFoundException e) {
			Log.e(PostedTaskView.class.getSimpleName(), e.toString());
		} catch (IOException e) {
			Log.e(PostedTaskView.class.getSimpleName(), e.toString());
		} catch (Exception e) {
			Log.e(PostedTaskView.class.getSimpleName(), e.toString());
		}

	}
	/**
	 * Polls every 10 ms on a timer thread. Each tick checks whether the download is marked done,
	 * then reads bytes so far and total size from DownloadManager, using the id stored in default
	 * preferences under the attachment name (0 if absent), and updates the bar on the UI thread.
	 */
	private void trackDownload(final String fileName){
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		localPath=PreferenceReader.readDownloadPref(this,fileName);
		final  DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		downloadProgress.setVisibility(View.VISIBLE);
		// Cancels any earlier poller so only one timer updates the shared cursor and progress bar.
		if (progressTimer!=null){
			progressTimer.cancel();
		}
		progressTimer = new Timer();
		progressTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				{
					String status= PreferenceReader.getDownloadPref(TaskView.this,String.valueOf(position)+fileName);
					if (status.equals("2")){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								downloadStatusText.setVisibility(View.GONE);
								downloadProgress.setVisibility(View.GONE);
							}
						});

						// Cancelling stops later ticks, but this tick still runs the query below
						// once.
						progressTimer.cancel();
					}
						try {
							DownloadManager.Query query = new DownloadManager.Query();
							query.setFilterById(prefs.getLong(taskList.get(0).getAttachment(),0));
							downloadCursor = downloadManager.query(query);
							downloadCursor.moveToFirst();
							int downloaded = downloadCursor.getInt(downloadCursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
							totalSize = downloadCursor.getInt(downloadCursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
							// For example 512 of 2048 bytes gives 25; a total of 0 makes the
							// division throw, and the catch skips that tick.
							final int progress = (int) (downloaded * 100L / totalSize);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									downloadProgress.setProgress(progress);
								}
							});

						} catch (Exception e) {
							// progress polling is best-effort; failures are ignored
						} finally {
							if (downloadCursor!=null){
								downloadCursor.close();
							}
						}

					}


			}
		},0,10);
	}


	/**
	 * Wraps the single id in an array for the bulk delete call; only after the server confirms is
	 * it removed from the local database and the dashboard brought back with CLEAR_TOP.
	 */
	private void deleteTask(String taskId){
		updateDialog = new ProgressDialog(this);
		updateDialog.setMessage("Removing tasks...");
		updateDialog.show();
		List idList = new ArrayList<>();
		idList.add(taskId);
		final String[] list = (String[]) idList.toArray(new String[]{});
		Retrofit retrofit = RetrofitClient.getClient();
		ApiService api = retrofit.create(ApiService.class);
		Call<StatusResponse> call = api.deleteTasks(list);
		call.enqueue(new Callback<StatusResponse>() {
			@Override
			public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
				if (response.body() == null || response.body().getSuccess()==0) {
					updateDialog.dismiss();
					Toast.makeText(TaskView.this, response.body() == null ? response.message() : response.body().getMessage(), Toast.LENGTH_SHORT).show();

				} else {
					updateDialog.dismiss();
					taskStore.deleteAssignedTasks(list);
					Intent intent = new Intent(TaskView.this, DoodsDashboard.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();

				}
			}


			@Override
			public void onFailure(Call<StatusResponse> call, Throwable t) {
				Toast.makeText(TaskView.this, "Somthing went wrong, Please check your network connection!", Toast.LENGTH_SHORT).show();
				updateDialog.dismiss();
			}
		});
	}
	/**
	 * Splits the difference into whole days, hours and minutes by repeated division and remainder;
	 * 90,061,000 ms gives "1 day 1 hr 1 min", and less than a minute gives "0 min".
	 */
	public String formatTimeLeft(Date start, Date end) {
		long diff = end.getTime() - start.getTime();
		long SECOND = 1000;
		long MINUTE = 60 * SECOND;
		long HOUR = 60 * MINUTE;
		long DAY = 24 * HOUR;
		long days = diff / DAY;
		diff = diff % DAY;
		long hours = diff / HOUR;
		diff = diff % HOUR;
		long minutes = diff / MINUTE;
		diff = diff % MINUTE;
		long second = diff / SECOND;
		String result = "";
		if (days > 0) {
			result = days + " day " + hours + " hr " + minutes + " min";
		} else {
			if (hours > 0) {
				result = hours + " hr " + minutes + " min";
			} else {
				result = minutes + " min";
			}

		}


		return result;
	}
	/**
	 * A tap sets attachRequested before the permission request, so the result path opens or
	 * downloads; before Android M it calls the granted handler directly with request code 20.
	 */
	private void setupAttachListener() {
		attachLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attachRequested=true;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					TaskView.super.requestAppPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							R.string.runtime_permissions_txt, 20);
				} else {
					onPermissionsGranted(20);
				}
			}
		});

	}

	@Override
	public void onPermissionsGranted(int requestCode) {
		Log.e("task list: ",taskList.toString());
		if (!taskList.get(0).getAttachment().equalsIgnoreCase(null) && taskList.get(0).getAttachment() != "") {
			openAttachment(taskList.get(0).getAttachment());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 123 is the request code used when launching the edit screen; the edited task list
		// arrives under "edittask" and is rendered again, which can reschedule the alarm and
		// resend the status.
		if (requestCode == 123 && resultCode == RESULT_OK) {

			taskList = data.getParcelableArrayListExtra("edittask");

			displayTask(taskList);

		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Stops download polling so the timer does not keep touching this activity's views.
		if (progressTimer!=null){
			progressTimer.cancel();
		}

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Releases the player at the end of playback and resets the button to play.
		toggleAudio(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before bindViews, which looks up every view and may render a task
		// at once.
		setContentView(R.layout.activity_taskview);
		taskStore = new TaskDatabaseHelper(this);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		getSupportActionBar().setTitle("Task Details");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		bindViews();
		// Runs after bindViews because it needs attachLayout bound.
		setupAttachListener();
	}





	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only inflates; which items are visible is decided each time in onPrepareOptionsMenu.
		Log.e("onCreateOptionsMenu","onCreateOptionsMenu");

			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.self_task_view_menu, menu);

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Same timer cleanup as back navigation. The update dialog is dismissed here so it does
		// not outlive the window, and a playing attachment is stopped.
		if (progressTimer!=null){
			progressTimer.cancel();
		}
		if (mediaPlayer!=null){
			stopAudio();
		}
		if (updateDialog!=null){
			updateDialog.dismiss();
			updateDialog=null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// After an edit, the dashboard is reopened with CLEAR_TOP; otherwise this screen
				// just closes.
				if (editedFlag) {
					Intent intent = new Intent(this, DoodsDashboard.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}else {
					finish();
				}
				break;
			case R.id.action_edit:
				Intent in;
			       // Copies the shown assigned task into a PostedTask with owner "Self Task" and
			       // the stored user image, the form the edit screen reads under "singletask".
			       ArrayList<PostedTask> tasks = new ArrayList();
					tasks.add(
							new PostedTask(this.taskList.get(0).getId(),
									this.taskList.get(0).getAssignerMobile(),
									this.taskList.get(0).getTaskName(),
									this.taskList.get(0).getTaskDescription(),
									this.taskList.get(0).getDueDate(),
									this.taskList.get(0).getPostDate(),
									this.taskList.get(0).getStatus(),
									this.taskList.get(0).getAttachment(),
									this.taskList.get(0).getRepeat(),
									"Self Task",
									getUserImage())
					);
				editedFlag=true;
				in = new Intent(this, CreateTask.class);
				in.putParcelableArrayListExtra("singletask", tasks);
				in.putExtra("editfrom","self");
				startActivityForResult(in, 123);
				break;
			case R.id.action_delete:
				deleteTask(taskId);
				break;

		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.e("onPrepareOptionsMenu","onPrepareOptionsMenu");

		// Edit and delete are shown only to the assigner, and hidden while no task is shown.
		if (taskList.size()> 0) {
			Log.e("task from alarm", taskList.toString());
			if (taskList.get(0).getAssignerMobile().equalsIgnoreCase(getUserMobile())) {
				menu.findItem(R.id.action_edit).setVisible(true);
				menu.findItem(R.id.action_delete).setVisible(true);
			} else {
				menu.findItem(R.id.action_edit).setVisible(false);
				menu.findItem(R.id.action_delete).setVisible(false);
			}
		} else {
			menu.findItem(R.id.action_edit).setVisible(false);
			menu.findItem(R.id.action_delete).setVisible(false);
		}

        return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

}
