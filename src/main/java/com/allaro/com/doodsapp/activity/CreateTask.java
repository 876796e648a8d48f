/*
 * Builds and submits a task from a form holding a subject, a description, a date, a time, a repeat
 * choice and an optional attachment. The attachment is either a document chosen through the system
 * picker or a voice note recorded while the action button is held. onCreate reads the intent
 * extras: a "singletask" list switches the form to edit mode and fills it from the list's first
 * element, and otherwise taskId stays empty. A click on the action button copies the form into the
 * subject, description, dateTime and repeatValue fields, then calls createTask when taskId is
 * empty and updateTask otherwise. Both send a Retrofit multipart request behind a progress dialog
 * that the callback dismisses; an edit hands the changed task back to the caller through
 * setResult.
 */
package com.allaro.com.doodsapp.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.allaro.com.doodsapp.R;
import com.allaro.com.doodsapp.model.AssignedTask;
import com.allaro.com.doodsapp.model.PostedTask;
import com.allaro.com.doodsapp.model.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.StatusResponse;
import unnamed.BaseActivity;
import unnamed.PreferenceWriter;
import unnamed.RetrofitClient;
import unnamed.ApiService;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * The activity is its own listener for playback completion and for both picker dialogs, so their
 * results arrive here and are kept in the fields below.
 */
