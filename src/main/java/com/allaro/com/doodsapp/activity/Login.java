/*
 * Login screen that checks the mobile number field and calls ApiService.login with that number and
 * a push token. On success it stores the returned user's mobile number and name in the app
 * preferences and opens DoodsDashboard. The register label swaps this screen for Register.
 */
package com.allaro.com.doodsapp.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.allaro.com.doodsapp.DoodsDashboard;
import com.allaro.com.doodsapp.R;
import com.allaro.com.doodsapp.model.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.ApiService;
import unnamed.BaseActivity;
import unnamed.RetrofitClient;
import unnamed.UserListResponse;

/**
 * Login of a registered user by mobile number; the push token handed on by the splash screen goes
 * along as the key.
 */
public class Login extends BaseActivity {

    private EditText mobileInput;
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mobileInput = (EditText) findViewById(R.id.mobile_no);
        FloatingActionButton loginButton = (FloatingActionButton) findViewById(R.id.login_button);
        TextView register = (TextView) findViewById(R.id.label_register);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the previous error before re-validating.
                mobileInput.setError(null);
                String mobile = mobileInput.getText().toString();
                if (TextUtils.isEmpty(mobile)) {
                    mobileInput.setError("Mobile Number Required");
                    mobileInput.requestFocus();
                } else if (mobile.length() != 10) {
                    mobileInput.setError("Invalid Mobile Number");
                    mobileInput.requestFocus();
                } else {
                    loginUser(mobile.trim());
                }
            }
        });

        SpannableString ss = new SpannableString("New user? Register.");
        ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
        register.setText(ss);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is finished first, so it does not stay under Register in the back stack.
                finish();
                startActivity(new Intent(Login.this, Register.class));
            }
        });
    }

    private void loginUser(String mobile) {
        // A new dialog is made for each attempt, and both callbacks dismiss it.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("loading");
        loadingDialog.show();
        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        // No token is handed on from Register's link or after logout (which clears "regId"): ask for it, as Register does.
        String key = getIntent().getStringExtra("server_key");
        // The extra "server_key" wins when present. Otherwise the current FirebaseInstanceId token
        // is sent.
        apiService.login(mobile, key != null ? key : FirebaseInstanceId.getInstance().getToken()).enqueue(new Callback<UserListResponse>() {
            @Override
            public void onResponse(Call<UserListResponse> call, Response<UserListResponse> response) {
                loadingDialog.dismiss();
                // A non-1 success value shows the server's message and stays on this screen.
                if (response.body().getSuccess() != 1) {
                    Toast.makeText(Login.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Stored as Register stores it: the task screens read the mobile number back.
                User user = response.body().getUsers().get(0);
                SharedPreferences.Editor editor = getSharedPreferences(getResources().getString(R.string.app_preferences), MODE_PRIVATE).edit();
                editor.putString(getResources().getString(R.string.usermobile), user.getMobile());
                editor.putString(getResources().getString(R.string.username), user.getName());
                editor.commit();
                // finish keeps Back on the dashboard from returning to the login screen.
                startActivity(new Intent(Login.this, DoodsDashboard.class));
                finish();
            }

            @Override
            public void onFailure(Call<UserListResponse> call, Throwable t) {
                Toast.makeText(Login.this, "Login failed! Please try again", Toast.LENGTH_SHORT).show();
                loadingDialog.dismiss();
            }
        });
    }
}
