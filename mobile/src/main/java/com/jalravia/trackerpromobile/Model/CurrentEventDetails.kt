/*
 * Latitude and longitude as strings, with event name, appointment id and creation date.
 */
package com.jalravia.trackerpromobile.Model

data class CurrentEventDetails(
    var Latitude: String,
    var Longitude: String,
    var EventName: String,
    var AppointmentId: Int,
    var CreatedDate: String
)
