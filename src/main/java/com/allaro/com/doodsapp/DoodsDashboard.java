/*
 * Dashboard activity with two task tabs in a ViewPager and a drawer whose rows pick a profile
 * picture, share the app or log out. Network work goes through RetrofitClient and ApiService,
 * using the mobile number stored in the app preferences, and results arrive in Callback objects.
 * pushReceiver is registered in onResume and removed in onPause, so push broadcasts reload both
 * task lists only while this screen is in front. onResume also consumes the is_task_added flag.
 */
package com.allaro.com.doodsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.allaro.com.doodsapp.activity.ContactList;
import com.allaro.com.doodsapp.activity.Login;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.ApiService;
import unnamed.BaseActivity;
import unnamed.NavDrawerAdapter;
import unnamed.NotificationHelper;
import unnamed.PreferenceReader;
import unnamed.PreferenceWriter;
import unnamed.RetrofitClient;
import unnamed.StatusResponse;
import unnamed.TaskFromMeFragment;
import unnamed.TaskListFragment;
import unnamed.TextValue;

/**
 * Home screen: the "For Me" and "From Me" task tabs, and a drawer with Profile, Share and Logout.
 */
public class DoodsDashboard extends BaseActivity {
    /**
     * Request code handed to the image picker. onActivityResult ignores any result without it.
     */
    private static final int PICK_PICTURE = 3;
    private ViewPager viewPager;
    private DrawerLayout drawerLayout;
    private RecyclerView drawerList;

    // While the dashboard is shown a push message is toasted and both task lists reload.
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, intent.getStringExtra("message"), Toast.LENGTH_LONG).show();
            // Both reloads go through static methods on the fragment classes, so they run
            // whichever tab is showing.
            TaskListFragment.loadTasks();
            TaskFromMeFragment.fetchTasks();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getItem returns these instances by position. tabs and titles must keep the same length
        // and order, because getCount uses tabs.length and getPageTitle indexes titles with the
        // same position.
        final Fragment[] tabs = {new TaskListFragment(), new TaskFromMeFragment()};
        final String[] titles = {"For Me", "From Me"};
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return tabs[position];
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The same string is passed as both the open and close description. syncState makes the
        // toolbar icon match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        List<TextValue> items = new ArrayList<>();
        // The order of this array fixes the row positions used by onDrawerItemClick: 0 is profile,
        // 1 is share, 2 is logout.
        for (int title : new int[]{R.string.userprofile, R.string.share, R.string.logout}) {
            TextValue item = new TextValue();
            item.setValue(getResources().getString(title));
            items.add(item);
        }
        drawerList = (RecyclerView) findViewById(R.id.drawerList);
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        drawerList.setAdapter(new NavDrawerAdapter(this, items));
        // Rows are recycled, so a listener is set every time a row attaches. The position is read
        // at click time, so a reused row reports its current position.
        drawerList.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View row) {
                        // A row without an adapter position gives -1, which matches no branch in
                        // onDrawerItemClick.
                        onDrawerItemClick(drawerList.getChildAdapterPosition(row));
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /**
     * Position 0 is For Me and 1 is From Me, as set up in the adapter.
     */
    public void switchToTab(int position) {
        viewPager.setCurrentItem(position);
    }

    /**
     * 0 and 1 select those tabs; 2 starts a new task by picking contacts.
     */
    public void onNavigationItemClick(int position) {
        if (position == 2) {
            startActivity(new Intent(this, ContactList.class));
        } else {
            switchToTab(position);
        }
    }

    private void onDrawerItemClick(int position) {
        // The drawer is closed before every action, including a click that matches no row.
        drawerLayout.closeDrawers();
        if (position == 0) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, PICK_PICTURE);
        } else if (position == 1) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, "Give and track tasks with Dutsapp.");
            startActivity(Intent.createChooser(share, getResources().getString(R.string.share)));
        } else if (position == 2) {
            logout();
        }
    }

    /**
     * Returns "noValue" when no mobile number has been stored.
     */
    private String getUserMobile() {
        return getSharedPreferences(getResources().getString(R.string.app_preferences), MODE_PRIVATE)
                .getString(getResources().getString(R.string.usermobile), "noValue");
    }

    private void logout() {
        // The session is torn down on any server reply, because onResponse never checks the
        // success flag. A network failure only shows a toast and leaves the user logged in.
        RetrofitClient.getClient().create(ApiService.class).logout(getUserMobile()).enqueue(new Callback<StatusResponse>() {
            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                PreferenceWriter.clearUserSession(DoodsDashboard.this);
                NotificationHelper.cancelAllNotifications(DoodsDashboard.this);
                // The next user starts with empty task and contact caches, and syncs contacts as on a first open.
                deleteDatabase("DutsDB");
                PreferenceWriter.savePreference(DoodsDashboard.this, getResources().getString(R.string.first_time), false);
                startActivity(new Intent(DoodsDashboard.this, Login.class));
                // finish removes the dashboard, so Back from Login does not return to it.
                finish();
            }

            @Override
            public void onFailure(Call<StatusResponse> call, Throwable t) {
                Toast.makeText(DoodsDashboard.this, "Somthing went wrong, Please check your network connection!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results from other requests leave the profile unchanged.
        if (requestCode != PICK_PICTURE || resultCode != RESULT_OK) {
            return;
        }
        // Like CreateTask's attachment, the picked URI's path is read as a file path.
        final File picture = new File(data.getData().getPath());
        // The mobile number and the picture go as two multipart parts. The picture is sent under
        // the form name "file" with its own file name.
        RequestBody mobile = RequestBody.create(MediaType.parse("multipart/form-data"), getUserMobile());
        MultipartBody.Part file = MultipartBody.Part.createFormData("file", picture.getName(),
                RequestBody.create(MediaType.parse("multipart/form-data"), picture));
        RetrofitClient.getClient().create(ApiService.class).editPicture(mobile, file).enqueue(new Callback<StatusResponse>() {
            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                // Only on success 1 is the picture's file name stored under user_img. The server's
                // message is shown in either case.
                if (response.body().getSuccess() == 1) {
                    getSharedPreferences(getResources().getString(R.string.app_preferences), MODE_PRIVATE).edit()
                            .putString(getResources().getString(R.string.user_img), picture.getName()).commit();
                }
                Toast.makeText(DoodsDashboard.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<StatusResponse> call, Throwable t) {
                Toast.makeText(DoodsDashboard.this, "Somthing went wrong, Please check your network connection!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so each resume/pause pair stays balanced.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter("pushNotification"));
        // A task added from CreateTask reloads From Me, once its tab belongs to this dashboard.
        if (PreferenceReader.isTaskAdded(this) && TaskFromMeFragment.activity == this) {
            TaskFromMeFragment.fetchTasks();
            // The flag is cleared only after a reload, so a resume before the From Me tab belongs
            // to this dashboard keeps it for a later resume.
            PreferenceWriter.savePreference(this, getResources().getString(R.string.is_task_added), false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
    }
}
