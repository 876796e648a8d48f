package com.allaro.com.doodsapp.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.allaro.com.doodsapp.R;

import android.support.v4.content.LocalBroadcastManager;

/**
 * Fetching the Firebase registration id
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    //Defining a tag
    private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();

    //Overriding the on token refresh method to get the Firebase id
    @Override
    public void onTokenRefresh() {
        // The new token is saved to preferences before the broadcast, so listeners that read
        // "regId" get the new value.
        super.onTokenRefresh();
        Log.e(TAG, "onTokenRefresh");
        //Getting the firebase id using FirebaseInstanceId class
        String  regId= FirebaseInstanceId.getInstance().getToken();
        Log.e(TAG,"onTokenRefresh: token received");
        storeRegIdInPref(regId);
        sendRegistrationToServer(regId);

        // Notify that registration has completed
        Intent registrationComplete = new Intent("registrationComplete");
        // Receivers of "registrationComplete" read the token from the "token" extra.
        registrationComplete.putExtra("token", regId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    //Once we have the firebase registration id it has to be stored
    private void sendRegistrationToServer(String token) {
        Log.e(TAG, "sendRegistrationToServer");

    }

    /**
     * Writes key "regId" in the app_preferences file, which DoodsSplashScreen reads, so key and
     * file name must change together. commit() writes synchronously, so the value is stored before
     * the broadcast is sent.
     */
    private void storeRegIdInPref(String regId) {
        Log.e(TAG, "storeRegIdInPref");
        SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.app_preferences),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("regId", regId);
        editor.commit();
    }
}
