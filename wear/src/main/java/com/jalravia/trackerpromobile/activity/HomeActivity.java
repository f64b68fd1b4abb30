/*
 * Decides whether the watch app can go on, based on whether a reachable paired device advertises
 * the companion-app capability. On resume it registers a capability listener and also asks the
 * capability client once for reachable nodes. Both paths store a node in mAndroidPhoneNodeWithApp
 * and call verifyNodeAndUpdateUI, which either opens MainActivity and finishes, or replaces the
 * loading view with the no-app view. From that view the install button sends a remote store intent
 * to the phone, and mResultReceiver shows a success or failure overlay for it. The listener is
 * removed again in onPause.
 */
package com.jalravia.trackerpromobile.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.wearable.phone.PhoneDeviceType;
import android.support.wearable.view.ConfirmationOverlay;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.wearable.intent.RemoteIntent;
import com.jalravia.trackerpromobile.R;

import java.util.Iterator;
import java.util.Set;

public class HomeActivity extends AppCompatActivity implements
        CapabilityClient.OnCapabilityChangedListener {

    private static final String TAG = "HomeActivity";
    /**
     * Capability name used both for the one-off query and for the listener; a node counts as
     * having the phone app when it advertises this name.
     */
    private static final String CAPABILITY_PHONE_APP = "check_handheld_app";
    private static final String ANDROID_MARKET_APP_URI = "market://details?id=com.jalravia.trackerpromobile";
    private static final String APP_STORE_APP_URI = "https://itunes.apple.com/us/app";

    /**
     * Holds the node picked from the latest capability result. Null means no node was found, which
     * verifyNodeAndUpdateUI treats as the app not being installed.
     */
    private Node mAndroidPhoneNodeWithApp;
    LinearLayout loadingLayout, noAppLayout;
    Button installBtn;
    /**
     * new Handler() binds to the looper of the thread that builds the activity, which is the main
     * thread, so onReceiveResult runs there and can show overlays.
     */
    private final ResultReceiver mResultReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case RemoteIntent.RESULT_OK:
                    new ConfirmationOverlay().showOn(HomeActivity.this);
                    break;
                case RemoteIntent.RESULT_FAILED:
                    new ConfirmationOverlay()
                            .setType(ConfirmationOverlay.FAILURE_ANIMATION)
                            .showOn(HomeActivity.this);
                    break;
                default:
                    // Only the two RemoteIntent result codes are expected; anything else raises an
                    // IllegalStateException.
                    throw new IllegalStateException("Unexpected result " + resultCode);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        loadingLayout = findViewById(R.id.connectionCheckingView);
        noAppLayout = findViewById(R.id.noAppInstalledView);
        installBtn = findViewById(R.id.installBtn);
        installBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppStoreOnPhone();
            }
        });
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause()");

        super.onPause();
        // Mirrors the addListener call in onResume, so capability changes are handled only between
        // resume and pause.
        Wearable.getCapabilityClient(this).removeListener(this, CAPABILITY_PHONE_APP);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");

        super.onResume();
        // The listener is registered before the one-off query, so a change that arrives while the
        // query runs still reaches onCapabilityChanged; both routes end in verifyNodeAndUpdateUI.
        Wearable.getCapabilityClient(this).addListener(this, CAPABILITY_PHONE_APP);
        checkIfPhoneHasApp();
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        Log.d(TAG, "onCapabilityChanged(): " + capabilityInfo);

        mAndroidPhoneNodeWithApp = pickBestNodeId(capabilityInfo.getNodes());
        verifyNodeAndUpdateUI();
    }

    private void checkIfPhoneHasApp() {
        Log.d(TAG, "checkIfPhoneHasApp()");

        // FILTER_REACHABLE limits the result to nodes that are connected now, so a paired but
        // disconnected phone gives an empty set and the no-app view.
        Task<CapabilityInfo> capabilityInfoTask = Wearable.getCapabilityClient(this)
                .getCapability(CAPABILITY_PHONE_APP, CapabilityClient.FILTER_REACHABLE);

        capabilityInfoTask.addOnCompleteListener(new OnCompleteListener<CapabilityInfo>() {
            @Override
            public void onComplete(Task<CapabilityInfo> task) {

                if (task.isSuccessful()) {
                    Log.d(TAG, "Capability request succeeded.");
                    CapabilityInfo capabilityInfo = task.getResult();
                    mAndroidPhoneNodeWithApp = pickBestNodeId(capabilityInfo.getNodes());
                } else {
                    // On failure mAndroidPhoneNodeWithApp keeps its earlier value, so a node found
                    // by a previous result still leads to MainActivity.
                    Log.d(TAG, "Capability request failed to return any results.");
                }
                verifyNodeAndUpdateUI();
            }
        });
    }
    /**
     * When several nodes advertise the capability, set iteration order decides which one wins;
     * callers only test the result against null.
     */
    private Node pickBestNodeId(Set<Node> nodes) {
        Log.d(TAG, "pickBestNodeId(): " + nodes);

        Node bestNodeId = null;
        // Takes the last node of the set, or null if there is none
        for (Node node : nodes) {
            bestNodeId = node;
        }
        return bestNodeId;
    }


    private void verifyNodeAndUpdateUI() {
        if (mAndroidPhoneNodeWithApp != null) {
            Log.d(TAG, "App installed.");
            // finish removes the check screen from the back stack, so pressing back in
            // MainActivity does not come back here.
            startActivity(new Intent(HomeActivity.this, MainActivity.class));
            finish();

        } else {
            Log.d(TAG, "App not installed.");
            // INVISIBLE rather than GONE keeps the loading layout's space in the layout while the
            // no-app view is shown.
            loadingLayout.setVisibility(View.INVISIBLE);
            noAppLayout.setVisibility(View.VISIBLE);

        }
    }

    private void openAppStoreOnPhone() {
        Log.d(TAG, "openAppInStoreOnPhone()");

        // Only Android and iOS phones get a store intent; an unknown type just logs, and no
        // overlay appears.
        switch (PhoneDeviceType.getPhoneDeviceType(getApplicationContext())) {
            case PhoneDeviceType.DEVICE_TYPE_ANDROID:
                Log.d(TAG, "\tDEVICE_TYPE_ANDROID");

                // Create Remote Intent to open Play Store listing of app on remote device.
                Intent intentAndroid =
                        new Intent(Intent.ACTION_VIEW)
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                                .setData(Uri.parse(ANDROID_MARKET_APP_URI));

                // The intent opens on the connected phone, not on the watch; mResultReceiver
                // reports whether it was delivered.
                RemoteIntent.startRemoteActivity(
                        getApplicationContext(),
                        intentAndroid,
                        mResultReceiver);
                break;

            case PhoneDeviceType.DEVICE_TYPE_IOS:
                Log.d(TAG, "\tDEVICE_TYPE_IOS");

                // Create Remote Intent to open App Store listing of app on iPhone.
                Intent intentIOS =
                        new Intent(Intent.ACTION_VIEW)
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                                .setData(Uri.parse(APP_STORE_APP_URI));

                RemoteIntent.startRemoteActivity(
                        getApplicationContext(),
                        intentIOS,
                        mResultReceiver);
                break;

            case PhoneDeviceType.DEVICE_TYPE_ERROR_UNKNOWN:
                Log.d(TAG, "\tDEVICE_TYPE_ERROR_UNKNOWN");
                break;
        }
    }
}
