/*
 * Bridges Android runtime permissions to Unity: it checks one permission, asks for a set of
 * permissions, and opens the app's system settings page. Each request goes through a fragment that
 * has no view. The fragment asks for the permissions when it is first created and keeps its
 * permission names and callback object name across recreation in the saved state bundle. When the
 * result arrives, it sends one Unity message per permission to the named game object and then
 * removes itself. Below API 23 permissions are granted at install, so checks return true and
 * requests report every name as granted at once.
 */
package com.tallevel.unity.androidpermissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

public class PermissionManager {

    private static final String UNITY_PERMISSION_GRANTED_CALLBACK_METHOD_NAME = "OnPermissionGranted";
    private static final String UNITY_PERMISSION_DENIED_CALLBACK_METHOD_NAME = "OnPermissionDenied";
    private static final String UNITY_PERMISSION_DENIED_DONT_ASK_AGAIN_CALLBACK_METHOD_NAME = "OnPermissionDeniedAndDontAskAgainChecked";
    /**
     * Marks this fragment's request, so results carrying any other request code are ignored in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 0x3E0F;

    @TargetApi(Build.VERSION_CODES.M)
    public boolean isPermissionGranted(Activity activity, String permissionName) {
        // Before API 23 there is no runtime check to make, so any permission counts as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            if (activity != null) {
                return activity.checkSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
            } else {
                // With no activity the check cannot run, so the answer is not granted.
                return false;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissionAsync(Activity activity, String[] permissionNames, String unityCallbackGameObjectName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // A null callback name means the request is still made but nothing is reported back.
            if (unityCallbackGameObjectName != null) {
                for (int i = 0; i < permissionNames.length; i++) {
                    UnityPlayer.UnitySendMessage(unityCallbackGameObjectName, UNITY_PERMISSION_GRANTED_CALLBACK_METHOD_NAME,
                            permissionNames[i]);
                }
            }
        } else {
            // With a null activity or null names nothing happens, and Unity gets no callback at
            // all.
            if (activity != null && permissionNames != null) {
                PermissionsFragment fragment = PermissionsFragment.newInstance(permissionNames, unityCallbackGameObjectName);
                // Container id 0 adds the fragment without a view; commit is asynchronous, so the
                // request only starts once the fragment's onCreate runs.
                activity.getFragmentManager().beginTransaction().add(0, fragment).commit();
            }
        }
    }

    public void showSettingsActivity(Activity activity) {
        Intent intent = new Intent();

        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" Uri holding this app's package name makes the details screen open for this
        // app.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));

        activity.startActivity(intent);
    }

    // Fragment

    public static class PermissionsFragment extends Fragment {

        private String[] mPermissionNames;
        private String mUnityCallbackGameObjectName = null;

        public static PermissionsFragment newInstance(String[] permissionNames, String unityCallbackGameObjectName) {
            PermissionsFragment fragment = new PermissionsFragment();
            fragment.setArgs(permissionNames, unityCallbackGameObjectName);
            return fragment;
        }

        /**
         * Must run before the fragment is created, because onCreate passes mPermissionNames
         * straight to requestPermissions.
         */
        public void setArgs(String[] permissionNames, String unityCallbackGameObjectName) {
            mPermissionNames = permissionNames;
            mUnityCallbackGameObjectName = unityCallbackGameObjectName;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (savedInstanceState != null) {
                // Reads back the same keys onSaveInstanceState wrote, so a recreated fragment
                // still knows whom to notify.
                mPermissionNames = savedInstanceState.getStringArray("permissions");
                mUnityCallbackGameObjectName = savedInstanceState.getString("callbackGameObjectName");
            } else {
                // Only a new fragment asks: a recreated one waits for the answer to the request
                // it already made.
                requestPermissions(mPermissionNames, PERMISSIONS_REQUEST_CODE);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putStringArray("permissions", mPermissionNames);
            outState.putString("callbackGameObjectName", mUnityCallbackGameObjectName);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {

            if (requestCode != PERMISSIONS_REQUEST_CODE) {
                return;
            }

            if (mUnityCallbackGameObjectName != null) {
                // Bounded by both arrays; a cancelled request delivers empty arrays, which sends
                // no messages but still removes the fragment.
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        UnityPlayer.UnitySendMessage(mUnityCallbackGameObjectName, UNITY_PERMISSION_GRANTED_CALLBACK_METHOD_NAME,
                                permissions[i]);
                    } else {
                        // After a denial, a false rationale flag is reported as "don't ask again";
                        // for example, the first denial with the box unchecked returns true and
                        // goes to OnPermissionDenied.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[i])) {
                            UnityPlayer.UnitySendMessage(mUnityCallbackGameObjectName, UNITY_PERMISSION_DENIED_DONT_ASK_AGAIN_CALLBACK_METHOD_NAME,
                                    permissions[i]);
                        } else {
                            UnityPlayer.UnitySendMessage(mUnityCallbackGameObjectName, UNITY_PERMISSION_DENIED_CALLBACK_METHOD_NAME,
                                    permissions[i]);
                        }
                    }
                }

            }

            // Runs even without a callback name, so each fragment serves exactly one request.
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }
}
