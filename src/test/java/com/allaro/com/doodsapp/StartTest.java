/*
 * Tests what the launcher screen does next: a signed-in user lands on the dashboard, while without
 * granted permissions the splash asks for both and opens Login only after the answer, and only
 * once.
 */
package com.allaro.com.doodsapp;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.allaro.com.doodsapp.activity.Login;
import com.allaro.com.doodsapp.support.DoodsSplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void knownUserGoesStraightToDashboard() throws Exception {
        signIn(registerUser("Mala"), "Mala");
        Activity screen = startApp();
        assertTrue(screen instanceof DoodsDashboard);
    }

    @Test
    public void startAsksPermissionsThenOpensLogin() throws Exception {
        ActivityController<DoodsSplashScreen> controller = Robolectric.buildActivity(DoodsSplashScreen.class).setup();
        DoodsSplashScreen splash = controller.get();
        String[] asked = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS};
        assertArrayEquals(asked, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        // Takes any intent already recorded, so the check below sees only later starts.
        shadowOf(app()).getNextStartedActivity();
        // After real time passes and the main looper runs everything due, nothing has started: the
        // splash waits for the permission answer.
        Thread.sleep(1500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).peekNextStartedActivity());

        // Paused and resumed around the answer, as a shown permission dialog would do to the
        // screen.
        controller.pause();
        shadowOf(app()).grantPermissions(asked);
        // The request code comes from the recorded request, so the screen gets an answer to its
        // own request.
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        controller.resume();
        waitFor(splash::isFinishing);
        assertEquals(Login.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // Waiting again shows no second screen follows, so Login opens exactly once.
        Thread.sleep(1500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
