/*
 * A splash screen that sends the user to Login or to the dashboard. On Android M and later it
 * hides the layout and asks for storage and contacts permissions through BaseActivity; the
 * onPermissionsGranted callback then shows the layout and goes on. On older versions it goes on at
 * once. A background thread fills the progress bar for about a second, then picks the next screen
 * by whether a mobile number is saved, and finishes the splash.
 */
package com.allaro.com.doodsapp.support;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.allaro.com.doodsapp.DoodsDashboard;
import com.allaro.com.doodsapp.R;
import com.allaro.com.doodsapp.activity.Login;

import unnamed.BaseActivity;

//SplashActivity
public class DoodsSplashScreen extends BaseActivity {
	private ProgressBar progressBar;
	private RelativeLayout splashLayout;

	private void initViews() {
		progressBar=(ProgressBar)findViewById(R.id.pgbrSplash);
		splashLayout=(RelativeLayout)findViewById(R.id.splashLayout);
	}

	private void proceedToNextScreen() {
		// A separate thread keeps the progress sleeps off the main thread.
		Thread backgroundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				//to animate progress bar
				animateProgress();
				SharedPreferences sp=getApplicationContext().getSharedPreferences(getResources().getString(R.string.app_preferences),
						Context.MODE_PRIVATE);
				// A missing or empty number means no one is logged in, so the user goes to Login.
				String mobileNumber=sp.getString(getResources().getString(R.string.usermobile),null);
				String regId=sp.getString("regId",null);
				if(TextUtils.isEmpty(mobileNumber)){
					//start login page
					Intent login = new Intent(DoodsSplashScreen.this,Login.class);
					// This is the token saved under "regId" by MyFirebaseInstanceIDService. It is
					// null if no token has been stored yet.
					login.putExtra("server_key",regId);
					startActivity(login);
					DoodsSplashScreen.this.finish();
				}else{
					//start my doods screen
					Intent mydoods = new Intent(DoodsSplashScreen.this,DoodsDashboard.class);
					startActivity(mydoods);
					DoodsSplashScreen.this.finish();
				}

			}
		});
		backgroundThread.start();
	}

	private void animateProgress() {
		// i takes the values 0, 25, 50 and 75, giving four 250 ms steps, about one second in all.
		// The bar stops at 75 and never reaches 100.
		for (int i = 0; i < 100; i += 25) {
			try {
				Thread.sleep(250);
				progressBar.setProgress(i);
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode) {
		//permission result received, show the splash and continue
		splashLayout.setVisibility(View.VISIBLE);
		proceedToNextScreen();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restart);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//initialize views
		initViews();
	}

	@Override
	protected void onStart() {
		// Not onResume: the permission dialog only pauses this screen, and asking again on resume
		// started the navigation thread a second time (two Login screens).
		super.onStart();

		// Runtime permission requests only exist from API 23 (M) onward.
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
			splashLayout.setVisibility(View.GONE);
			//checking runtime permission
			String[] PERMISSION_LIST={Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS};
			// The string resource is the message shown with the request, and 20 is the request
			// code.
			super.requestAppPermissions(PERMISSION_LIST,R.string.runtime_permissions_txt, 20);
		}else{
			splashLayout.setVisibility(View.VISIBLE);
			proceedToNextScreen();
		}

	}

}
