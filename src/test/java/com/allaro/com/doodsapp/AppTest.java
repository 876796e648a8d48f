/*
 * Gives every test one backend, started from BackendStub when this class initialises, and wires
 * the app to it through system properties before any screen runs. Tests combine the static helpers
 * in a fixed way: registerUser and post talk to the backend directly, signIn writes the session
 * the screens read, startApp or follow opens screens, and waitFor drives the main looper until
 * background answers have arrived. lastMobile is the only mutable shared state, and only newMobile
 * touches it, under the class lock.
 */
package com.allaro.com.doodsapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaro.com.doodsapp.support.DoodsSplashScreen;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

import backend.BackendStub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: one backend stand-in on 127.0.0.1 for the whole run, which the app's
 * RetrofitClient is pointed at (and the app's file hosts, as HTTP proxy), and the steps a user
 * takes to reach a screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Set once, when the class initialises, so the properties below are in place before any
     * subclass's test builds a screen.
     */
    protected static final BackendStub backend = startBackend();
    private static int lastMobile = 0;

    private static BackendStub startBackend() {
        // The port the server actually took is read back from baseUrl below rather than assumed.
        BackendStub stub = BackendStub.start(0);
        System.setProperty("dutsapp.api", stub.baseUrl());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(java.net.URI.create(stub.baseUrl()).getPort()));
        return stub;
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A mobile number no other test has used. */
    protected static synchronized String newMobile() {
        // Each call adds one to the counter plus a time-based multiple of 1000, so numbers differ
        // within a run and between runs; e.g. counter 1 and nanoTime % 1000000 of 123456 give
        // 9000000000 + 1 + 123456000 = 9123456001.
        return String.valueOf(9000000000L + (++lastMobile) + 1000L * (System.nanoTime() % 1000000));
    }

    /** Posts a form to the backend stand-in, as a second phone would, and returns its JSON. */
    protected static String post(String endpoint, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // fields alternate name and value, so an odd count throws at fields[i + 1]; ("username",
        // "Kiran", "mobile", "900") becomes "username=Kiran&mobile=900", with spaces encoded as
        // '+'.
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8"))
                    .append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.baseUrl() + endpoint).openConnection();
        // Asking for output turns the request into a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // getInputStream throws on an error status, so a refused request fails the calling test
        // with an IOException instead of returning a body.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies until read reports the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }

    /** Registers a new user at the backend and returns the mobile number. */
    protected static String registerUser(String name) throws Exception {
        String mobile = newMobile();
        // The backend's answer is ignored; the "key-" prefix matches the keys other tests give
        // User objects.
        post("register", "username", name, "mobile", mobile, "key", "key-" + mobile);
        return mobile;
    }

    /** Stores a signed-in user on this phone, as Register and Login do. */
    protected static void signIn(String mobile, String name) {
        // commit writes synchronously, so a screen built on the very next line already reads this
        // user.
        app().getSharedPreferences(app().getString(R.string.app_preferences), Context.MODE_PRIVATE).edit()
                .putString(app().getString(R.string.usermobile), mobile)
                .putString(app().getString(R.string.username), name).commit();
    }

    /** Runs the main looper, letting its clock move on, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        // The condition is checked before any idling, so one that already holds returns at once,
        // and an exception or failed assertion thrown inside it ends the wait and fails the test.
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            // idleFor moves the main looper's clock 100 ms and runs whatever falls due, so posted
            // delays pass; the short real sleep gives network threads time to deliver their
            // answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** Starts the launcher screen with its permissions allowed and returns the screen it opens. */
    protected static Activity startApp() throws Exception {
        // Granted first so the launcher screen needs no permission answer before moving on;
        // StartTest covers the case without them.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        Robolectric.buildActivity(DoodsSplashScreen.class).setup();
        // peek leaves the intent in place, so getNextStartedActivity on the next line still takes
        // it.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return follow(shadowOf(app()).getNextStartedActivity());
    }

    /** Opens the screen an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Intent intent) throws Exception {
        // Needs an explicit intent, since one without a component throws here; the caller's T must
        // match the named class or the cast fails later.
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // The intent goes to the controller so the screen's getIntent carries its extras; setup
        // takes it through create, start and resume.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The texts of the shown text views under a view, one line each. */
    protected static String texts(View view) {
        // A hidden or gone view yields nothing, its children included.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // Empty text views are skipped and the walk is depth-first in child order, so a row
        // holding a name and a number gives "Ravi\n" + number + "\n".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Draws a screen into a PNG file (needs native graphics). */
    protected static void screenshot(Activity screen, File png) throws Exception {
        View root = screen.getWindow().getDecorView();
        // A view never laid out has zero size and createBitmap refuses a zero width or height,
        // hence the floor of one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
