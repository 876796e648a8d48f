/*
 * Shows one posted task with its repeat setting, post time, time left until the due date, an
 * optional attachment and the users it is assigned to. The task comes either as a parcelled list
 * under "singletask" or, when that extra is absent, is fetched by the "taskid" extra. Both paths
 * end in showTask, which fills the views and then fetches the assigned users. Tapping the
 * attachment goes through a storage permission request into downloadAttachment, which opens the
 * local copy or starts a download service and polls its progress on a timer. Editing opens
 * CreateTask for a result and redraws the screen from the edited task.
 */
package com.allaro.com.doodsapp.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allaro.com.doodsapp.R;
import com.allaro.com.doodsapp.model.PostedTask;
import com.allaro.com.doodsapp.support.DoodsDownloadsManager;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.BaseActivity;
import unnamed.FileOpener;
import unnamed.PostedTaskResponse;
import unnamed.PreferenceReader;
import unnamed.PreferenceWriter;
import unnamed.RetrofitClient;
import unnamed.ApiService;
import unnamed.TaskUser;
import unnamed.TaskUserAdapter;
import unnamed.TaskUserResponse;

public class PostedTaskView extends BaseActivity {

    ListView taskUsersList;
    TextView taskNameView, taskDescView, postDateView, timeLeftView,repeatView;
    ProgressDialog loadingDialog;
    private TextView downloadStatusView;
    private ProgressBar pgbrAttach;
    private Timer progressTimer;
    private LinearLayout attachLayout;
    private TextView attachView;
    /**
     * Full URL of the attachment, built in showTask and handed to the download service; it stays
     * empty when the task has no attachment.
     */
    private String attachUrl="";
    /**
     * True only after the user taps the attachment; downloadAttachment opens an existing file or
     * starts a new download only when it is set.
     */
    private boolean attachRequested=false;
    String downloadPath;
    /**
     * Held in a field so the finally block of each timer tick can close that tick's cursor.
     */
    Cursor downloadCursor;
    SharedPreferences preferences;
    int totalSize;
    /**
     * The shown task sits at index 0; every reader in this class uses only that element.
     */
    ArrayList<PostedTask> tasks;
    List<PostedTask> fetchedTasks;
    List<TaskUser> fetchedUsers;
    ArrayList<TaskUser> userList;
    TaskUserAdapter userAdapter;
    /**
     * Index passed in by the caller; prefixed to the file name it forms the key of the stored
     * download state, and it is also sent to the download service.
     */
    int position;
    ProgressBar loadingBar;
    String taskTitle,taskDescription,dueDate,taskUser,taskId;
    /**
     * Splits the post date on whitespace into a day token and a time token, which showTask reads
     * in that order.
     */
    StringTokenizer dateTimeTokens;
    ExpandableTextView descriptionView;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postedtaskview);
        tasks=new ArrayList<>();
        // Replaces the empty list just made; it stays null when the extra is missing, which
        // initViews treats as the cue to fetch the task by id.
        tasks= getIntent().getParcelableArrayListExtra("singletask");

        position=getIntent().getIntExtra("position",0);
            Log.e("task from edit task:","task from edit task" );

        // Must run before the listeners below are attached, since it looks up the list and
        // attachment views they are set on.
        initViews();

        taskUsersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows whose user left feedback react; each tap toggles the row's message
                // view between hidden and showing that feedback.
                if(!userList.get(position).getFeedback().equalsIgnoreCase("")){

                    TextView feedbackText=(TextView)view.findViewById(R.id.message);

                    if(feedbackText.getVisibility()== View.GONE) {
                        feedbackText.setText(userList.get(position).getFeedback());
                        feedbackText.setVisibility(View.VISIBLE);
                    }else{
                        feedbackText.setVisibility(View.GONE);
                    }

                }
            }
        });

        //download on click//////////////////////////////
        attachLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks this as a user request, so downloadAttachment may open the file or start
                // the service.
                attachRequested=true;
                // Runtime permission requests exist only from Android 6.0 on; on older versions
                // storage access is granted at install, so the handler is called directly with the
                // same request code 20.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    PostedTaskView.super.requestAppPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},R.string.runtime_permissions_txt,20);
                }else{
                    onPermissionsGranted(20);
                }
            }
        });//////////////////////////////////////////////
    }///////////end onCreate



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Pasting Menu resource to app Bar
        getMenuInflater().inflate(R.menu.task_edit_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the progress polling so its timer thread does not keep running after the activity
        // is gone.
        if (null != progressTimer)
        progressTimer.cancel();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (null != progressTimer)
        progressTimer.cancel();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        Intent intent;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_edit:
                // Nothing to edit while the task opened by id is not shown.
                if (tasks == null || tasks.isEmpty())
                    return true;
                // The edit screen gets the same list and reports back through onActivityResult
                // under request code 123.
                intent = new Intent(PostedTaskView.this, CreateTask.class);
                intent.putParcelableArrayListExtra("singletask", tasks);
                intent.putExtra("editfrom","notself");
                startActivityForResult(intent,123);
                return true;
            default :
                // Any other item is consumed without action.
                return true;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("posted task","on resume called" );

    }



    @Override
    public void onPermissionsGranted (int request){
        // Every granted request takes this path whatever its code, opening or downloading the
        // attachment of the shown task.
        downloadAttachment(tasks.get(0).getAttachment());
    }








    /**
     * Fills every view from shownTasks.get(0), then loads the assigned users, so the list must hold at
     * least one task.
     */
    private void showTask (ArrayList < PostedTask > shownTasks){

        taskUser=shownTasks.get(0).getAssignedTo();
        taskTitle=shownTasks.get(0).getTaskName();
        taskDescription=shownTasks.get(0).getTaskDescription();
        descriptionView.setText(taskDescription);
        taskNameView.setText(shownTasks.get(0).getTaskName());
        // The post date must hold a day and a time separated by whitespace; the tokens are read
        // after the attachment section.
        dateTimeTokens=new StringTokenizer(shownTasks.get(0).getPostDate());
        dueDate=shownTasks.get(0).getDueDate();

        // Repeat codes "0" to "4" map to no repeat, daily, weekly, monthly and yearly; any other
        // value also shows no repeat.
        switch(shownTasks.get(0).getRepeat())
        {
            case "0":
                repeatView.setText("Repeat: " + "No Repeat");
                break;
            case "1":
                repeatView.setText("Repeat: " + "Daily");
                break;
            case "2":
                repeatView.setText("Repeat: " + "Weekly");
                break;
            case "3":
                repeatView.setText("Repeat: " + "Monthly");
                break;
            case "4":
                repeatView.setText("Repeat: " + "Yearly");
                break;
            default:
                repeatView.setText("Repeat: " + "No Repeat");
                break;
        }

        //show attach
        if(!shownTasks.get(0).getAttachment().equalsIgnoreCase(""))
        {
            // The stored attachment value is the file name, appended to the upload folder URL.
            attachUrl="http://files.example/dutsapp/uploads/taskfiles/" + shownTasks.get(0).getAttachment();
        attachLayout.setVisibility(View.VISIBLE);
        // Long names show only their last 20 characters, as cut by shortenFileName.
        attachView.setText(shortenFileName(shownTasks.get(0).getAttachment()));
            // Asks for storage access as soon as an attachment is shown; attachRequested is
            // cleared right after, so a result handled later only refreshes the download state,
            // without opening a file or starting a download.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { super.requestAppPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},R.string.runtime_permissions_txt,20);}
        attachRequested=false;
        }else{
            attachLayout.setVisibility(View.GONE);
            attachView.setVisibility(View.GONE);
        }

        // A post date with fewer than two tokens throws here.
        String day=dateTimeTokens.nextToken();
        String time=dateTimeTokens.nextToken();


        SimpleDateFormat sdf,sdf2,monFormat,dayFormat;
        String formattedTime,formattedDay;
        sdf =new SimpleDateFormat("HH:mm:ss");
        sdf2=new SimpleDateFormat("hh:mm a");
        monFormat=new SimpleDateFormat("yyyy-MM-dd");
        dayFormat=new SimpleDateFormat("dd MMM yyyy");
        try
        {
             // Example: the time "14:05:00" is parsed as 24-hour time and shown as "02:05 PM" in
             // an English locale; the day goes from year-month-day digits to day, short month name
             // and year. On a parse error the post date view keeps its previous text.
             Date parsedTime=sdf.parse(time);
            Date parsedDay=monFormat.parse(day);
            formattedTime=sdf2.format(parsedTime);
            formattedDay=dayFormat.format(parsedDay);
            postDateView.setText(formattedDay+" "+formattedTime);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        ///////////////////////////////////////duedate stuffs////////////////////////////////////
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-M-dd HH:mm:ss");

        //Date/time pattern of due date ticker

        Date datedue=null;
        Date todayDate=null;

        try {
            // The single "M" lets the month have one or two digits when parsing; a due date that
            // fails to parse leaves the time-left view unchanged and is only logged.
            datedue=dateFormat.parse(dueDate);
            todayDate=Calendar.getInstance().getTime();

            //Comparing today with pre expire date
            if(datedue.before(todayDate))
            {
                timeLeftView.setText("Time over");
                timeLeftView.setTextColor(getResources().getColor(R.color.appred));
            }else{

                String duration = formatDuration(todayDate, datedue);

                timeLeftView.setText(duration);
                timeLeftView.setTextColor(getResources().getColor(R.color.appgreen));

            }

        } catch (ParseException e) {
           Log.e("Duedate: ",e.toString() );
            e.printStackTrace();
        }
        /////////////////////////////end duedate stuffs//////////////////////////////////////////


        loadUsers();
    }//end method

    /**
     * Shows the progress bar and polls the DownloadManager entry for the attachment every 10 ms
     * until the stored state for position plus fileName becomes "2".
     */
    private void startDownload(final String fileName) {
        preferences= PreferenceManager.getDefaultSharedPreferences(this);
        downloadPath = PreferenceReader.readDownloadPref(this,fileName);

        final DownloadManager downloadManager = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);

        this.pgbrAttach.setVisibility(View.VISIBLE);
        // Each call replaces the timer of the call before, cancelled first; onDestroy and
        // onBackPressed cancel the one held in this field.
        if (null != progressTimer)
        progressTimer.cancel();
        progressTimer = new Timer();
        // Polls the download state and progress every 10 ms
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's background thread, so every view change below is posted
                // through runOnUiThread.
                Log.e("test", "?" +PreferenceReader.getDownloadPref(PostedTaskView.this,String.valueOf(position)+fileName) );
                // State "2" hides the status text and bar and cancels the timer; the rest of this
                // tick still runs once.
                if(PreferenceReader.getDownloadPref(PostedTaskView.this,String.valueOf(position)+fileName).equals("2")){
                    PostedTaskView.this.runOnUiThread(new Runnable() {
                        public void run() {
                            downloadStatusView.setVisibility(View.GONE);
                            pgbrAttach.setVisibility(View.GONE);
                        }
                    });
                    progressTimer.cancel();
                }
                DownloadManager.Query downloadQuery = new DownloadManager.Query();
                try {
                    // The download id is read from default shared preferences under the attachment
                    // name, falling back to 0.
                    downloadQuery.setFilterById(preferences.getLong(tasks.get(0).getAttachment(),0));
                    downloadCursor = downloadManager.query(downloadQuery);

                    downloadCursor.moveToFirst();
                    final int bytes_downloaded = downloadCursor.getInt(downloadCursor
                            .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    totalSize = downloadCursor.getInt(downloadCursor
                            .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // Widening to long before multiplying keeps large files from overflowing int:
                    // 30,000,000 bytes times 100 is past the int range. Example: 512,000 of
                    // 2,048,000 bytes gives 25. A zero total throws here and is caught with any
                    // other error in this block, so that tick sets no progress.
                    final int progressPercent = (int) ((long) bytes_downloaded * 100 / totalSize );

                    PostedTaskView.this.runOnUiThread(new Runnable() {
                        public void run() {
                            pgbrAttach.setProgress(progressPercent);
                        }
                    });

                } catch (Exception e) {
                } finally {
                    // Runs on every tick, failed ones included, so each query's cursor is
                    // released.
                    if (null != downloadCursor)
                    downloadCursor.close();
                }
            }
        }, 0, 10);
    }



    /**
     * Keeps the last 20 characters of longer names so the end of the name, with its extension,
     * stays visible; a 26-character name loses its first 6. Names of 20 or fewer characters come
     * back unchanged.
     */
    private String shortenFileName(String filename)
    {

        String newName=filename;
        if(filename.length()>20){
            //then shorten
            newName=filename.substring(filename.length()-20);
        }

        return newName;
    }

    /**
     * Looks up the views and sets up the toolbar, then shows the task already held or fetches it
     * by id; onActivityResult calls it again to redraw with an edited task.
     */
    private void initViews ()
    {

        descriptionView=(ExpandableTextView)findViewById(R.id.expand_text_view);
        attachLayout=(LinearLayout)findViewById(R.id.attachLayoutPost);
        loadingBar = (ProgressBar) findViewById(R.id.pb_loading);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Task Details");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        taskNameView=(TextView)findViewById(R.id.taskName);
        taskDescView=(TextView)findViewById(R.id.taskDesc);
        postDateView=(TextView)findViewById(R.id.postdate);
        timeLeftView=(TextView)findViewById(R.id.timeleft);
        repeatView=(TextView)findViewById(R.id.repeat);
        taskUsersList=(ListView)findViewById(R.id.taskusers);
        attachView=(TextView)findViewById(R.id.taskAttach);
        downloadStatusView=(TextView)findViewById(R.id.downloadStatus);
        pgbrAttach=(ProgressBar)findViewById(R.id.pgbrAttachTaskView);

        if(tasks!=null)
        {
            // The id must be set before showTask, which ends by loading the users for this id.
            taskId=tasks.get(0).getTaskId();
            showTask(tasks);
        }else{
            //load single task by id
            tasks=new ArrayList<>();
            Intent i =getIntent();
            if(i!=null)
            {
                taskId=i.getStringExtra("taskid");
                // With neither a task list nor an id, nothing is shown and no request is made.
                if(taskId!=null)
                {
                Log.e("task from notification:","taskid= " +taskId );
                loadTask(taskId,getUserMobile());
                }
            }
        }

    }

    /**
     * Fetches the users assigned to taskId and fills the list two seconds after a successful
     * response.
     */
    private void loadUsers(){

        String mobile = getUserMobile();

        ApiService apiService =
                RetrofitClient.getClient().create(ApiService.class);

        Call<TaskUserResponse> call = apiService.getTaskUsers(taskId);
        call.enqueue(new Callback<TaskUserResponse>() {
            @Override
            public void onResponse(Call<TaskUserResponse> call, final Response<TaskUserResponse> response) {

                // A missing body shows the HTTP status message; a success of 0 shows the server's
                // own message.
                if(response.body() == null || response.body().getSuccess() == 0) {

                    loadingBar.setVisibility(View.GONE);
                    Toast.makeText(PostedTaskView.this, response.body() == null ? response.message() : response.body().getMessage(), Toast.LENGTH_SHORT).show();
                }else{

                    userList = new ArrayList<>();
                    // Retrofit delivers callbacks on the main thread on Android, so this Handler
                    // posts back onto it.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            int success = response.body().getSuccess();
                            // Only a success of 1 with a non-null user list fills the view and
                            // hides the loading bar.
                            if(success == 1){
                                if(response.body().getTaskUsers() != null) {
                                    //get users from the db result
                                    fetchedUsers = response.body().getTaskUsers();

                                    for(int i=0;i<fetchedUsers.size();i++) {
                                            userList.add(fetchedUsers.get(i));
                                    }
                                    // The adapter wraps the same userList that the row click
                                    // listener reads feedback from.
                                    userAdapter = new TaskUserAdapter(PostedTaskView.this, userList);
                                    taskUsersList.setAdapter(userAdapter);
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }

                        }
                    }, 2000);
                }

            }
            @Override
            public void onFailure(Call<TaskUserResponse>call, Throwable t) {
                Toast.makeText(PostedTaskView.this, "Error....", Toast.LENGTH_SHORT).show();
            }

        });

    }//end method




    /**
     * Returns the mobile saved at registration, or "noValue" when none is stored.
     */
    private String getUserMobile(){

        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.app_preferences),MODE_PRIVATE);
        // getting value from shared preferences with the key ('usermobile')
        String userMobile = sharedPreferences.getString(getResources().getString(R.string.usermobile),"noValue");

        return  userMobile;
    }

    /**
     * Splits the millisecond gap into whole days, hours and minutes by successive division and
     * remainder. Example: 1 day, 3 h, 25 min and 10 s apart gives "1 day 3 h 25 m"; 2 h 5 min
     * gives "2 hr 5 min"; under an hour gives minutes only, so 40 s gives "0 min".
     */
    public String formatDuration(Date start, Date end) {
        long different = end.getTime() - start.getTime();

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long elapsedDays = different / daysInMilli;
        different %= daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different %= hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different %= minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;

        String message ="";

        if( elapsedDays > 0){
            message = elapsedDays + " day " + elapsedHours + " h " + elapsedMinutes + " m";
        }else{
            if( elapsedHours > 0){
                message = elapsedHours + " hr " + elapsedMinutes + " min";
            }else {
                message = elapsedMinutes + " min";
            }
        }

        return message;
    }//////////////////


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the request code used for the edit screen; other results and a cancelled edit
        // leave the screen as it is.
        if(requestCode == 123 && resultCode == RESULT_OK){
            // If the extra is missing, tasks becomes null and initViews falls back to fetching by
            // the intent's "taskid".
            tasks=data.getParcelableArrayListExtra("edittask");
            Log.e("posted task","in side on resultCode called" +tasks);
            initViews();
        }
    }

    /**
     * Uses the local copy in the app's folder on external storage when it exists; otherwise
     * resumes polling or, on a user request, starts the download service.
     */
    private void downloadAttachment(String fileName){
        try {
            File file = new File(Environment.getExternalStorageDirectory() + "/Doodsapp/Media/Files/"+fileName);
            if (file.exists()) {

                // Records state "2", which stops any polling timer on its next tick.
                PreferenceWriter.saveDownloadPref(getApplicationContext(),String.valueOf(position)+file.getName(),"2");
                if(attachRequested)
                FileOpener.openFile(this, file);

            } else {
                // State "1" only restarts polling, without starting the service again.
                if(PreferenceReader.getDownloadPref(PostedTaskView.this,String.valueOf(position)+fileName).equals("1"))
                {
                    this.downloadStatusView.setText(getResources().getString(R.string.downloading));
                    this.downloadStatusView.setVisibility(View.VISIBLE);
                    startDownload(fileName);
                }else{

                    downloadStatusView.setVisibility(View.GONE);

                    // Resets the state to "0" before a new download; the key uses the shown task's
                    // attachment, which equals fileName when called from onPermissionsGranted.
                    PreferenceWriter.saveDownloadPref(getApplicationContext(),String.valueOf(position)+tasks.get(0).getAttachment(),"0");

                    if(attachRequested){

                        this.downloadStatusView.setVisibility(View.VISIBLE);
                        this.downloadStatusView.setText(getResources().getString(R.string.downloading));
                        Intent i = new Intent(this, DoodsDownloadsManager.class);
                        i.putExtra("urlString", attachUrl);
                        i.putExtra("rename_position", position);
                        // The service gets the attachment URL and the position used in the state
                        // key.
                        startService(i);
                        // Polling starts 100 ms after the service is started; ticks that fail
                        // before the download id can be read are swallowed by startDownload's
                        // catch.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startDownload(fileName);
                            }
                        }, 100);
                    }
                }
            }


        } catch (final FileNotFoundException e) {
            Log.e(PostedTaskView.class.getSimpleName(), e.toString());
        } catch (final IOException e) {
            Log.e(PostedTaskView.class.getSimpleName(), e.toString());
        } catch (Exception e) {
            // Any failure here is only logged, and the status text keeps whatever was last set.
            Log.e(PostedTaskView.class.getSimpleName(), e.toString());
        }
    }
    /**
     * Fetches one posted task by id and user mobile behind a progress dialog and shows it two
     * seconds after a successful response.
     */
    private void loadTask(final String id,final String usermobile){
        loadingDialog= new ProgressDialog(this);
        loadingDialog.setMessage("loading my tasks...");
        loadingDialog.show();

        ApiService apiService =
                RetrofitClient.getClient().create(ApiService.class);

        Call<PostedTaskResponse> call = apiService.getSingleTaskPosted(id,usermobile);
        call.enqueue(new Callback<PostedTaskResponse>() {
            @Override
            public void onResponse(Call<PostedTaskResponse> call, final Response<PostedTaskResponse> response) {

                if(response.body() == null || response.body().getSuccess() == 0) {
                    loadingDialog.dismiss();
                    Toast.makeText(PostedTaskView.this, response.body() == null ? response.message() : response.body().getMessage(), Toast.LENGTH_SHORT).show();
                }else{
                    tasks = new ArrayList<>();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        public void run() {
                            int success = response.body().getSuccess();
                            if(success == 1){
                                if(response.body().getPostedTasks() != null) {
                                    //get tasks from the db result
                                    fetchedTasks = response.body().getPostedTasks();

                                    if(fetchedTasks.size()>0){
                                        // Only the first returned task is kept; an empty result
                                        // shows a toast and leaves the views empty.
                                        tasks.add(fetchedTasks.get(0));
                                        showTask(tasks);
                                    }else{
                                        //no task
                                        Toast.makeText(PostedTaskView.this, "Please check your network connection! Task no longer exist.", Toast.LENGTH_SHORT).show();
                                    }

                                    loadingDialog.dismiss();
                                }
                            }

                        }
                    }, 2000);
                }

            }
            @Override
            public void onFailure(Call<PostedTaskResponse>call, Throwable t) {
                Toast.makeText(PostedTaskView.this, "Please check your network connection!", Toast.LENGTH_SHORT).show();
                // Null again after a failed fetch, so the edit menu item does nothing.
                tasks=null;
                loadingDialog.dismiss();
            }

        });
    }


}
