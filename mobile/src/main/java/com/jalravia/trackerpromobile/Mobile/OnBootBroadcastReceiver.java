package com.jalravia.trackerpromobile.Mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootBroadcastReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        Intent i = new Intent("com.jalravia.trackerpromobile");
        i.setClass(context, DashboardActivity.class);
        context.startService(i);
    }
}
