/*
 * Shows the user's assigned tasks in a list. The list is filled first from a local task cache and
 * then refreshed from the server by loadTasks, which runs on first display, on swipe-to-refresh,
 * from the refresh menu item, and on resume when a preference flag is set. The views, adapter,
 * task list, cache and activity sit in static fields so the static loadTasks and its callbacks can
 * reach them. For that reason onCreate and onActivityCreated must have run before any load starts.
 * Tapping a row marks it viewed and opens its detail screen. A long press starts multi-select,
 * whose delete action asks for confirmation, deletes on the server, and only then removes the rows
 * from the cache and the adapter.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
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
import android.widget.TextView;
import android.widget.Toast;

import com.allaro.com.doodsapp.DoodsDashboard;
import com.allaro.com.doodsapp.R;
import com.allaro.com.doodsapp.activity.TaskView;
import com.allaro.com.doodsapp.model.AssignedTask;

import java.util.ArrayList;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.cocosw.bottomsheet.BottomSheet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class TaskListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    View rootView;
    /**
     * Set to true on a long press; nothing in this class resets it.
     */
    boolean selectionMode = false;
    static ListView taskList;
    static TextView emptyView;
    SearchView searchView;
    static ProgressDialog progressDialog;
    static AssignedTaskAdapter adapter;
    static ProgressBar loadingBar;
    static SwipeRefreshLayout refreshLayout;
    /**
     * Backing list of the shown adapter; click and delete positions are resolved against it, so it
     * is replaced whenever a new adapter is built.
     */
    static ArrayList<AssignedTask> tasks;
    /**
     * Last task list received with a status 1 server response.
     */
    public static List<AssignedTask> assignedTasks;
    FloatingActionButton fab;
    /**
     * Local store of assigned tasks, created in onCreate; the first-display branch, the viewed
     * marks, the new-task inserts and both delete paths go through it.
     */
    private static TaskDatabaseHelper taskCache;

    /**
     * Number of checked rows shown in the action mode title; reset to 0 when the mode starts and
     * when delete is chosen.
     */
    private int selectedCount = 0;
    /**
     * Positions chosen for deletion, read later by the confirmation callback and by the delete
     * response handler.
     */
    SparseBooleanArray selectedPositions;
    public static Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflated here; child views are looked up in onActivityCreated, so rootView must be
        // kept until then.
        rootView = inflater.inflate(R.layout.fragment_taskforme, container, false);
        // The tabs and the app bar belong to the hosting activity's layout, not to this fragment's
        // view.
        TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
        final AppBarLayout appbarLayout;
        appbarLayout = (AppBarLayout) getActivity().findViewById(R.id.appBarLayout);
        appbarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Move the FAB along with the collapsing app bar
                final int slidingPadding = appBarLayout.getMeasuredHeight() - tabLayout.getMeasuredHeight();
                // Example: app bar measured 200 and tabs 80 give slidingPadding 120. Fully
                // expanded, the offset is 0, so trans is 120 and the FAB moves up 120. After
                // scrolling 120 pixels the offset is -120, trans becomes 0 and the FAB sits at its
                // laid-out place.
                int trans = slidingPadding + verticalOffset;
                fab.setTranslationY(-trans);


            }
        });
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
        SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The action view is kept in a field; typing in it filters the adapter's rows by task
        // name.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView run its default submit handling with the
                // searchable info set above.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The adapter is null before the first load finishes and after a status 0 or 3
                // response, so typing then filters nothing.
                if (adapter != null) {
                    adapter.filterByTaskName(newText);
                }
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh_for_me:
                // Unlike the first-display path, this fetch does not clear or reread the cache
                // first; rows change only once the response arrives.
                loadTasks();
                break;
            case R.id.filter_for_me:

                // The sheet's items come from the filter menu resource, and the item id chosen
                // arrives as which.
                new BottomSheet.Builder(getActivity())
                        .title("Filter Task")
                        .sheet(R.menu.filter_menu)
                        .listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case R.id.self:
                                        if (adapter != null) {
                                            // Self tasks are matched against the mobile number
                                            // stored in shared preferences.
                                            adapter.filterSelfTasks(getUserMobile());
                                        }
                                        break;
                                    case R.id.today:
                                        if (adapter != null) {
                                            adapter.filterToday();
                                        }
                                        break;
                                    case R.id.next_five:
                                        if (adapter != null) {
                                            adapter.filterNextFiveDays();
                                        }
                                        break;
                                    case R.id.last_five:
                                        if (adapter != null) {
                                            adapter.filterLastFiveDays();
                                        }
                                        break;
                                    case R.id.delete_expire_tasks:
                                        if (adapter != null) {
                                            // The response handler calls
                                            // adapter.filterExpired, so the request is only
                                            // sent while an adapter exists.
                                            deleteExpiredTasks(getUserMobile());
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                        .show();

                break;
        }
        // Returns true for every item, including ids not handled above, so the selection is always
        // reported as consumed.
        return true;
    }

    @Override
    public void onRefresh() {
        loadTasks();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);

        // activity is kept in a static field because the static loadTasks and getUserMobile have
        // no instance to call getActivity() on.
        taskCache = new TaskDatabaseHelper(getActivity());
        activity = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("Dutsapp");

        taskList = (ListView) rootView.findViewById(R.id.listviewmytasks);
        emptyView = (TextView) rootView.findViewById(R.id.empty);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.pb_loading);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        tasks = new ArrayList<>();

        // With an empty cache only the loading bar shows until the server answers. Otherwise the
        // cached tasks are shown at once and a fetch still runs to refresh them.
        if (taskCache.getAssignedTasks().size() == 0) {
            loadingBar.setVisibility(View.VISIBLE);
            loadTasks();
        } else {
            tasks = taskCache.getAssignedTasks();
            Log.e("task offline length", tasks.size() + "");
            Log.e("task for mr offline", tasks.toString());
            loadingBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            // Built with the static activity set in onCreate, which is why onCreate must run
            // first.
            adapter = new AssignedTaskAdapter(activity, tasks);
            if (tasks.isEmpty()) {
                taskList.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                taskList.setAdapter(adapter);
                taskList.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
            loadTasks();
        }


        taskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions index tasks, the list the adapter shows (cached, fetched or filtered).
                String status = tasks.get(position).getViewStatus();
                Log.e("task vew status", status);
                // Statuses below 2 count as unviewed. The row is raised to "2" in memory and in
                // the cache, so the mark survives later loads. A non-numeric status makes parseInt
                // throw a NumberFormatException.
                if (Integer.parseInt(status) < 2) {
                    tasks.get(position).setViewStatus("2");
                    adapter.notifyDataSetChanged();
                    taskCache.updateUserStatus(tasks.get(position).getId());

                }
                ArrayList<AssignedTask> singleAssignedTask = new ArrayList<>();
                singleAssignedTask.add(tasks.get(position));
                Intent taskDetailIntent = new Intent(getActivity(), TaskView.class);
                // The detail screen receives the task as a one-element parcelable list under
                // "singletask", plus its list position.
                taskDetailIntent.putParcelableArrayListExtra("singletask", singleAssignedTask);
                taskDetailIntent.putExtra("position", position);
                startActivity(taskDetailIntent);

            }
        });

        taskList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectionMode = true;
                // In CHOICE_MODE_MULTIPLE_MODAL, checking a row starts the action mode. Returning
                // true keeps the long press from also firing the item click.
                taskList.setItemChecked(position, true);
                return true;
            }
        });

        taskList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        taskList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
                // Example: check rows 0 and 2, then uncheck row 0; the count goes 1, 2, 1 and the
                // title reads "1 selected".
                if (checked) {
                    selectedCount++;
                    adapter.setItemSelected(position, checked);
                } else {
                    selectedCount--;
                    adapter.toggleSelection(position);
                }
                actionMode.setTitle(selectedCount + " selected");

            }

            @Override
            public boolean onCreateActionMode(android.view.ActionMode actionMode, Menu menu) {
                ((DoodsDashboard) getActivity()).getSupportActionBar().hide();
                selectedCount = 0;
                getActivity().getMenuInflater().inflate(R.menu.contextual_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode actionMode, Menu menu) {
                // The menu is never changed after creation, so false reports that nothing was
                // updated.
                return false;
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode actionMode, MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.item_delete:
                        selectedCount = 0;
                        // Held in a field for the confirmation callback, which runs after
                        // actionMode.finish() below. finish triggers onDestroyActionMode, which
                        // calls clearSelection.
                        selectedPositions = adapter.getSelectedItems();
                        Log.e("selected ids", selectedPositions.toString());
                        // With nothing selected no dialog appears, but the mode is still finished
                        // below.
                        if (selectedPositions.size() > 0) {

                            new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("Are you sure?")
                                    .setContentText("Won't be able to recover this task!")
                                    .setConfirmText("Yes,delete it!")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDDialog) {
                                            sDDialog.dismissWithAnimation();
                                            // Uses the field, not a local, because this runs after
                                            // the mode was finished and the adapter's selection
                                            // cleared.
                                            deleteSelectedTasks(selectedPositions);

                                        }
                                    })
                                    .show();
                        }
                        actionMode.finish();

                }
                return true;
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode actionMode) {
                ((DoodsDashboard) getActivity()).getSupportActionBar().show();
                adapter.clearSelection();

            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((DoodsDashboard) getActivity()).switchToTab(1);

            }
        });

    }

    /**
     * Maps each key of positions to the id of the task at that index in tasks. Example: keys {1,
     * 3} send the ids of tasks.get(1) and tasks.get(3). Every key is read, whatever boolean it
     * holds.
     */
    private void deleteSelectedTasks(final SparseBooleanArray positions) {
        selectedPositions = positions;
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Removing tasks...");
        // The dialog is static, so the response callbacks dismiss the same instance.
        progressDialog.show();
        List<String> selectedIds = new ArrayList<>();
        for (int i = 0; i < selectedPositions.size(); i++) {
            int position = selectedPositions.keyAt(i);
            Log.e("selected position", position + "");
            selectedIds.add(tasks.get(position).getId());
        }


        // The API call takes the ids as a String array; it is final so the callback can pass it to
        // the cache on success.
        final String[] selectedIdsArray = selectedIds.toArray(new String[0]);
        RetrofitClient.getClient().create(ApiService.class).deleteTasks(selectedIdsArray).enqueue(new Callback<StatusResponse>() {
            @Override
            public void onFailure(Call<StatusResponse> call, Throwable t) {
                // The dialog is dismissed here for network errors and, through the null-body
                // branch, for HTTP error statuses too.
                Toast.makeText(getActivity(), "Somthing went wrong, Please check your network connection!", Toast.LENGTH_SHORT).show();

                progressDialog.dismiss();
            }

            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                // Status 0 means the server refused, and an HTTP error status (no body) is handled
                // as a failed call. In both cases the cache and list stay untouched, and both
                // change only on a non-zero status.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                } else if (response.body().getSuccess() == 0) {
                    progressDialog.dismiss();
                    Toast.makeText(getActivity(), response.body().getMessage(), Toast.LENGTH_SHORT).show();

                } else {
                    progressDialog.dismiss();
                    // The cache deletes by id and the adapter by position; the positions are still
                    // valid only because tasks is unchanged in between.
                    taskCache.deleteAssignedTasks(selectedIdsArray);
                    adapter.removeItems(selectedPositions);
                    adapter.notifyDataSetChanged();
                    Toast.makeText(getActivity(), response.body().getMessage(), Toast.LENGTH_LONG).show();

                }
            }
        });
    }


    /**
     * Static so it can be called without an instance; it depends on the static views, cache and
     * activity bound in onCreate and onActivityCreated.
     */
    public static void loadTasks() {
        // The bar shows only when the swipe spinner is not already running and the cache is empty,
        // so cached rows or a swipe refresh do not get a second indicator.
        if (!refreshLayout.isRefreshing() && (taskCache.getAssignedTasks().size()==0)) {
            loadingBar.setVisibility(View.VISIBLE);
        }
        // Falls back to "noValue" when no mobile number is stored; the request is sent with it
        // regardless.
        String mobile = getUserMobile();
        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        Call<AssignedTaskResponse> call = apiService.getTasksForMe(mobile);

        call.enqueue(new Callback<AssignedTaskResponse>() {

            @Override
            public void onResponse(Call<AssignedTaskResponse> call, final Response<AssignedTaskResponse> response) {
                // An HTTP error status (no body) is handled as a failed call. Status 0 shows the
                // server message. Status 3 also clears the user session. Both take the list away
                // with the adapter. Any other status is handled after a delay, and only status 1
                // with a non-null task list updates the screen.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                } else if (response.body().getSuccess() == 0) {
                    loadingBar.setVisibility(View.GONE);
                    adapter = null;
                    taskList.setAdapter(null);

                    Toast.makeText(activity, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                    refreshLayout.setRefreshing(false);
                } else if (response.body().getSuccess() == 3) {
                    // Unlike status 0, the loading bar is made visible here rather than hidden,
                    // while the user session is cleared below.
                    loadingBar.setVisibility(View.VISIBLE);
                    adapter = null;
                    taskList.setAdapter(null);

                    Toast.makeText(activity, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                    refreshLayout.setRefreshing(false);
                    // Clears the stored session through PreferenceWriter, using the static
                    // activity as context.
                    PreferenceWriter.clearUserSession(activity);
                } else {
                    // The list is rebuilt 2000 ms after the response arrives. Until then the
                    // shown list stays; the rebuilt one holds exactly the server's tasks.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        public void run() {
                            // The outer branch admits every status other than 0 and 3, so the
                            // success check is repeated here; other statuses leave the screen and
                            // spinners as they were.
                            if (response.body().getSuccess() == 1) {
                                if (response.body().getAssignedTasks() != null) {
                                    assignedTasks = response.body().getAssignedTasks();
                                    // A fresh list rather than clearing the old one, since the
                                    // previous adapter still holds a reference to the old list.
                                    tasks = new ArrayList<>();
                                    for (int i = 0; i < assignedTasks.size(); i++) {
                                        tasks.add(assignedTasks.get(i));
                                        // Only ids the cache doesn't already hold are added. An
                                        // already cached task keeps its stored copy, including a
                                        // viewed mark written by updateUserStatus.
                                        if(!taskCache.isAssignedTaskExists(assignedTasks.get(i).getId())){
                                            taskCache.insertAssignedTask(assignedTasks.get(i));
                                        }

                                    }
                                    loadingBar.setVisibility(View.GONE);
                                    refreshLayout.setRefreshing(false);
                                    // A new adapter is built on each success, so selections and
                                    // filters from the previous one are dropped.
                                    adapter = new AssignedTaskAdapter(activity, tasks);
                                    if (tasks.isEmpty()) {
                                        taskList.setVisibility(View.GONE);
                                        emptyView.setVisibility(View.VISIBLE);
                                    } else {
                                        taskList.setAdapter(adapter);
                                        taskList.setVisibility(View.VISIBLE);
                                        emptyView.setVisibility(View.GONE);
                                    }


                                }
                            }
                        }
                    }, 2000);
                }
            }

            @Override
            public void onFailure(Call<AssignedTaskResponse> call, Throwable t) {
                // Also reached for HTTP error statuses, through the null-body branch above.
                Toast.makeText(activity, "Somthing went wrong, Please check your network connection!", Toast.LENGTH_SHORT).show();
                loadingBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * The server decides which tasks are expired for this mobile number; locally, the adapter and
     * the cache each apply their own expiry rule.
     */
    private void deleteExpiredTasks(String mobile) {
        RetrofitClient.getClient().create(ApiService.class).deleteExpiredTasks(mobile).enqueue(new Callback<StatusResponse>() {
            @Override
            public void onFailure(Call<StatusResponse> call, Throwable t) {
                // Also reached for HTTP error statuses, through the null-body branch below.
                Toast.makeText(activity, "Somthing went wrong, Please check your network connection!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                // Expired tasks are removed locally only when the server reports a non-zero
                // status; an HTTP error status (no body) is handled as a failed call.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                } else if (response.body().getSuccess() != 0) {
                    // A zero status shows nothing and leaves the rows as they are; the menu
                    // handler only sends this request when an adapter existed.
                    adapter.filterExpired();
                    taskCache.deleteExpiredTasks();
                    Toast.makeText(activity, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reads the number from the app's private preferences file, both keys being string resources.
     * Returns "noValue" when nothing is stored.
     */
    private static String getUserMobile() {

        return activity.getSharedPreferences(activity.getString(R.string.app_preferences), Context.MODE_PRIVATE)
                .getString(activity.getString(R.string.usermobile), "noValue");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is set outside this class; it triggers one reload and is then set back to
        // false, so later resumes do not fetch again.
        if (PreferenceReader.isSelfTaskAdded(getActivity())) {
            loadTasks();
            PreferenceWriter.savePreference(getActivity(), getResources().getString(R.string.is_self_task_added), false);
        }
    }
}
