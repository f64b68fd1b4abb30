/*
 * Holds two appointment flags, an appointment id and a title; all fields are mutable.
 */
package com.jalravia.trackerpromobile.Model

data class LiveDataModel(
    var HasAppointment: Boolean,
    var IsStarted: Boolean,
    var IsStopped: Boolean,
    var AppointmentId: Int,
    var Title: String
)
