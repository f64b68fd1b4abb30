/*
 * Declares the server's map endpoints for Retrofit, which ApiClient.getClient turns into a working
 * implementation. Each method POSTs its model as a Gson-encoded JSON body to a path relative to
 * the base URL and returns an unexecuted Call that the caller runs with execute or enqueue.
 */
package com.jalravia.trackerpromobile.Networking

import com.jalravia.trackerpromobile.Model.AppointmentStatusResponseModel
import com.jalravia.trackerpromobile.Model.CurrentEventRequestModel
import com.jalravia.trackerpromobile.Model.CurrentEventResponseModel
import com.jalravia.trackerpromobile.Model.EventRequestModel
import com.jalravia.trackerpromobile.Model.EventResponseModel
import com.jalravia.trackerpromobile.Model.SaveLiveEventRequestModel
import com.jalravia.trackerpromobile.Model.SaveLiveEventResponseModel
import com.jalravia.trackerpromobile.Model.StartAppointmentRequestModel
import com.jalravia.trackerpromobile.Model.StartAppointmentResponseModel
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface ApiInterface {

    @POST("api/v1/map/event")
    fun getEvents(@Body model: EventRequestModel): Call<EventResponseModel>

    /**
     * Reuses EventRequestModel as the body but parses the reply as an appointment status.
     */
    @POST("api/v1/map/appstarted")
    fun getOngoingAppointmentStatus(@Body model: EventRequestModel): Call<AppointmentStatusResponseModel>

    /**
     * Sends Start and Stop flags together in one body.
     */
    @POST("api/v1/map/updateappstatus")
    fun startAppointment(@Body model: StartAppointmentRequestModel): Call<StartAppointmentResponseModel>

    @POST("api/v1/map/live")
    fun saveLiveEvent(@Body model: SaveLiveEventRequestModel): Call<SaveLiveEventResponseModel>

    @POST("api/v1/map/currenteventlist")
    fun getCurrentEvents(@Body model: CurrentEventRequestModel): Call<CurrentEventResponseModel>
}
