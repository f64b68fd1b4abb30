/*
 * Shows the event timeline of one appointment, lets the engineer add an event to it or stop it,
 * and keeps the shared live-appointment state in Helpers current. onCreate reads the user details
 * and the intent extras, asks for one location fix and starts three requests: live status, current
 * events and event names. Each of these uses ApiClient callbacks and updates the views on reply.
 * currentEventList is shared between the activity and EventsAdapter, and every reload replaces its
 * contents. Stopping and saving both send the last fix stored in Helpers.location, along with the
 * address found for it, and then reload the timeline.
 */
package com.jalravia.trackerpromobile.Mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.material.textfield.TextInputLayout
import com.jalravia.trackerpromobile.Model.AppointmentStatusResponseModel
import com.jalravia.trackerpromobile.Model.CurrentEventDetails
import com.jalravia.trackerpromobile.Model.CurrentEventRequestModel
import com.jalravia.trackerpromobile.Model.CurrentEventResponseModel
import com.jalravia.trackerpromobile.Model.EventRequestModel
import com.jalravia.trackerpromobile.Model.EventResponseModel
import com.jalravia.trackerpromobile.Model.SaveLiveEventRequestModel
import com.jalravia.trackerpromobile.Model.SaveLiveEventResponseModel
import com.jalravia.trackerpromobile.Model.StartAppointmentRequestModel
import com.jalravia.trackerpromobile.Model.StartAppointmentResponseModel
import com.jalravia.trackerpromobile.Networking.ApiClient
import com.jalravia.trackerpromobile.R

