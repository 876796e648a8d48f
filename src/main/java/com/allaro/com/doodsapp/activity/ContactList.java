/*
 * Shows the users cached in TaskDatabaseHelper as a searchable, multi-select list and passes the
 * selection to CreateTask. A sync begins once READ_CONTACTS is granted through
 * BaseActivity.requestAppPermissions, which calls onPermissionsGranted. The sync writes the
 * phone's contacts to a CSV in the cache directory, uploads it, then loadUsers fetches the
 * registered users, inserts unknown ones and redraws the list. The progress bar stays visible
 * across both network calls and is hidden on every exit path.
 */
package com.allaro.com.doodsapp.activity;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.allaro.com.doodsapp.R;
import com.allaro.com.doodsapp.model.User;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.ApiService;
import unnamed.BaseActivity;
import unnamed.ContactAdapter;
import unnamed.CsvWriter;
import unnamed.PreferenceReader;
import unnamed.PreferenceWriter;
import unnamed.RetrofitClient;
import unnamed.StatusResponse;
import unnamed.TaskDatabaseHelper;
import unnamed.UserListResponse;

/**
 * Picks who gets a new task among the phone's contacts that use the app. The phone's contacts are
 * sent to the server on the first open (and on refresh); the registered ones are cached.
 */
public class ContactList extends BaseActivity {
    /**
     * Passed to requestAppPermissions and handed back to onPermissionsGranted.
     */
    private static final int CONTACTS_PERMISSION = 30;
    private TaskDatabaseHelper taskStore;
    /**
     * The same list object is cleared and refilled by showContacts.
     */
    private ArrayList<User> users = new ArrayList<>();
    private ContactAdapter adapter;
    private ListView contactList;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Select Contacts");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        taskStore = new TaskDatabaseHelper(this);
        contactList = (ListView) findViewById(R.id.contactlist);
        progressBar = (ProgressBar) findViewById(R.id.pb_loading);

        ((EditText) findViewById(R.id.inputSearch)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // showContacts replaces adapter, so the field is read on each keystroke to reach
                // the current one.
                adapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.toggleSelection(position);
            }
        });
        ((FloatingActionButton) findViewById(R.id.fab)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCreateTask();
            }
        });

        // The cached users appear at once, before any sync.
        showContacts();
        // An automatic sync runs only when isFirstTime returns false. Otherwise it waits for the
        // refresh menu item.
        if (!PreferenceReader.isFirstTime(this)) {
            requestAppPermissions(new String[]{Manifest.permission.READ_CONTACTS}, R.string.runtime_permissions_txt, CONTACTS_PERMISSION);
        }
    }

    private void showContacts() {
        users.clear();
        users.addAll(taskStore.getUsers());
        // A fresh adapter drops earlier selections, and the search text is not applied to it until
        // the next keystroke.
        adapter = new ContactAdapter(this, users);
        contactList.setAdapter(adapter);
    }

    /**
     * With nobody picked the new task is a self task; otherwise it goes to the picked users.
     */
    private void openCreateTask() {
        // putParcelableArrayListExtra needs an ArrayList, so the selection is copied into one.
        ArrayList<User> picked = new ArrayList<>(adapter.getSelectedItems());
        Intent intent = new Intent(this, CreateTask.class);
        if (picked.isEmpty()) {
            intent.putExtra("type", "SELF");
        } else {
            intent.putExtra("type", "MULTI");
            intent.putParcelableArrayListExtra("users", picked);
        }
        startActivity(intent);
        // finish drops this list from the back stack, so leaving CreateTask does not return here.
        finish();
    }

    @Override
    public void onPermissionsGranted(int requestCode) {
        progressBar.setVisibility(View.VISIBLE);
        // Each sync overwrites the same cache file.
        File csv = new File(getCacheDir(), "contacts.csv");
        try {
            // If the contacts cannot be written, the sync stops before any network call.
            writeContacts(csv);
        } catch (IOException e) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, "Could not read your contacts", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestBody mobile = RequestBody.create(MediaType.parse("multipart/form-data"), getUserMobile());
        MultipartBody.Part file = MultipartBody.Part.createFormData("file", csv.getName(),
                RequestBody.create(MediaType.parse("text/csv"), csv));
        RetrofitClient.getClient().create(ApiService.class).uploadFile(mobile, file).enqueue(new Callback<StatusResponse>() {
            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                // On success the progress bar stays up, because loadUsers hides it when the user
                // list arrives.
                if (response.body().getSuccess() == 1) {
                    loadUsers();
                } else {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(ContactList.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<StatusResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ContactList.this, "Somthing went wrong, Please check your network connection!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void writeContacts(File csv) throws IOException {
        // A header, then one row per phone number as name and number. A contact with two numbers
        // gives two rows.
        CsvWriter writer = new CsvWriter(new FileWriter(csv));
        writer.writeHeader();
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        // With no cursor, only the header is written, and that file is still uploaded.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                writer.writeNext(new String[]{cursor.getString(0), cursor.getString(1)});
            }
            cursor.close();
        }
        // Closing the writer before returning ensures the upload reads the finished file.
        writer.close();
    }

    private void loadUsers() {
        RetrofitClient.getClient().create(ApiService.class).getAllUsers(getUserMobile()).enqueue(new Callback<UserListResponse>() {
            @Override
            public void onResponse(Call<UserListResponse> call, Response<UserListResponse> response) {
                progressBar.setVisibility(View.GONE);
                if (response.body().getSuccess() != 1) {
                    Toast.makeText(ContactList.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                for (User user : response.body().getUsers()) {
                    // Users are matched by mobile number, so repeated syncs add only new users and
                    // never update existing rows.
                    if (!taskStore.isContactExists(user.getMobile())) {
                        taskStore.insertUser(user);
                    }
                }
                PreferenceWriter.setFirstTime(ContactList.this);
                // Called after setFirstTime, so the list is rebuilt from the store that now holds
                // the fetched users.
                showContacts();
            }

            @Override
            public void onFailure(Call<UserListResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ContactList.this, "Somthing went wrong, Please check your network connection!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private String getUserMobile() {
        return getSharedPreferences(getResources().getString(R.string.app_preferences), MODE_PRIVATE)
                .getString(getResources().getString(R.string.usermobile), "noValue");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh_contacts) {
            requestAppPermissions(new String[]{Manifest.permission.READ_CONTACTS}, R.string.runtime_permissions_txt, CONTACTS_PERMISSION);
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every item is reported as handled, including ids this method does not check.
        return true;
    }
}
