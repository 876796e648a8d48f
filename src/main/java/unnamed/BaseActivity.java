/*
 * Runtime permissions are checked in requestAppPermissions and answered in
 * onRequestPermissionsResult, and both lead to onPermissionsGranted under the caller's request
 * code. If every permission is already held, the hook runs at once, before requestAppPermissions
 * returns. Otherwise only the missing permissions are requested, either straight away or after a
 * Snackbar tap. A denial or a cancelled dialog produces no callback at all, so subclasses hear
 * only of full success.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen: asks for the runtime permissions that are not yet granted, shows the
 * rationale text when one is due, and calls onPermissionsGranted once all are granted.
 */
public class BaseActivity extends AppCompatActivity {

    public void requestAppPermissions(String[] permissions, int rationaleStringId, final int requestCode) {
        List<String> missing = new ArrayList<>();
        boolean showRationale = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
                // One missing permission that needs a rationale is enough to show the Snackbar for
                // the whole request.
                showRationale = showRationale || ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            }
        }
        if (missing.isEmpty()) {
            // Runs synchronously, so a subclass calling this from onCreate gets the callback
            // before the call returns.
            onPermissionsGranted(requestCode);
            return;
        }
        // Only permissions not yet held are sent, so the system dialog never asks again for one
        // already granted.
        final String[] request = missing.toArray(new String[0]);
        if (showRationale) {
            // The indefinite Snackbar stays until dismissed, and nothing is requested unless the
            // user taps GRANT.
            Snackbar.make(findViewById(android.R.id.content), rationaleStringId, Snackbar.LENGTH_INDEFINITE)
                    .setAction("GRANT", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(BaseActivity.this, request, requestCode);
                        }
                    }).show();
        } else {
            ActivityCompat.requestPermissions(this, request, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The system returns empty results when the request was interrupted, so this is treated as
        // neither a grant nor a denial.
        if (grantResults.length == 0) {
            return;
        }
        // Any single denial ends the method with no callback. For example, two results where one
        // is denied call nothing.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        onPermissionsGranted(requestCode);
    }

    /**
     * Called with the request code once every asked permission is granted.
     */
    public void onPermissionsGranted(int requestCode) {
    }
}
