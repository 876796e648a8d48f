/*
 * These Robolectric tests drive the login and register screens against a test backend. They check
 * the field errors, the screen started next, the values saved in preferences, and the push token
 * the server ends up holding for the number. The helpers type into a field and click a button,
 * wait for and check the next started activity, and read a stored preference. keyAtBackend reads
 * the server's copy of a user's push key through another user's contact list, because that list is
 * where the server returns the fcm field.
 */
package com.allaro.com.doodsapp;

import android.content.Context;
import android.widget.EditText;

import com.allaro.com.doodsapp.activity.Login;
import com.allaro.com.doodsapp.activity.Register;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import unnamed.ApiService;
import unnamed.RetrofitClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    /**
     * Returns null when the key was never written, which is how a failed login is shown to have
     * stored nothing.
     */
    private static String stored(int key) {
        return app().getSharedPreferences(app().getString(R.string.app_preferences), Context.MODE_PRIVATE)
                .getString(app().getString(key), null);
    }

    /**
     * Returns the field's error after the click. Null means validation passed and the request was
     * sent.
     */
    private static CharSequence submit(EditText field, String text, int button) {
        field.setText(text);
        field.getRootView().findViewById(button).performClick();
        return field.getError();
    }

    /**
     * Peeks first so the class check does not consume the intent. getNextStartedActivity then
     * takes it, so the next call sees the following screen.
     */
    private static <T> T next(Class<T> screen) throws Exception {
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(screen.getName(), shadowOf(app()).peekNextStartedActivity().getComponent().getClassName());
        return screen.cast(follow(shadowOf(app()).getNextStartedActivity()));
    }

    /** The push key the backend holds for a mobile, as a contact of another user sees it. */
    private static String keyAtBackend(String mobile) throws Exception {
        // A second user is registered so that the mobile can be uploaded as that user's contact.
        String friend = registerUser("Friend");
        ApiService api = RetrofitClient.getClient().create(ApiService.class);
        // A header row plus one contact, so the list read back holds only this mobile at index 0.
        RequestBody csv = RequestBody.create(MediaType.parse("text/csv"), "Contact Name,Phone Number\nX," + mobile + "\n");
        api.uploadFile(RequestBody.create(MediaType.parse("text/plain"), friend),
                MultipartBody.Part.createFormData("file", "c.csv", csv)).execute();
        return api.getAllUsers(friend).execute().body().getUsers().get(0).getFcm();
    }

    @Test
    public void newUserRegistersFromLoginsLink() throws Exception {
        Login login = (Login) startApp();
        login.findViewById(R.id.label_register).performClick();
        // The link finishes Login rather than stacking Register on top of it.
        assertTrue(login.isFinishing());
        Register register = next(Register.class);

        EditText name = register.findViewById(R.id.username);
        EditText mobile = register.findViewById(R.id.mobile_no);
        // The name is validated before the mobile, so the name must be filled for the mobile
        // errors to appear.
        assertEquals("Name Required", submit(name, "", R.id.register_button).toString());
        name.setText("Asha");
        assertEquals("Mobile Number Required", submit(mobile, "", R.id.register_button).toString());
        assertEquals("Invalid Mobile Number", submit(mobile, "98765", R.id.register_button).toString());
        // Failed validation starts no screen.
        assertNull(shadowOf(app()).peekNextStartedActivity());
        // The next backend call fails with status 500. The error toast shows the status text, and
        // the progress dialog is closed.
        backend.failNext(500);
        assertNull(submit(mobile, newMobile(), R.id.register_button));
        waitFor(() -> "Internal Server Error".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        String number = newMobile();
        assertNull(submit(mobile, number, R.id.register_button));
        next(DoodsDashboard.class);
        assertTrue(register.isFinishing());
        assertEquals(number, stored(R.string.usermobile));
        assertEquals("Asha", stored(R.string.username));
        // Without a stored regId, registration sends the device's Firebase token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), keyAtBackend(number));
    }

    @Test
    public void registeredUserLogsInToFilledDashboard() throws Exception {
        String number = registerUser("Ravi"), other = registerUser("Om");
        // One task each way between the two users, so both dashboard lists have an entry to wait
        // for.
        DashboardTest.give(other, number, "Buy milk");
        DashboardTest.give(number, other, "Call plumber");
        // commit writes synchronously. Line-level check: the backend is expected to hold this
        // stored value, so login sends the saved regId rather than the Firebase token.
        app().getSharedPreferences(app().getString(R.string.app_preferences), Context.MODE_PRIVATE).edit()
                .putString("regId", "token-" + number).commit();
        Login login = (Login) startApp();
        assertNull(submit(login.findViewById(R.id.mobile_no), number, R.id.login_button));
        DoodsDashboard dash = next(DoodsDashboard.class);
        waitFor(() -> DashboardTest.shown(dash, R.id.listviewmytasks).contains("Buy milk")
                && DashboardTest.shown(dash, R.id.listviewpostedtasks).contains("Call plumber"));
        assertTrue(login.isFinishing());
        assertEquals(number, stored(R.string.usermobile));
        assertEquals("Ravi", stored(R.string.username));
        assertEquals("token-" + number, keyAtBackend(number));
    }

    @Test
    public void loginOpenedFromRegistersLinkSendsPushToken() throws Exception {
        String number = registerUser("Sita");
        startApp().findViewById(R.id.label_register).performClick();
        next(Register.class).findViewById(R.id.label_already_registered).performClick();
        submit(next(Login.class).findViewById(R.id.mobile_no), number, R.id.login_button);
        next(DoodsDashboard.class);
        // No regId was stored, so login reached through the register screen must send the Firebase
        // token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), keyAtBackend(number));
    }

    @Test
    public void loginRejectsBadOrUnknownMobile() throws Exception {
        Login login = (Login) startApp();
        EditText mobile = login.findViewById(R.id.mobile_no);
        assertEquals("Mobile Number Required", submit(mobile, "", R.id.login_button).toString());
        assertEquals("Invalid Mobile Number", submit(mobile, "12345", R.id.login_button).toString());
        // A valid but unregistered number passes validation, and the server's rejection arrives as
        // a toast.
        assertNull(submit(mobile, newMobile(), R.id.login_button));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This mobile number is not registered", ShadowToast.getTextOfLatestToast());
        // Nothing is started and no mobile is saved after the rejection.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNull(stored(R.string.usermobile));
    }
}