import java.io.IOException
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TrackAppointmentActivity : BaseActivity() {
    /**
     * Id of the appointment whose events are listed, saved and stopped. It stays 0 when the intent
     * carries no usable "Id" extra.
     */
    var jobId: Int = 0
    lateinit var listView: ListView
    lateinit var eventDropdown: TextInputLayout
    lateinit var eventDescription: TextInputLayout
    lateinit var progressBar: ProgressBar
    private lateinit var adapter: ArrayAdapter<String>
    lateinit var addEventLayout: LinearLayout
    lateinit var bottomBtnContainer: LinearLayout
    /**
     * When true, the bottom buttons are hidden from the start, so the appointment can no longer be
     * stopped or given new events here.
     */
    var isStopped = false

    lateinit var subjectTextView: TextView
    lateinit var titleTextView: TextView
    /**
     * Backing list of the dropdown adapter. getEventNames fills it, and the entry "Others" is
     * handled specially by saveEvent.
     */
    var events = mutableListOf<String>()
    private var broadcastReceiver: BroadcastReceiver? = null
    lateinit var liveEventBar: RelativeLayout
    private lateinit var eventListAdapter: EventsAdapter
    lateinit var dateTextView: TextView
    /**
     * EventsAdapter is handed this same instance and reads it directly, so the list is changed in
     * place and then notifyDataSetChanged is called. It is never reassigned.
     */
    var currentEventList = ArrayList<CurrentEventDetails>()
    /**
     * These three values are sent with the event, stop and save requests, so
     * getUserDetailsFromLocal must fill them before any request is built.
     */
    var dbName = ""
    var engName = ""
    var engId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track_appointment)
        getUserDetailsFromLocal()
        subjectTextView = findViewById(R.id.subjectTextView)
        if(intent.extras != null){
            if (intent.hasExtra("Id")) {
                // The extra may arrive as an Int or a String. A String is parsed with
                // Integer.valueOf, which throws NumberFormatException on non-numeric text. Any
                // other type leaves jobId at 0.
                if(intent.extras!!.get("Id") is Int){
                    jobId = intent.getIntExtra("Id", 0)
                }
                if(intent.extras!!.get("Id") is String){
                    jobId = Integer.valueOf(intent.getStringExtra("Id"))
                }
            }
            if (intent.hasExtra("isStopped")) {
                if(intent.extras!!.get("isStopped") is Boolean){
                    isStopped = intent.getBooleanExtra("isStopped", false)
                }
            }
            // Without a "subject" extra the title of the live appointment held in Helpers is
            // shown. Without any extras the layout's text stays.
            if (intent.hasExtra("subject")) {
                val title = intent.getStringExtra("subject")
                subjectTextView.text = title
            } else {
                subjectTextView.text = Helpers.liveAppointmentTitle
            }
        }
        getCurrentLocation()
        liveEventBar = findViewById(R.id.liveEventBar)
        dateTextView = findViewById(R.id.dateTextView)
        eventDescription = findViewById(R.id.eventDescription)
        progressBar = findViewById(R.id.progressBar)
        addEventLayout = findViewById(R.id.addEventLayout)
        addEventLayout.visibility = View.GONE
        bottomBtnContainer = findViewById(R.id.bottomBtnContainer)
        titleTextView = findViewById(R.id.liveJobTitle)
        // This must come after the intent is read, because isStopped is only set there.
        if(isStopped){
            bottomBtnContainer.visibility = View.GONE
        }
        else{
            bottomBtnContainer.visibility = View.VISIBLE
        }
        listView = findViewById(R.id.trackAppointment_list_view)
        listView.visibility = View.VISIBLE
        eventListAdapter = EventsAdapter(this, currentEventList)
        listView.adapter = eventListAdapter
        // One progress bar covers three requests. getEventNames and getCurrentEvents each hide it
        // on reply, so the first to answer hides it. getLiveAppointmentDetails never touches it.
        this.showProgressBar()
        getLiveAppointmentDetails()
        getCurrentEvents()
        eventDropdown = findViewById(R.id.eventsDropdown)
        // The adapter wraps the empty events list, and getEventNames fills it later and notifies
        // the adapter.
        adapter = ArrayAdapter(this, R.layout.event_item, events)
        (eventDropdown.editText as? AutoCompleteTextView)?.setAdapter(adapter)
        getEventNames()
        setTodayDate()
    }

    override fun onStart() {
        super.onStart()
        // The receiver is created once and reused. It is registered on every onStart and
        // unregistered on every onStop, so an "event_update" broadcast reloads the timeline only
        // while the screen is started.
        if (broadcastReceiver == null) {
            broadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    getCurrentEvents()
                }
            }
        }
        registerReceiver(
            broadcastReceiver,
            IntentFilter("event_update")
        )
    }

    override fun onStop() {
        super.onStop()
        broadcastReceiver?.let { unregisterReceiver(it) }
    }

    private fun getUserDetailsFromLocal() {
        dbName = Helpers.getDBName(this)
        engName = Helpers.getEngineerName(this)
        // The engineer id is converted with toInt, so the value stored locally must be numeric
        // text or a number.
        engId = Helpers.getEngineerID(this).toInt()
    }

    /**
     * Loads the names offered in the event dropdown.
     */
    private fun getEventNames() {
        val request = EventRequestModel(dbName, engName, engId)
        val call = ApiClient(this).getClient().getEvents(request)
        call.enqueue(object : Callback<EventResponseModel> {
            override fun onResponse(
                call: Call<EventResponseModel>,
                response: Response<EventResponseModel>
            ) {
                try {
                    hideProgressBar()
                    val data = response.body()
                    val eventNames = data?.data
                    if (eventNames != null) {
                        // Names are appended, not replaced, and "Others" always goes last. This
                        // holds because the method is called only once, from onCreate.
                        events.addAll(eventNames)
                        events.add("Others")
                        adapter.notifyDataSetChanged()
                    }
                } catch (ex: Exception) {
                    // Any exception here is only logged, and the dropdown keeps what it had.
                    Log.d("Error", ex.localizedMessage)
                }

            }

            override fun onFailure(call: Call<EventResponseModel>, t: Throwable?) {
                showToast("Something went wrong! Please try again")
                hideProgressBar()
            }
        })
    }

    private fun getCurrentEvents() {
        // Cleared only when the response arrives, so each reload replaces the rows, even when
        // two reloads overlap.
        val currentEventRequestData = CurrentEventRequestModel(dbName, engName, engId, jobId)
        val call = ApiClient(this).getClient().getCurrentEvents(currentEventRequestData)
        call.enqueue(object : Callback<CurrentEventResponseModel> {
            override fun onResponse(
                call: Call<CurrentEventResponseModel>,
                response: Response<CurrentEventResponseModel>
            ) {
                hideProgressBar()
                // An error status or an empty answer has no body: the same message as a failure.
                val currentEvents = (response.body() ?: return showToast("Something went wrong! Please try again")).data
                currentEventList.clear()
                if (currentEvents != null) {
                    currentEventList.addAll(currentEvents)
                }
                eventListAdapter.notifyDataSetChanged()
                // Scrolls to the last row, so the newest event is visible after each reload.
                listView.setSelection(eventListAdapter.count - 1)
            }

            override fun onFailure(call: Call<CurrentEventResponseModel>, t: Throwable) {
                hideProgressBar()
                showToast("Something went wrong! Please try again")
            }
        })
    }


    /**
     * Adapter for the timeline rows over the shared event list. Item ids are positions, and every
     * row is inflated anew instead of reusing convertView.
     */
    private class EventsAdapter(
        private val context: Context,
        private val dataSource: ArrayList<CurrentEventDetails>
    ) : BaseAdapter() {

        override fun getCount(): Int {
            return dataSource.size
        }

        override fun getItem(position: Int): Any {
            return dataSource[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val status = getItem(position) as CurrentEventDetails
            val layoutInflater = LayoutInflater.from(context)
            val trackingView = layoutInflater.inflate(R.layout.appointment_item, parent, false)
            val timeTextView = trackingView.findViewById<TextView>(R.id.trackTimeTextView)
            // Keeps the text between "T" and the first dot, so a value ending "T09:30:00.000"
            // gives "09:30:00". The formatter below shows it as "09:30 AM".
            val time = status.CreatedDate.split("T")[1].split(".")[0]
            try{
                val parser = SimpleDateFormat("hh:mm:ss")
                val formatter = SimpleDateFormat("hh:mm a")
                val formattedDate = formatter.format(parser.parse(time))
                timeTextView.text = formattedDate
            }
            catch (ex: Exception){
                // If parsing fails the row keeps the layout's time text and still shows the event
                // name.
                Log.d("error", ex.localizedMessage)
            }

            val descTextView = trackingView.findViewById<TextView>(R.id.detailTextView)
            descTextView.text = status.EventName
            val line = trackingView.findViewById<View>(R.id.verticalLineView)
            // The connector line is hidden on the last row, so the timeline ends at the newest
            // event. Other rows are freshly inflated, so they keep the line.
            if (dataSource.size - 1 == position) {
                line.visibility = View.GONE
            }
            return trackingView
        }
    }

    /**
     * Swaps the list and bottom buttons for the add-event form. hideEventDropDownView reverses
     * this.
     */
    fun onAddEventBtnClicked(view: View) {
        listView.visibility = View.GONE
        addEventLayout.visibility = View.VISIBLE
        bottomBtnContainer.visibility = View.GONE
    }

    fun stopAppointmentTracking(view: View) {
        // Only the OK button goes on to stopAppointment. Cancel just closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("Trackerpro")
            .setMessage("Do you want to stop the appointment?")
            .setPositiveButton(android.R.string.ok) { dialog, whichButton ->
                stopAppointment()
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel) { dialog, whichButton ->
                dialog.dismiss()
            }
            .show()
    }

    private fun stopAppointment() {
        // Without a fix since the app started there is no position to send.
        if (Helpers.location == null) return showErrorDialog(applicationContext, "", "Please turn on your location service to start/stop your appointment.")
        showProgressBar()
        var createdDate = ""
        // LocalDateTime needs API 26, so on older devices createdDate is sent empty. It is local
        // time with a "Z" appended.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createdDate = LocalDateTime.now().toString() + "Z"
        }
        // The address and post code come from Helpers.location, the last fix stored by
        // getCurrentLocation. Both stay empty when no address is found. A geocoder failure sends
        // nothing and shows the message of a failed stop.
        val addressList = try {
            Helpers.getAddressFromLatLng(applicationContext, Helpers.location)
        } catch (ex: IOException) {
            hideProgressBar()
            return showToast("Something went wrong! Please try again")
        }
        var address = ""
        var postCode = ""
        // Only the first geocoder result is used.
        if(!addressList.isNullOrEmpty()){
            address = Helpers.removeCountryFromAddress(addressList[0].getAddressLine(0))
            postCode = addressList[0].postalCode
        }

        // The request model used to start an appointment is sent here with the flags false, true
        // and false, together with the position, time, user details and address.
        val requestData = StartAppointmentRequestModel(
            jobId,
            false,
            true,
            Helpers.location.latitude.toString(),
            Helpers.location.longitude.toString(),
            createdDate,
            dbName,
            engName,
            engId,
            false, address, postCode
        )
        val call = ApiClient(this).getClient().startAppointment(requestData)
        call.enqueue(object : Callback<StartAppointmentResponseModel> {
            override fun onResponse(
                call: Call<StartAppointmentResponseModel>,
                response: Response<StartAppointmentResponseModel>
            ) {
                // The bar is hidden and then shown again for the reload, and the reload hides it
                // when its reply arrives.
                hideProgressBar()
                if (response.body() != null) {
                    showToast("Event stopped successfully.")
                    bottomBtnContainer.visibility = View.GONE
                    showProgressBar()
                    getCurrentEvents()
                    // Clears the live-appointment state kept in Helpers, hides the live bar and
                    // lets the screen turn off again.
                    Helpers.isAppointmentLive = false
                    Helpers.liveAppointmentId = 0
                    Helpers.liveAppointmentTitle = ""
                    liveEventBar.visibility = View.GONE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                // stopLocationService is called whether or not the reply had a body, and also on
                // failure.
                stopLocationService()
            }

            override fun onFailure(
                call: Call<StartAppointmentResponseModel>,
                t: Throwable
            ) {
                showToast("Something went wrong! Please try again")
                hideProgressBar()
                stopLocationService()
            }

        })
    }

    /**
     * Closes this screen the same way the back button does.
     */
    fun MoveToPreviousActivity(view: View) {
        super.onBackPressed()
    }

    /**
     * Geocoder IOExceptions are caught inside saveEvent, so this annotation only affects how Java
     * callers see the method.
     */
    @Throws(IOException::class)
    fun onSaveEventBtnClicked(view: View) {
        saveEvent()
    }

    fun onCancelEventBtnClicked(view: View) {
        hideEventDropDownView()
    }

    fun hideEventDropDownView() {
        addEventLayout.visibility = View.GONE
        listView.visibility = View.VISIBLE
        bottomBtnContainer.visibility = View.VISIBLE
    }

    @Throws(IOException::class)
    fun saveEvent() {
        // Same timestamp form as stopAppointment: local time with a "Z" appended.
        val createdDate = LocalDateTime.now().toString() + "Z"
        var eventName = eventDropdown.editText?.text.toString()
        val desc = eventDescription.editText?.text.toString()
        var address = ""
        var postCode = ""
        // A geocoder failure sends nothing and shows the message of a failed save.
        val addressList = try {
            Helpers.getAddressFromLatLng(applicationContext, Helpers.location)
        } catch (ex: IOException) {
            return showToast("Something went wrong! Please try again")
        }
        if(!addressList.isNullOrEmpty()){
            address = Helpers.removeCountryFromAddress(addressList[0].getAddressLine(0))
            postCode = addressList[0].postalCode
        }
        // The placeholder text is matched case-insensitively.
        if (eventName.lowercase(Locale.ROOT) == "select event") {
            showToast("Please select the event/add description.")
            return
        }
        // "Others" needs a description, which then becomes the event name: choosing "Others" and
        // typing "Waiting for parts" sends "Waiting for parts". For any other name the description
        // is not sent.
        if (eventName == "Others" && desc.trim().isEmpty()) {
            showToast("Please select the event/add description.")
            return
        } else if (eventName == "Others") {
            eventName = desc
        }
        // This catches an empty dropdown, as well as an "Others" description that is only
        // whitespace.
        if (eventName.trim().isEmpty()) {
            showToast("Please select the event/add description.")
            return
        }
        // Without a fix since the app started there is no position to send.
        if (Helpers.location == null) return showErrorDialog(applicationContext, "", "Please turn on your location service to start/stop your appointment.")
        showProgressBar()
        val saveLiveEventRequestModel = SaveLiveEventRequestModel(
            engName, dbName, engId,
            Helpers.location.latitude.toString(),
            Helpers.location.longitude.toString(), eventName, jobId, createdDate, true, address, postCode
        )

        val call = ApiClient(this).getClient().saveLiveEvent(saveLiveEventRequestModel)
        call.enqueue(object : Callback<SaveLiveEventResponseModel> {
            override fun onResponse(
                call: Call<SaveLiveEventResponseModel>,
                response: Response<SaveLiveEventResponseModel>
            ) {
                // The reply body is not checked. The form closes and the list is emptied before
                // the reload, and the reload's reply hides the progress bar shown above.
                hideEventDropDownView()
                currentEventList.clear()
                eventListAdapter.notifyDataSetChanged()
                getCurrentEvents()
            }

            override fun onFailure(
                call: Call<SaveLiveEventResponseModel>,
                t: Throwable
            ) {
                showToast("Something went wrong! Please try again")
                hideProgressBar()
            }
        })
    }

    private fun setTodayDate() {
        // Today's device date, formatted as day/month/year for the header.
        val sdf = SimpleDateFormat("dd/MM/yyyy")
        val currentDate = sdf.format(Date())
        dateTextView.text = currentDate
    }

    private fun setupLiveEventBar() {
        // The screen is kept on only while Helpers marks an appointment as live.
        val isAppointmentLive = Helpers.isAppointmentLive
        if (isAppointmentLive) {
            liveEventBar.visibility = View.VISIBLE
            titleTextView.text = Helpers.liveAppointmentTitle
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            liveEventBar.visibility = View.GONE
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun showProgressBar() {
        // The window ignores touches while the bar shows. Each path that shows it must reach
        // hideProgressBar, or the screen stays untouchable.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        progressBar.visibility = View.VISIBLE
    }

    private fun hideProgressBar() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        progressBar.visibility = View.INVISIBLE
    }

    private fun getCurrentLocation() {
        // Without access only the permission is asked for; onRequestPermissionsResult comes back
        // here once it is granted.
        val hasAccess = checkLocationPermission()!!
        if (!hasAccess) {
            requestLocationPermission()
            return
        }
        // Asks for a fine, high-power fix. The GPS check below still needs the GPS provider itself
        // to be enabled.
        var criteria = Criteria()
        criteria.accuracy = Criteria.ACCURACY_FINE
        criteria.powerRequirement = Criteria.POWER_HIGH
        val locationManager: LocationManager =
            getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (!isGpsEnabled) {
            showErrorDialog(
                applicationContext,
                "", "Please turn on your location service to start/stop your appointment."
            )
            return
        }

        // Asks for one fix only. A null Looper delivers the result on the calling thread's looper.
        // Stop and save both send Helpers.location, so they use an older value if they run before
        // this fix arrives, and send nothing while there is none.
        locationManager.requestSingleUpdate(
            criteria,
            object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    Helpers.location = location
                }

            },
            null
        )

    }

    /**
     * Asks for the fix once the permission that getCurrentLocation asked for is granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any permission result, whatever its request code, re-checks the location permission
        // instead of reading grantResults.
        if (checkLocationPermission()!!) {
            getCurrentLocation()
        }
    }

    /**
     * Reads the user details again into locals of the same names, so it does not depend on the
     * fields being filled.
     */
    fun getLiveAppointmentDetails() {
        val dbName = Helpers.getDBName(this)
        val engName = Helpers.getEngineerName(this)
        val engId = Helpers.getEngineerID(this).toInt()
        val requestData = EventRequestModel(dbName, engName, engId)
        val call = ApiClient(this).getClient().getOngoingAppointmentStatus(requestData)
        call.enqueue(object : Callback<AppointmentStatusResponseModel> {
            override fun onResponse(
                call: Call<AppointmentStatusResponseModel>,
                response: Response<AppointmentStatusResponseModel>
            ) {
                // An error status or an empty answer is ignored, as a failed call is.
                val data = response.body()?.data ?: return
                // A started appointment is recorded in Helpers, the live bar is shown, and the
                // tracking settings are reloaded from local storage. Otherwise the state is
                // cleared, but the bar is left as the layout set it.
                if (data.IsStarted) {
                    Helpers.isAppointmentLive = true
                    Helpers.liveAppointmentTitle = data.Title
                    Helpers.liveAppointmentId = data.AppointmentId
                    setupLiveEventBar()
                    Helpers.isTrackingEnabled = Helpers.getTrackingEnabled(applicationContext)
                    Helpers.trackingInterval = Helpers.getTrackingInterval(applicationContext)
                } else {
                    Helpers.isAppointmentLive = false
                    Helpers.liveAppointmentTitle = ""
                    Helpers.liveAppointmentId = 0
                }
            }

            // On failure the live-appointment state already in Helpers is kept as it was.
            override fun onFailure(call: Call<AppointmentStatusResponseModel>, t: Throwable) {}
        })
    }
}
