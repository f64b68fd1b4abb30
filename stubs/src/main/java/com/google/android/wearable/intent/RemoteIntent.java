// Stand-in for com.google.android.wearable.intent.RemoteIntent (Wearable Support Library, not served by any
// registry): not the real library. Hands on to androidx.wear.remote.interactions.RemoteActivityHelper and
// reports its outcome to the ResultReceiver.
package com.google.android.wearable.intent;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import androidx.wear.remote.interactions.RemoteActivityHelper;

import com.google.common.util.concurrent.ListenableFuture;

public final class RemoteIntent {
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;

    private RemoteIntent() {}

    public static void startRemoteActivity(Context context, Intent intent, ResultReceiver resultReceiver) {
        ListenableFuture<Void> future = new RemoteActivityHelper(context, Runnable::run).startRemoteActivity(intent);
        future.addListener(() -> {
            int resultCode = RESULT_OK;
            try {
                future.get();
            } catch (Exception e) {
                resultCode = RESULT_FAILED;
            }
            resultReceiver.send(resultCode, null);
        }, Runnable::run);
    }
}
