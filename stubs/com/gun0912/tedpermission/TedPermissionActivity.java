// Stand-in for TedPermission's request screen (not served by any registry here): asks for the
// permissions, shows the denied message on a refusal and calls the listener back.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import java.util.ArrayList;

public class TedPermissionActivity extends Activity {

    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_DENIED_MESSAGE = "denied_message";
    static PermissionListener sListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this,
                    getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        PermissionListener listener = sListener;
        sListener = null;
        finish();
        if (listener == null) {
            return;
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            int message = getIntent().getIntExtra(EXTRA_DENIED_MESSAGE, 0);
            if (message != 0) {
                // The denied message appears only as a toast here, with no way to open the app
                // settings, unlike TedPermission, which shows it in a dialog that can.
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            listener.onPermissionDenied(denied);
        }
    }
}
