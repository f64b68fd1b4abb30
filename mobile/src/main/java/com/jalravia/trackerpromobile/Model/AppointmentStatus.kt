/*
 * Holds one appointment event: its id, event name and time as text.
 */
package com.jalravia.trackerpromobile.Model

data class AppointmentStatus(
    var id: Int,
    var eventName: String,
    var time: String
)
