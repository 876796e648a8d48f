/*
 * Shows the tasks the logged-in user has posted to others. The list fills first from the local
 * task store, then is refreshed from the server's `getTasksfromme` call. Most state is static:
 * `onCreate` sets `activity` and `taskStore`, `onActivityCreated` binds `listView`, `progressBar`
 * and `swipeRefreshLayout`, and only after both can the static `fetchTasks` run. `taskList` backs
 * the adapter and the click and delete handlers, so list positions index into it. A long press
 * starts a modal multi-select whose delete action confirms, calls `deleteTasks` on the server,
 * then prunes the local store and the adapter.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.allaro.com.doodsapp.DoodsDashboard;
import com.allaro.com.doodsapp.R;
import com.allaro.com.doodsapp.activity.PostedTaskView;
import com.allaro.com.doodsapp.model.PostedTask;

import java.util.ArrayList;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class TaskFromMeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener  {

    View rootView;
    /**
     * Static so the `deleteTasks` callbacks can dismiss the dialog that `deleteSelectedTasks`
     * opened.
     */
    public static ProgressDialog progressDialog;
    static SwipeRefreshLayout swipeRefreshLayout;
    FloatingActionButton fab;
    public static Activity activity;
    SearchView searchView;
    Toolbar toolbar;
    public static ListView listView;
    /**
     * Snapshot of the adapter's selection, taken when delete is tapped. The success callback
     * reuses it to remove the same rows from the adapter.
     */
    SparseBooleanArray selectedPositions;
    static ProgressBar progressBar;

    private static TaskDatabaseHelper taskStore;

    /**
     * Raw server list, including self tasks. `taskList` holds only the rows actually shown.
     */
    public static List<PostedTask> postedTasks;
    public static ArrayList<PostedTask> taskList;

    public static PostedTaskAdapter adapter;
    /**
     * While true, item taps do not open the task view. A long press sets it and
     * `onDestroyActionMode` clears it.
     */
    boolean multiSelectMode = false;
    private int selectedCount = 0;
    public TaskFromMeFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_taskfromme, container, false);
        final TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
        AppBarLayout appBarLayout = (AppBarLayout)getActivity().findViewById(R.id.appBarLayout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Moves the button up by the app bar height minus the tab height, and back down as
                // the bar collapses. Example: a 200 px bar and 48 px tabs give an offset of 152.
                // When fully expanded, `verticalOffset` is 0, so the translation is -152. When
                // collapsed by 152, the translation is 0.
                int offset = appBarLayout.getMeasuredHeight()-tabLayout.getMeasuredHeight();
                fab.setTranslationY(-offset-verticalOffset);
            }
        });
        return rootView;
    }



    @Override
    public void onRefresh() {
        fetchTasks();
    }

    /**
     * Requires `onCreate` and `onActivityCreated` to have run, since every static field it touches
     * is set there. The reply is handled on the main thread, where Retrofit's Android callbacks
     * arrive.
     */
    public static void fetchTasks(){
        // The centre spinner appears only when there is no pull-to-refresh indicator and nothing
        // cached to show.
        if(!swipeRefreshLayout.isRefreshing() && taskStore.getPostedTasks().size()==0){
            progressBar.setVisibility(View.VISIBLE);
        }

         // Null when no mobile is stored; Retrofit then leaves the field out of the request.
         String userMobile = getUserMobile();
        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        Call<PostedTaskResponse> call = apiService.getTasksFromMe(userMobile);
        call.enqueue(new Callback<PostedTaskResponse>() {
            @Override
            public void onResponse(Call<PostedTaskResponse> call, final Response<PostedTaskResponse> response) {
                            if(response.body()==null){
                                // an HTTP error status brings no body: handled as a failed call
                                onFailure(call, new HttpException(response));
                            }else if(response.body().getSuccess()==0){
                                // On code 0 the list is emptied and the adapter dropped, so search
                                // has nothing to filter until the next successful fetch.
                                swipeRefreshLayout.setRefreshing(false);
                                progressBar.setVisibility(View.GONE);
                                adapter=null;
                                listView.setAdapter(null);
                                Toast.makeText(activity, response.body().getMessage(), Toast.LENGTH_SHORT).show();

                            }else if(response.body().getSuccess()== 3){
                                // user is logged out
                                progressBar.setVisibility(View.VISIBLE);
                                swipeRefreshLayout.setRefreshing(false);
                                // The session keys are removed, but the spinner set just above
                                // stays visible and no reload starts here.
                                PreferenceWriter.clearUserSession(activity);
                            }else{
                                // Every other code waits two seconds on a `Handler` tied to this
                                // thread, then hides both indicators. Only code 1 with a non-null
                                // list rebuilds the view; any other code just hides the
                                // indicators.
                                Handler h = new Handler();
                                h.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                if(response.body().getSuccess()==1){
                                    if(response.body().getPostedTasks()!=null) {
                                        postedTasks = response.body().getPostedTasks();
                                        taskList = new ArrayList<>();
                                        for (int i = 0; i < postedTasks.size(); i++) {
                                          // Tasks whose `assignedTo` equals `Self Task`, ignoring
                                          // case, are neither shown nor stored. Example: three
                                          // tasks, one of them a self task, give two rows.
                                          if(!postedTasks.get(i).getAssignedTo().equalsIgnoreCase("Self Task")){
                                              taskList.add(postedTasks.get(i));
                                              // Only task ids not yet in the store are inserted.
                                              // Tasks already stored keep their old copy after a
                                              // refresh.
                                              if (!taskStore.isPostedTaskExists(postedTasks.get(i).getTaskId())) {
                                                  taskStore.insertPostedTask(postedTasks.get(i));
                                              }
                                          }
                                        }
                                        Log.e("doodstaskfromme", taskList.toString());
                                        // Swapping in a new static adapter also changes what the
                                        // search listener and the selection handlers work on.
                                        adapter = new PostedTaskAdapter(activity, taskList);
                                        listView.setAdapter(adapter);
                                    }
                                }
                                progressBar.setVisibility(View.GONE);
                                swipeRefreshLayout.setRefreshing(false);
                                    }
                                },2000);
                            }
            }

            @Override
            public void onFailure(Call<PostedTaskResponse> call, Throwable t) {
                // Also reached when the reply had no body, so HTTP error statuses show this same
                // network message.
                Toast.makeText(activity, "Please check your network connection!", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }


    /**
     * Reads the logged-in user's mobile number from the app preferences.
     *
     * */
    public static String getUserMobile(){
        // Returns null when no mobile has been saved under the `usermobile` key.
        SharedPreferences sharedPref = activity.getSharedPreferences(
                activity.getString(R.string.app_preferences), Context.MODE_PRIVATE);
        return sharedPref.getString(activity.getString(R.string.usermobile),null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        toolbar=(Toolbar)rootView. findViewById(R.id.toolbar);
        listView = (ListView)rootView.findViewById(R.id.listviewpostedtasks);
        progressBar = (ProgressBar)rootView.findViewById(R.id.pb_loading);
        swipeRefreshLayout=(SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            listView.setNestedScrollingEnabled(true);
        }
        fab = (FloatingActionButton)rootView.findViewById(R.id.fab);
        taskList = new ArrayList<>();
        // With an empty store, the first load waits on the server. Otherwise cached tasks are
        // shown at once and `fetchTasks` refreshes them behind the list.
        if(taskStore.getPostedTasks().size()==0){
            progressBar.setVisibility(View.VISIBLE);
             fetchTasks();
        }else{
            taskList = taskStore.getPostedTasks();
            Log.e("doodstaskfromme", taskList.toString());
                    adapter = new PostedTaskAdapter(activity, taskList);
                    listView.setAdapter(adapter);
                    progressBar.setVisibility(View.GONE);
            fetchTasks();
        }


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(!multiSelectMode){
                List<PostedTask> posttask = new ArrayList<>();
                // `position` indexes `taskList`, so the list must still match the adapter's rows
                // when this runs.
                posttask.add(taskList.get(position));
                Intent i=new Intent(getActivity(),PostedTaskView.class);
                // Passes a one-element list plus the position to the task view.
                i.putParcelableArrayListExtra("singletask", (ArrayList<? extends Parcelable>)posttask);
                i.putExtra("position",position);
                startActivity(i);
                }
            }
        });

        //fab Onclick
        fab.setOnClickListener(new View.OnClickListener() {
            // Casts the host activity to `DoodsDashboard` and passes it 2. Any other host throws
            // `ClassCastException`.
            @Override
            public void onClick(View v) {
                ((DoodsDashboard)getActivity()).onNavigationItemClick(2);
            }
        });


        //Multiselection
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the press. Checking the item in this mode starts the
                // contextual action mode.
                multiSelectMode=true;
                listView.setItemChecked(position,true);
                return true;
            }
        });
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Keeps the adapter's own selection in step with the list's checked state.
                // `selectedCount` tracks how many rows are checked.
                if (checked) {
                    selectedCount++;
                    adapter.setItemSelected(position,checked);

                } else {
                    selectedCount--;
                     adapter.toggleSelection(position);
                }

                // The add button is hidden while at least one row is checked, and the title reads,
                // for example, `2 selected`.
                if (selectedCount != 0) {
                    fab.setVisibility(View.INVISIBLE);
                } else {
                    fab.setVisibility(View.VISIBLE);
                }
                mode.setTitle(selectedCount + " selected");
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                ((DoodsDashboard)getActivity()).getSupportActionBar().hide();
                // Each new action mode starts counting from zero, after the support action bar has
                // been hidden.
                selectedCount = 0;
                getActivity().getMenuInflater().inflate(R.menu.contextual_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false means the inflated menu is never updated after creation.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.item_delete:
                        selectedCount = 0;
                        // The selection is read before `mode.finish()` triggers
                        // `onDestroyActionMode` and `clearSelection`.
                        selectedPositions=adapter.getSelectedItems();
                        Log.e("selected ids", selectedPositions.toString());
                        // With nothing selected, no dialog appears and the mode simply closes.
                        if(selectedPositions.size()>0){
                            new SweetAlertDialog(getActivity(),SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Are you sure?")
                            .setContentText("Won't be able to recover this task!")
                            .setConfirmText("Yes,delete it!")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                    deleteSelectedTasks(selectedPositions);
                                }
                            })
                            .show();

                        }
                        // Runs right after the dialog is shown, without waiting for an answer. The
                        // action mode is therefore already gone when the user confirms.
                        mode.finish();
                        break;
                    default:
                        break;
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                ((DoodsDashboard)getActivity()).getSupportActionBar().show();
                adapter.clearSelection();
                multiSelectMode = false;
                fab.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Sends the ids of the chosen rows to the server. The local store and adapter are changed only
     * after the server reports success, and a failure just dismisses the dialog with a message.
     */
    private void deleteSelectedTasks(SparseBooleanArray selectedPositions) {
        final String[] taskids;
        this.selectedPositions=selectedPositions;
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Removing tasks...");
        progressDialog.show();
        List<String> taskidlist = new ArrayList<>();
        for (int i = 0; i < this.selectedPositions.size(); i++) {
            // Each key is treated as a row position in `taskList`. Keys 0 and 2 send the ids of
            // the first and third rows.
            int position = this.selectedPositions.keyAt(i);
            Log.e("selected position", ""+position);
        taskidlist.add(taskList.get(position).getTaskId());
        }
        taskids = taskidlist.toArray(new String[0]);
        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        Call<StatusResponse> call = apiService.deleteTasks(taskids);
        call.enqueue(new Callback<StatusResponse>() {
            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                if(response.body()==null){
                    onFailure(call, new HttpException(response));
                }else if(response.body().getSuccess()==0){
                    progressDialog.dismiss();
                    Toast.makeText(getActivity(), response.body().getMessage(), Toast.LENGTH_SHORT).show();
                }else {
                    progressDialog.dismiss();
                    // The same id array sent to the server is used to delete the stored rows, so
                    // store and server stay in step.
                    taskStore.deletePostedTasks(taskids);
                    adapter.removeItems(TaskFromMeFragment.this.selectedPositions);
                    adapter.notifyDataSetChanged();
                    Toast.makeText(getActivity(), response.body().getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<StatusResponse> call, Throwable t) {
                Toast.makeText(getActivity(), "Somthing went wrong, Please check your network connection!", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Required, or the fragment's `onCreateOptionsMenu` is never called.
        setHasOptionsMenu(true);
        // Stored in a static field that `fetchTasks` and `getUserMobile` depend on.
        this.activity=getActivity();
        taskStore = new TaskDatabaseHelper(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_from_me, menu);
        super.onCreateOptionsMenu(menu, inflater);
        SearchManager manager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(manager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The adapter is null before the first successful load and after a code-0 reply,
                // so typing does nothing then.
                if(TaskFromMeFragment.adapter!=null){
                    TaskFromMeFragment.adapter.filterByTaskName(newText);
                }
                // Returning false leaves the default search behaviour in place; filtering happens
                // on every keystroke.
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_search:
                Toast.makeText(getActivity(), "action_search from me", Toast.LENGTH_SHORT).show();
                break;
            case R.id.refresh_from_me:
                fetchTasks();
                break;

        }
        // Returns true for every item, including ids this fragment does not handle.
        return true;
    }
}
