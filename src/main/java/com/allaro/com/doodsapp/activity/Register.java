/*
 * Collects a name and a ten-character mobile number and registers them with the server together
 * with the Firebase token. The token is cached in the app preferences under "regId", so later
 * registrations reuse it. On success the name and mobile returned by the server are stored under
 * the same preference keys that other screens read as the current user, and the dashboard opens. A
 * link below the form leads to the login screen instead.
 */
package com.allaro.com.doodsapp.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.allaro.com.doodsapp.DoodsDashboard;
import com.allaro.com.doodsapp.R;
import com.allaro.com.doodsapp.model.User;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.BaseActivity;
import unnamed.ApiService;
import unnamed.RetrofitClient;
import unnamed.UserListResponse;

/**
 * Register activity of user. accepts name,mob.
 */
public class Register extends BaseActivity {

    private EditText mobileInput,nameInput;
    private FloatingActionButton registerButton;
    private String userName,userMobile;
    private ProgressDialog loadingDialog;
    public List<User> users;
    SharedPreferences preferences;

    /**
     * The window feature must be requested before any content is set, so it comes ahead of
     * setContentView.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // Requesting to Turn Off the Title Bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Making this activity,full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        mobileInput=(EditText)findViewById(R.id.mobile_no);
        nameInput=(EditText)findViewById(R.id.username);
        registerButton=(FloatingActionButton)findViewById(R.id.register_button);
        TextView registered=(TextView)findViewById(R.id.label_already_registered);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                View focusView = null;  // For setting focus to the form widget that fails validation.
                boolean cancel = false; // At the end, this boolean will be true if any of the form widgets have failed validation.

                // Reset errors.
                mobileInput.setError(null);
                nameInput.setError(null);

                // Store values at the time of the registration attempt.
                String mobile = mobileInput.getText().toString();

                // If a field is invalid, don't attempt registration and focus on that widget
                if( android.text.TextUtils.isEmpty(nameInput.getText().toString())) {
                    cancel = true;
                    nameInput.setError("Name Required");
                    focusView = nameInput;
                }
                else if (TextUtils.isEmpty(mobile)) {
                    cancel = true;
                    mobileInput.setError("Mobile Number Required");
                    focusView = mobileInput;
                }else if(!isValidMobile(mobile)) {   // Check for a valid mobile number, if the user entered one.
                    cancel = true;
                    mobileInput.setError("Invalid Mobile Number");
                    focusView = mobileInput;
                }

                if(cancel) {     // There is an error, set focus to the first form field with an error.
                    // focusView is set in every branch that sets cancel, so it is not null here.
                    focusView.requestFocus();
                }else{
                    registerUser();


                }
            }
        });
        SpannableString ss = new SpannableString("Already Registerd? Login.");
        ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
        registered.setText(ss);

        registered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen before opening Login, so Back from Login does not return
                // here.
                finish();
                Intent i =new Intent(Register.this,Login.class);
                startActivity(i);
            }
        });


    }//end method onCreate
    // The method for checking valid mobile number format.
    private boolean isValidMobile(String mobile) {
        // Only the length is checked: nine characters fail and ten pass, whatever the characters
        // are.
        return mobile.length() == 10;
    }

    private void saveRegId(String regID) {
        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.app_preferences),MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("regId",regID);
        //writing to XML file
        editor.commit();
    }
    /**
     * Returns null when no token has been saved yet.
     */
    private String getRegId() {
        Context context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                getResources().getString(R.string.app_preferences),MODE_PRIVATE);
        String regId= sharedPref.getString("regId",null);
        return regId;
    }
    private void registerUser(){
        loadingDialog= new ProgressDialog(this);
        loadingDialog.setMessage("loading");
        loadingDialog.show();

        String regId = getRegId();
        //if a regId is not present in shared pref, request for it.
        if(regId==null){
            FirebaseInstanceId.getInstance().getToken();
            // getToken can return null before a token exists; in that case null is saved, read
            // back and sent to the server.
            saveRegId(FirebaseInstanceId.getInstance().getToken());
            //re-values regId
            regId = getRegId();
        }
        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        // Sends the trimmed name and mobile together with the token.
        Call<UserListResponse> call = apiService.register(nameInput.getText().toString().trim(),mobileInput.getText().toString().trim(),regId);
        call.enqueue(new Callback<UserListResponse>() {
            @Override
            public void onResponse(Call<UserListResponse>call, final Response<UserListResponse> response) {

                // A missing body shows the HTTP status message; a success of 0 shows the server's
                // own message.
                if(response.body() == null || response.body().getSuccess() == 0) {
                    loadingDialog.dismiss();
                    Toast.makeText(Register.this, response.body() == null ? response.message() : response.body().getMessage(), Toast.LENGTH_SHORT).show();
                }else{
                    loadingDialog.dismiss();
                    Toast.makeText(Register.this, "Registration Success.", Toast.LENGTH_SHORT).show();
                    Handler handler = new Handler();
                    // After two seconds the first returned user is taken, so the saved details
                    // come from the server's response, not the form.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            int success =response.body().getSuccess();
                            if(success ==1) {
                                users=response.body().getUsers();
                                userName=users.get(0).getName();
                                userMobile=users.get(0).getMobile();
                                saveUserDetails();
                                // The dashboard opens and this screen finishes, so Back does not
                                // return to the form.
                                Intent intent = new Intent(Register.this, DoodsDashboard.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }, 2000);
                }



            }

            @Override
            public void onFailure(Call<UserListResponse>call, Throwable t) {
                Toast.makeText(Register.this, "Registration failed! Please try again", Toast.LENGTH_SHORT).show();
                loadingDialog.dismiss();
            }

        });
    }//end method
    /**
     * Writes the mobile and name under the resource keys that getUserMobile in PostedTaskView
     * reads.
     */
    private void saveUserDetails(){

        preferences= getSharedPreferences(getResources().getString(R.string.app_preferences),MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(getResources().getString(R.string.usermobile),userMobile);
        editor.putString(getResources().getString(R.string.username),userName);
        //writing to XML file
        editor.commit();

    }//end method







}//end class
