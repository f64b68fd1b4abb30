/*
 * Shared base for the app's activities: it builds alert dialogs and a custom toast, schedules or
 * cancels the background location job through JobScheduler, checks and requests location
 * permissions, posts notifications and reports connectivity. The shared Helpers.isServiceRunning
 * flag guards scheduling, and stopLocationService clears it so a later startLocationService can
 * schedule again. The job delay is derived from Helpers.trackingInterval.
 */
package com.jalravia.trackerpromobile.Mobile

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.PersistableBundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.jalravia.trackerpromobile.Mobile.LocationServices.LocationJobService
import com.jalravia.trackerpromobile.R

open class BaseActivity : AppCompatActivity() {

    /**
     * Coordinates are held as text, and both start as empty strings.
     */
    var lat: String = ""
    var lng: String = ""

    open fun showDialog(
        context: Context,
        title: String,
        msg: String,
        negativeBtn: String,
        positiveBtn: String
    ) {
        // The dialog is built on this activity rather than on the passed context, and the two
        // button labels are fixed as Ok and Cancel.
        val alertDialog = AlertDialog.Builder(this@BaseActivity)
        alertDialog.setTitle(title)
        alertDialog.setMessage(msg)
        alertDialog.setCancelable(true)

        // Ok launches an ACTION_VIEW intent for a fixed support web page, normally opening a
        // browser, and then closes the dialog.
        alertDialog.setPositiveButton(
            "Ok"
        ) { dialog, _ ->
            val browse = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://support.vendor.example/portal/en/kb/articles/how-to-change-passwords-and-add-new-users")
            )
            startActivity(browse)
            dialog.dismiss() 
        }
        alertDialog.setNegativeButton(
            "Cancel"
        ) { dialog, _ ->
            dialog.dismiss()
        }

        alertDialog.create().show()

    }
    fun showErrorDialog(
        context: Context,
        title: String,
        msg: String

    ) {
        // Only one button is shown, labelled Ok but placed in the negative slot, and it just
        // closes the dialog; setCancelable(true) also lets back or an outside tap close it.
        val alertDialog = AlertDialog.Builder(this@BaseActivity)
        alertDialog.setTitle(title)
        alertDialog.setMessage(msg)
        alertDialog.setCancelable(true)
        alertDialog.setNegativeButton(
            "Ok"
        ) { dialog, _ ->
            dialog.dismiss()
        }
        alertDialog.create().show()

    }

    open fun showToast(message: String) {
        val mLayoutInflater = LayoutInflater.from(this)
        val mView = mLayoutInflater.inflate(
            R.layout.custom_toast,
            findViewById(R.id.custom_toast_container)
        )
        val text: TextView = mView.findViewById(R.id.text)
        text.setText(message)
        val myToast = Toast(applicationContext)
        myToast.setDuration(Toast.LENGTH_SHORT);
        // Top gravity combined with FILL_HORIZONTAL stretches the toast across the full width at
        // the top edge.
        myToast.setGravity(
            Gravity.TOP or
                    Gravity.FILL_HORIZONTAL,
            0, 0
        );
        myToast.setView(mView);
        myToast.show()
    }


    fun startLocationService() {
       
        // Nothing is scheduled while the shared flag reports the service as running, and this
        // method never sets that flag itself.
        if (!Helpers.isServiceRunning) {
           
            val componentName = ComponentName(applicationContext, LocationJobService::class.java)
            val persistableBundle = PersistableBundle()
            persistableBundle.putInt("number", 10)
            // Half of the tracking interval (minutes), in milliseconds
            val interval = (Helpers.trackingInterval.toInt() * 1000 * 60/2).toLong()
            // Minimum latency and override deadline are the same value, so the job runs once after
            // that delay rather than repeating; a tracking interval of 10 gives 10*1000*60/2 =
            // 300000 ms, which is five minutes. Job id 101 makes a new schedule replace any
            // pending job with that id, and setPersisted keeps the job across reboots.
            val jobBuilder = JobInfo.Builder(101, componentName)
                .setExtras(persistableBundle)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setMinimumLatency(interval)
                .setOverrideDeadline(interval)



            val jobScheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val resultCode = jobScheduler.schedule(jobBuilder.build())
            // Success and failure are both only logged, so the caller gets no signal of the
            // outcome.
            if (resultCode == JobScheduler.RESULT_SUCCESS) {
                Log.e("Job Service", "Success")
            } else {
                Log.e("Job Service", "Failed")

            }

        }
    }

    fun stopLocationService() {
        val jobScheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // cancelAll drops every job this app has scheduled, not only id 101.
        jobScheduler.cancelAll()
        Helpers.isServiceRunning = false
    }

    fun checkLocationPermission(): Boolean? {
        val fineLocationStatusCode = ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val coarseLocationStatusCode = ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // Returns true only when both fine and coarse location are granted, and the nullable
        // return type is never null here.
        return fineLocationStatusCode == PackageManager.PERMISSION_GRANTED
                && coarseLocationStatusCode == PackageManager.PERMISSION_GRANTED
    }


    fun requestLocationPermission() {
        // The request code is what onRequestPermissionsResult receives for this request.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            DashboardActivity.MY_PERMISSIONS_REQUEST_LOCATION
        )

    }

    fun notifyThis(
        context: Context,
        title: String?,
        message: String?,
        intent: Intent?,
        reqCode: Int
    ) {
        // reqCode is both the PendingIntent request code and the notification id, so posting again
        // with the same code replaces the earlier notification.
        val pendingIntent =
            PendingIntent.getActivity(context, reqCode, intent, PendingIntent.FLAG_IMMUTABLE)
        val CHANNEL_ID = "channel_name"
        val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.splash)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(pendingIntent)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager

        // Channels exist only from Android O onward and must be registered before notify, and
        // registering the same channel id again does not create a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = "Channel Name"
            val importance: Int = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(CHANNEL_ID, name, importance)
            notificationManager.createNotificationChannel(mChannel)
        }
        notificationManager.notify(reqCode, notificationBuilder.build())
        Log.d("showNotification", "showNotification: $reqCode")

    }


    fun isOnline(): Boolean {
        val connMgr = applicationContext.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager

        val networkCapabilities = connMgr.activeNetwork
        // When there is no active network the capabilities are null, and the method returns false
        // at once.
        val actNw = connMgr.getNetworkCapabilities(networkCapabilities) ?: return false
        // Cellular, Wi-Fi and Ethernet each yield true, and only the logged message differs; any
        // other transport yields false. The check looks at the transport, not at whether internet
        // access was validated.
        return when {
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                true.also {
                    Log.i(
                        "Internet",
                        "NetworkCapabilities.TRANSPORT_CELLULAR"
                    )
                }
            }
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                true.also { Log.i("Internet", "NetworkCapabilities.TRANSPORT_WIFI") }
            }
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                true.also {
                    Log.i(
                        "Internet",
                        "NetworkCapabilities.TRANSPORT_ETHERNET"
                    )
                }
            }
            else -> false
        }
    }


}
