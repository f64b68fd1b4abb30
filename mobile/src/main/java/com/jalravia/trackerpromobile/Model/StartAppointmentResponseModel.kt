/*
 * Gson-parsed reply to startAppointment; missing data or status keys leave null.
 */
package com.jalravia.trackerpromobile.Model

import com.google.gson.annotations.SerializedName

data class StartAppointmentResponseModel (

    @SerializedName("data") val data : String?,
    @SerializedName("status") val status : String?
)
