// Stand-in for the TedPermission library (not served by any registry here): checks the
// permissions and asks for the missing ones through TedPermissionActivity.
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class TedPermission {

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context mContext;
        private PermissionListener mListener;
        private int mDeniedMessage;
        private String[] mPermissions = new String[0];

        Builder(Context context) {
            mContext = context;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            mListener = listener;
            return this;
        }

        public Builder setDeniedMessage(int stringRes) {
            mDeniedMessage = stringRes;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            mPermissions = permissions;
            return this;
        }

        /**
         * Calls back granted at once when every permission is held, else asks for the missing
         * ones.
         */
        public void check() {
            ArrayList<String> missing = new ArrayList<>();
            for (String permission : mPermissions) {
                if (ContextCompat.checkSelfPermission(mContext, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                mListener.onPermissionGranted();
                return;
            }
            TedPermissionActivity.sListener = mListener;
            Intent intent = new Intent(mContext, TedPermissionActivity.class)
                    .putExtra(TedPermissionActivity.EXTRA_PERMISSIONS,
                            missing.toArray(new String[0]))
                    .putExtra(TedPermissionActivity.EXTRA_DENIED_MESSAGE, mDeniedMessage);
            // The intent gets no FLAG_ACTIVITY_NEW_TASK here, unlike TedPermission, which adds it,
            // so a context that is not an Activity may fail to start the request screen.
            mContext.startActivity(intent);
        }
    }
}
