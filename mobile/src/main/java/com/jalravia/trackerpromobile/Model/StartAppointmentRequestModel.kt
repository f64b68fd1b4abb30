/*
 * Body that ApiInterface.startAppointment posts to update an appointment's status.
 */
package com.jalravia.trackerpromobile.Model

/**
 * Gson writes each property under its own capitalized name.
 */
data class StartAppointmentRequestModel
(
    var AppointmentId: Int,
    var Start:Boolean,
    var Stop:Boolean,
    var Latitude:String,
    var Longitude:String,
    var EventDate:String,
    var DatabaseName:String,
    var EngineerName: String,
    var EngineerId:Int,
    var IsEvent:Boolean,
    var Address: String,
    var Postcode:String
)
