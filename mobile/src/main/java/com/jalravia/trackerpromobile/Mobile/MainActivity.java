/*
 * Splash screen that waits SPLASH_TIMEOUT ms, then opens the dashboard if a database name is
 * stored and the last sync was under 24 hours ago, or the login screen otherwise. The delayed
 * check is posted on the handler and cleared in onDestroy, so it never runs after the activity is
 * destroyed.
 */
package com.jalravia.trackerpromobile.Mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.jalravia.trackerpromobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity  {

    private String TAG = MainActivity.class.getSimpleName();
    private IResult mResultCallback = null;
    private ApiManager apiManager;

    ProgressBar progressBar;
    private static int SPLASH_TIMEOUT = 500;
    private final Handler handler = new Handler();

    Helpers helpers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        helpers = new Helpers();
        progressBar = findViewById(R.id.progressBar);

        launchLoginActivity();

    }

    private void launchLoginActivity() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // && short-circuits, so the sync date is parsed only when a database name
                    // exists.
                    if(isAlreadyLoggedIn() && isCustomerActiveSinceYesterday()){

                        navigateTo(DashboardActivity.class);
                    }else{
                        navigateTo(LoginActivity.class);
                    }

                } catch (ParseException e) {
                    // When parsing fails, neither screen is opened and the splash stays.
                    e.printStackTrace();
                }

            }
        }, SPLASH_TIMEOUT);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void navigateTo(Class activity) {
        Intent intent = new Intent(this, activity);
        startActivity(intent);
        // Finishing removes the splash from the back stack.
        finish();
    }

    private Boolean isCustomerActiveSinceYesterday() throws ParseException {
        String lastSyncedDateStr = Helpers.getLastSyncedDtTime(MainActivity.this);
        // An empty value means no sync is recorded, which sends the user to login.
        if(lastSyncedDateStr.isEmpty())
            return false;

        Date currentDate = new Date(System.currentTimeMillis());
        // The 12-hour "hh" needs the "a" marker, for example "05/03/24 09:15 PM".
        Date lastSyncDate=new SimpleDateFormat("dd/MM/yy hh:mm a", Locale.US).parse(lastSyncedDateStr);
        long different = currentDate.getTime() - lastSyncDate.getTime();

        // toHours truncates, so 23 h 59 min gives 23 and still counts as active. A future sync
        // time gives negative hours, which also passes.
        long hours = TimeUnit.MILLISECONDS.toHours(different);

        if(hours < 24)
            return true;
        else
            return false;
    }

    private  Boolean isAlreadyLoggedIn(){
        String dbName = Helpers.getDBName( MainActivity.this);

        if(!dbName.isEmpty())
            return true;
        else
            return  false;
    }

    
}
