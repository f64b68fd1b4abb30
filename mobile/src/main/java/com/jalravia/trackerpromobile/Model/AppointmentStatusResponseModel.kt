/*
 * Response wrapper pairing a LiveDataModel payload with a status string.
 */
package com.jalravia.trackerpromobile.Model

data class AppointmentStatusResponseModel(
    var data: LiveDataModel,
    var status: String
)