public class CreateTask extends BaseActivity implements MediaPlayer.OnCompletionListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    /**
     * Filled from the "singletask" extra and null when that extra is absent; only element 0 is
     * read.
     */
    ArrayList<PostedTask> singleTasks;
    ArrayList<PostedTask> postedTasks;
    /**
     * Each of these lists is built in updateTask holding one task and returned to the caller under
     * "edittask".
     */
    ArrayList<AssignedTask> assignedTasks;
    String taskTitle;
    /**
     * An empty string means create mode and any other value means edit mode; the action button's
     * click handler branches on this.
     */
    String taskId;
    String taskDescription;
    String taskAttachmentName;
    String taskDate;
    String taskTime;
    /**
     * Holds the stored repeat value as text, which is parsed with Integer.parseInt and used as a
     * spinner position.
     */
    String repeatIndex;
    String taskAssignedTo;
    String taskAvatar;
    /**
     * Compared with "self" in updateTask to choose whether the result is an AssignedTask or a
     * PostedTask.
     */
    String editFrom;
    private EditText subjectInput;
    private EditText descriptionInput;
    private TextView dateText;
    private TextView timeText;
    private TextView attachNameText;
    private Button actionButton;
    private Button playButton;
    private String subject;
    private String description;
    /**
     * Made from the date text, a space and the time text. With neither set it is a single space,
     * which trim() turns into an empty string before sending.
     */
    private String dateTime;
    private ProgressDialog progressDialog;
    private ArrayList<User> users;
    /**
     * When non-null it is uploaded as the "taskfile" part. In edit mode an attachment the task
     * already had leaves this null, so updateTask falls back to taskAttachmentName.
     */
    private File attachmentFile;
    private LinearLayout attachLayout;
    private ImageView removeAttachmentView;
    private String type;
    private String repeatValue;
    private Spinner repeatSpinner;
    /**
     * While true, the attach menu item refuses to open the picker until the attachment is removed.
     */
    private boolean hasAttachment = false;
    /**
     * Non-null only between a successful startRecording and the next stopRecording, or until a
     * failed prepare or start clears it.
     */
    private MediaRecorder recorder = null;
    // index into outputFormats and fileExtensions
    private int outputFormatIndex = 2;
    /**
     * Index 2 pairs AAC_ADTS with ".aac", so the container and the file extension match;
     * outputFormats and fileExtensions must stay in the same order.
     */
    private int[] outputFormats = new int[]{
            MediaRecorder.OutputFormat.MPEG_4,
            MediaRecorder.OutputFormat.THREE_GPP,
            MediaRecorder.OutputFormat.AAC_ADTS
    };
    private String[] fileExtensions = new String[]{
            ".mp4",
            ".3gp",
            ".aac"
    };

    /**
     * Set by createRecordingPath and read by playback and by the remove handler; picking a
     * document does not change it.
     */
    private String audioFilePath = null;
    MediaPlayer mediaPlayer;
    /**
     * The action button serves both to send and to record. Its label reads send while the
     * description has text and record when it is empty, but a click submits whatever the label
     * says.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0)
                actionButton.setText(getResources().getString(R.string.send));
            else
                actionButton.setText(getResources().getString(R.string.record));
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Routes the play button and onCompletion to the start or stop path.
     */
    private void setPlayback(boolean isPlay) {
        if (isPlay)
            startPlayback();
        else
            stopPlayback();
    }

    /**
     * This listener and the one below only log what the recorder reports; recording carries on
     * regardless.
     */
    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        public void onError(MediaRecorder mr, int what, int extra) {
            Log.e("logString", "Error: " + what + ", " + extra);
        }
    };

    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        public void onInfo(MediaRecorder mr, int what, int extra) {
            Log.e("logString", "Warning: " + what + ", " + extra);
        }
    };

    /**
     * Expects the click handler to have filled subject, description, dateTime and repeatValue and
     * taskId to be non-empty. It sends the same parts as createTask plus the task id, with no
     * recipient lists.
     */
    private void updateTask() {
        Log.e("editPublishTask", "editPublishTask");
        // Stays null when no new file was attached, and the call is then made with a null file
        // part.
        MultipartBody.Part filePart = null;
        if (attachmentFile != null) {
            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), attachmentFile);
            filePart = MultipartBody.Part.createFormData("taskfile", attachmentFile.getName(), requestFile);
            Log.e("editPublishTask", "taskAttachments not null");
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Task Updating...");
        progressDialog.show();
        Log.e("editPublishTask", taskId + "," + subject + "," + description + "," + repeatValue.trim() + "," + dateTime.trim() + "," + attachmentFile);
        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        RequestBody mobileNoPart = RequestBody.create(MediaType.parse("multipart/form-data"), getUserMobile());
        RequestBody taskIdPart = RequestBody.create(MediaType.parse("multipart/form-data"), taskId);
        RequestBody subjectPart = RequestBody.create(MediaType.parse("multipart/form-data"), subject);
        RequestBody descPart = RequestBody.create(MediaType.parse("multipart/form-data"), description);
        RequestBody dateTimePart = RequestBody.create(MediaType.parse("multipart/form-data"), dateTime.trim());
        RequestBody repeatPart = RequestBody.create(MediaType.parse("multipart/form-data"), repeatValue.trim());
        Call<StatusResponse> call = apiService.editPublishTask(mobileNoPart, taskIdPart, subjectPart, descPart, dateTimePart, repeatPart, filePart);
        call.enqueue(new Callback<StatusResponse>() {
            @Override
            public void onFailure(Call<StatusResponse> call, Throwable t) {
                Toast.makeText(CreateTask.this, "Somthing went wrong, Please check your network connection!", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }

            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                String notifDateTime;

                // && binds tighter than ||, so the branch is an error when the body is missing, or
                // when success is present and equals 0. A body whose success is null is treated as
                // success.
                if (response.body() == null || response.body().getSuccess() != null && response.body().getSuccess() == 0) {
                    progressDialog.dismiss();
                    Toast.makeText(CreateTask.this, "Error! " + (response.body() == null ? response.message() : response.body().getMessage()), Toast.LENGTH_SHORT).show();
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(CreateTask.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();

                    // Gives the local edit time: the month has no leading zero, the day is padded
                    // to two digits and the hour is on the 24-hour clock.
                    SimpleDateFormat s = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
                    notifDateTime = s.format(new Date());

                    // editFrom is compared here without a null check, so edit mode needs the
                    // "editfrom" extra.
                    if (editFrom.equalsIgnoreCase("self")) {
                        PreferenceWriter.savePreference(CreateTask.this, getResources().getString(R.string.is_self_task_added), true);
                        assignedTasks = new ArrayList<>();
                        // The attachment name is the new file's name if one was attached in this
                        // screen, otherwise the name the task already had.
                        AssignedTask assignedTask = new AssignedTask(taskId, getUserMobile(), subject, description,
                                dateTime.trim(), notifDateTime, "0000-00-00 00:00:00", "1", "2", attachmentFile != null ? attachmentFile.getName() : taskAttachmentName, "",
                                getUsername(), taskAvatar, repeatValue.trim());
                        assignedTasks.add(assignedTask);
                        // The caller receives the rebuilt task rather than reloading it; the
                        // preference flag set above marks the matching list as changed.
                        Intent returnIntent = new Intent();
                        returnIntent.putParcelableArrayListExtra("edittask", assignedTasks);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    } else {
                        PreferenceWriter.savePreference(CreateTask.this, getResources().getString(R.string.is_task_added), true);
                        postedTasks = new ArrayList<>();
                        PostedTask postedTask = new PostedTask(taskId, getUserMobile(), subject, description, dateTime.trim()
                                , notifDateTime, "1", attachmentFile != null ? attachmentFile.getName() : taskAttachmentName, repeatValue.trim(), taskAssignedTo, taskAvatar);

                        postedTasks.add(postedTask);
                        Intent returnIntent = new Intent();
                        returnIntent.putParcelableArrayListExtra("edittask", postedTasks);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Same preconditions as updateTask, but it targets either the chosen users or the current
     * user, and it finishes on success without returning a result.
     */
    private void createTask() {
        MultipartBody.Part filePart = null;
        if (attachmentFile != null) {
            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), attachmentFile);
            filePart = MultipartBody.Part.createFormData("taskfile", attachmentFile.getName(), requestFile);
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("loading...");
        progressDialog.show();
        List<String> allRegistrationIds = new ArrayList<>();
        List<String> allUserMobile = new ArrayList<>();

        // type is compared here without a null check, so create mode needs the "type" extra.
        if (!type.equalsIgnoreCase("SELF")) {
            /*collect registration ids and mobiles of the selected users*/

            if (users != null) {
                for (int i = 0; i < users.size(); i++) {
                    // The two lists are parallel by index: entry i of each belongs to user i,
                    // trimmed of surrounding whitespace.
                    allRegistrationIds.add(users.get(i).getFcm().trim());
                    allUserMobile.add(users.get(i).getMobile().trim());
                }
            } else {

                // A null user list stops the send before any request is built, and the dialog
                // opened above is closed.
                Toast.makeText(this, "No Contacts selected", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
                return;
            }

            // A task for others sets both flags, while a self task below sets only the self flag.
            PreferenceWriter.savePreference(this, getResources().getString(R.string.is_task_added), true);
            PreferenceWriter.savePreference(this, getResources().getString(R.string.is_self_task_added), true);

        } else {
            // A self task is addressed to this device's stored regId and the user's own mobile.
            allRegistrationIds.add(getRegId());
            allUserMobile.add(getUserMobile());
            PreferenceWriter.savePreference(this, getResources().getString(R.string.is_self_task_added), true);

        }
        Log.e("user mobiles:", allUserMobile.toString());
        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        RequestBody mobileNoPart = RequestBody.create(MediaType.parse("multipart/form-data"), getUserMobile());
        RequestBody subjectPart = RequestBody.create(MediaType.parse("multipart/form-data"), subject);
        RequestBody descPart = RequestBody.create(MediaType.parse("multipart/form-data"), description);
        RequestBody dateTimePart = RequestBody.create(MediaType.parse("multipart/form-data"), dateTime.trim());
        RequestBody repeatPart = RequestBody.create(MediaType.parse("multipart/form-data"), repeatValue.trim());
        Call<StatusResponse> call = apiService.publishTask(mobileNoPart, subjectPart, descPart, dateTimePart, repeatPart, allRegistrationIds, allUserMobile, filePart);
        call.enqueue(new Callback<StatusResponse>() {
            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                if (response.body() == null || response.body().getSuccess() != null && response.body().getSuccess() == 0) {
                    progressDialog.dismiss();
                    Toast.makeText(CreateTask.this, "Error! " + (response.body() == null ? response.message() : response.body().getMessage()), Toast.LENGTH_SHORT).show();
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(CreateTask.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                    // Success closes the screen without a result intent, unlike updateTask.
                    finish();
                }
            }

            @Override
            public void onFailure(Call<StatusResponse> call, Throwable t) {
                Toast.makeText(CreateTask.this, "Somthing went wrong, Please check your network connection!", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Falls back to "noValue" when no name is stored, and that text is then put into a returned
     * AssignedTask.
     */
    private String getUsername() {
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
        String userName = settings.getString(getResources().getString(R.string.username), "noValue");
        return userName;
    }

    private String getUserMobile() {
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
        String userMobile = settings.getString(getResources().getString(R.string.usermobile), "noValue");
        return userMobile;
    }

    private String getRegId() {
        // Reads the same preferences file as the getters above.
        SharedPreferences preferences = this.getApplicationContext().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
        // Gives null when no "regId" has been stored, and that null then goes into the recipient
        // list.
        return preferences.getString("regId", null);
    }

    /**
     * Opens on today's date, and setMinDate blocks any earlier day.
     */
    private void showDatePicker() {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dpd = DatePickerDialog.newInstance(CreateTask.this, year, month, day);
        dpd.setMinDate(c);
        dpd.show(getFragmentManager(), "Datepickerdialog");
    }

    /**
     * Opens on the current hour, minute and second; the choice comes back through onTimeSet.
     */
    private void showTimePicker() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);
        TimePickerDialog tpd = TimePickerDialog.newInstance(CreateTask.this,
                hour,
                minute,
                seconds,
                false);
        tpd.show(getFragmentManager(), "TimePickerDialog");
    }

    /**
     * MediaRecorder requires this order: source, then output format, then encoder and output file,
     * then prepare, then start. A failure in prepare or start is printed and the recorder released
     * and cleared, so the next stopRecording does nothing.
     */
    private void startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(outputFormats[outputFormatIndex]);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);// set the audio encoder
        // createRecordingPath also stores the path in audioFilePath, which stopRecording and
        // playback rely on.
        recorder.setOutputFile(createRecordingPath());
        recorder.setOnErrorListener(errorListener);
        recorder.setOnInfoListener(infoListener);
        try {
            recorder.prepare();
            recorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
        } catch (IOException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Runs on every ACTION_UP of the action button, including after a plain tap. In that case
     * recorder is null and nothing changes.
     */
    private void stopRecording() {
        if (null != recorder) {
            recorder.stop();
            recorder.reset();
            recorder.release();
            recorder = null;
            hasAttachment = true;
            if (hasAttachment) {
                // Turns the finished recording into the attachment: the row is shown with the
                // trimmed file name and the play button appears.
                attachLayout.setVisibility(View.VISIBLE);
                attachmentFile = new File(audioFilePath);
                attachNameText.setText(trimFileName(attachmentFile.getName()));
                playButton.setVisibility(View.VISIBLE);
            } else {
                hasAttachment = false;
                attachmentFile = null;
                playButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the Doodsapp/Media/Files folder under external storage the first time it is needed.
     * It names each file audio_ plus the current milliseconds plus the extension, so a new
     * recording never overwrites an older one.
     */
    private String createRecordingPath() {
        String sdCardDirectory = Environment.getExternalStorageDirectory().getPath();
        File parentFile = new File(sdCardDirectory, "Doodsapp/Media/Files");
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        audioFilePath = parentFile.getAbsolutePath() + "/audio_" + System.currentTimeMillis() + fileExtensions[outputFormatIndex];
        return audioFilePath;
    }

    /**
     * A new player is built for every start and released by stopPlayback, including on natural
     * completion through onCompletion and on a failed prepare.
     */
    private void startPlayback() {
        // Plays only audioFilePath, the last recording, and never a picked document.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(CreateTask.this);
        playButton.setText(getResources().getString(R.string.pause));
        try {
            Log.e("audiofile", audioFilePath);
            mediaPlayer.setDataSource(audioFilePath);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            Log.e("Player", "prepare() failed");
            // Releases the player that failed to prepare and puts the label back to play.
            stopPlayback();
        }
    }

    /**
     * Expects mediaPlayer to be non-null. After this the play button's click handler builds a new
     * player on the next tap.
     */
    private void stopPlayback() {
        playButton.setText(getResources().getString(R.string.play));
        mediaPlayer.release();
        mediaPlayer = null;
    }

    /**
     * Keeps the last 23 characters so the extension stays visible. For example, a 30-character
     * name loses its first 7 characters, and names of 23 characters or fewer are returned as
     * given.
     */
    public String trimFileName(String fileName) {
        if (fileName.length() > 23) {
            fileName = fileName.substring(fileName.length() - 23);

        }
        return fileName;
    }

    /**
     * The picker's month starts at 0, hence the +1. Parts are not padded, so month index 2 and day
     * 7 give year-3-7.
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
        String date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
        dateText.setText(date);
    }

    /**
     * Unpadded 24-hour time, so 9 hours, 5 minutes and 0 seconds become 9:5:0.
     */
    @Override
    public void onTimeSet(TimePickerDialog timePickerDialog, int hourOfDay, int minute, int second) {
        String time = hourOfDay + ":" + minute + ":" + second;
        timeText.setText(time);
    }

    /**
     * Nothing is done when permissions are granted; the recording and picking paths do not check
     * for them here.
     */
    @Override
    public void onPermissionsGranted(int requestCode) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 matches the one used by the attach menu item, and cancelled picks are
        // ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            // A file URI's path is the file for the upload; a content URI's document is first
            // copied to a file of the same name.
            String fileName = data.getData().getPath();
            if (!fileName.isEmpty()) {
                attachLayout.setVisibility(View.VISIBLE);
                // hasAttachment becomes true after this, which locks the attach menu until the
                // remove icon is tapped.
                attachmentFile = new File(data.getData().getPath());
                if (ContentResolver.SCHEME_CONTENT.equals(data.getData().getScheme()))
                    attachmentFile = copyToCache(data.getData(), attachmentFile.getName());
                attachNameText.setText(trimFileName(attachmentFile.getName()));
                hasAttachment = true;
            } else {
                hasAttachment = false;
                attachmentFile = null;
            }
        }
    }

    /**
     * Copies a picked document into the cache under the given name; a failed copy leaves a file
     * that the upload then fails on.
     */
    private File copyToCache(Uri uri, String name) {
        // The copy uses the display name taken from the URI path, so two picks with the same name
        // write to the same cache file.
        File file = new File(getCacheDir(), name);
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which stops the loop because the check is
            // > 0.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            in.close();
            out.close();
        } catch (IOException e) {
            Log.e("copyToCache", e.toString());
        }
        return file;
    }

    /**
     * Keeps the default back behaviour, which finishes without a result.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Natural end of playback releases the player, so the next tap on play starts from the
     * beginning.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.e("onCompletion", "onCompletion");
        setPlayback(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_task_new);

        // Keeps the status bar visible on this screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        // The empty list is replaced right away, so singleTasks is null whenever the extra is
        // missing.
        singleTasks = new ArrayList<PostedTask>();
        singleTasks = getIntent().getParcelableArrayListExtra("singletask");
        editFrom = getIntent().getStringExtra("editfrom");

        type = getIntent().getStringExtra("type");
        // As with singleTasks, the extra replaces the empty list, so users is null without a
        // "users" extra, and createTask checks for that.
        users = new ArrayList<>();
        users = getIntent().getParcelableArrayListExtra("users");


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        subjectInput = (EditText) findViewById(R.id.tasktitle);
        descriptionInput = (EditText) findViewById(R.id.taskDesc);
        dateText = (TextView) findViewById(R.id.taskdate);
        timeText = (TextView) findViewById(R.id.tasktime);
        actionButton = (Button) findViewById(R.id.task_button);
        repeatSpinner = (Spinner) findViewById(R.id.spinner1);

        // The spinner's position is both what gets sent, through repeatValue, and what an edit
        // restores, through repeatIndex, so the array's order must not change.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.text, getResources().getStringArray(R.array.repeat_arrays));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        repeatSpinner.setAdapter(adapter);

        attachNameText = (TextView) findViewById(R.id.attachName);
        attachLayout = (LinearLayout) findViewById(R.id.attachLayout);

        // Edit mode: the form, the title and the attachment row are filled from the first task.
        if (singleTasks != null) {

            Log.e("Edit Task", singleTasks.toString());
            getSupportActionBar().setTitle("Edit Task");
            taskTitle = singleTasks.get(0).getTaskName();
            taskId = singleTasks.get(0).getTaskId();
            taskDescription = singleTasks.get(0).getTaskDescription();
            taskAttachmentName = singleTasks.get(0).getAttachment();
            repeatIndex = singleTasks.get(0).getRepeat();
            taskAssignedTo = singleTasks.get(0).getAssignedTo();
            taskAvatar = singleTasks.get(0).getAvatar();

            repeatSpinner.setSelection(Integer.parseInt(repeatIndex));

            // Stored dateTime holds a date and a time separated by whitespace, or is empty for a
            // task sent without them; then both fields stay empty.
            StringTokenizer st = new StringTokenizer(singleTasks.get(0).getDueDate());
            if (st.hasMoreTokens()) {
                taskDate = st.nextToken();
                taskTime = st.nextToken();
            }

            // An empty stored name means no attachment; otherwise the name is shown untrimmed and
            // the attach menu stays locked.
            if (!taskAttachmentName.equalsIgnoreCase("")) {
                attachLayout.setVisibility(View.VISIBLE);
                attachNameText.setText(taskAttachmentName);
                hasAttachment = true;
            } else {
                attachLayout.setVisibility(View.GONE);
                hasAttachment = false;
            }

            subjectInput.setText(taskTitle);
            descriptionInput.setText(taskDescription);
            dateText.setText(taskDate);
            timeText.setText(taskTime);
            // The label is set to send directly, because filling the description can leave it
            // showing either state.
            actionButton.setText(getResources().getString(R.string.send));

        } else {
            // The empty id sends the click handler to createTask.
            taskId = "";
            if (type.equalsIgnoreCase("SELF"))
                getSupportActionBar().setTitle("Create Self Task");
            else
                getSupportActionBar().setTitle("Create New Task");
        }

        playButton = (Button) findViewById(R.id.audioplay);

        // Both buttons use the icon font loaded from assets.
        playButton.setTypeface(font);
        actionButton.setTypeface(font);

        descriptionInput.addTextChangedListener(textWatcher);

        // Clears whatever attachment is shown and unlocks the attach menu. Only a recording at
        // audioFilePath is deleted from disk; a picked document's file is left in place.
        removeAttachmentView = (ImageView) findViewById(R.id.removeAttachment);
        removeAttachmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasAttachment = false;
                if (audioFilePath != null && !audioFilePath.equalsIgnoreCase("")) {
                    File deleteFile = new File(audioFilePath);
                    if (deleteFile.exists()) {
                        if (deleteFile.delete()) {
                            System.out.println("file Deleted :" + audioFilePath);
                        } else {
                            System.out.println("file not Deleted :" + audioFilePath);
                        }
                    }
                    audioFilePath = null;
                }

                attachLayout.setVisibility(View.GONE);
                attachNameText.setText(null);
                attachmentFile = null;
            }
        });

        // Returning true consumes the long press, so releasing the finger does not also trigger
        // the click that would send the form.
        actionButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(CreateTask.this, "Voice recording", Toast.LENGTH_LONG).show();
                Log.e("logString", "Start Recording");
                startRecording();
                return true;
            }
        });

        // Returning false lets the button keep its own click and long-press detection; this
        // listener only watches for the finger lifting to end a recording.
        actionButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        Log.e("logString", "stop Recording");
                        stopRecording();
                        break;
                    }
                }
                return false;
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Errors from an earlier attempt are cleared before checking again.
                subjectInput.setError(null);
                dateText.setError(null);
                timeText.setError(null);

                subject = subjectInput.getText().toString();
                description = descriptionInput.getText().toString();
                dateTime = dateText.getText().toString() + " " + timeText.getText().toString();
                repeatValue = String.valueOf(repeatSpinner.getSelectedItemPosition());

                View focusView = null;
                boolean cancel = false;
                // Only the subject is required. Date, time, description and attachment may be
                // empty.
                if (TextUtils.isEmpty(subject)) {
                    subjectInput.setError("Subject Required");
                    focusView = subjectInput;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // The empty taskId set in onCreate is what selects creation over an edit.
                    if (taskId.equalsIgnoreCase("")) {
                        createTask();
                    } else {
                        updateTask();
                    }
                }
            }
        });
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker();
            }
        });

        // Stops playback only if the player is currently playing. Either a missing player or one
        // that has stopped leads to a new player starting from the beginning.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        setPlayback(false);
                    } else {
                        setPlayback(true);
                    }
                } else {
                    setPlayback(true);
                }
            }
        });

        // Recolours the chosen entry's text each time a selection is made.
        repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) view).setTextColor(getResources().getColor(R.color.mdtp_ampm_text_color));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.create_new_task, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            // The picker accepts any MIME type, and its result comes back to onActivityResult
            // under request code 2.
            case R.id.menu_attach:
                if (!hasAttachment) {
                    Intent attachIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    // The MIME data type filter
                    attachIntent.setType("*/*");
                    startActivityForResult(attachIntent, 2);
                } else {
                    Toast.makeText(this, "File already added, remove first, reattach again", Toast.LENGTH_SHORT).show();
                }
                break;
            // The up arrow closes the screen the same way back does, without a result.
            case android.R.id.home:
                finish();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Frees the player and any recorder still held if the screen closes mid-playback or
     * mid-recording.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null)
            stopPlayback();
        if (recorder != null)
            recorder.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On API 23 and above the base class is asked for storage, contacts and microphone access
        // on every resume, with request code 20 and a rationale string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            super.requestAppPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO}, R.string.runtime_permissions_txt, 20);
        }
    }
}
