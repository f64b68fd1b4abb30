/*
 * Carries the database name, engineer name and id, and appointment id together.
 */
package com.jalravia.trackerpromobile.Model

data class CurrentEventRequestModel(
    var DatabaseName: String,
    var EngineerName: String,
    var EngineerId: Int,
    var AppointmentId: Int
)
