/*
 * Bundles engineer, location, event and appointment details into one mutable record; Latitude,
 * Longitude and CreatedDate are Strings.
 */
package com.jalravia.trackerpromobile.Model

data class SaveLiveEventRequestModel(
   var EngineerName:String,
   var DatabaseName:String,
   var EngineerId:Int,
   var Latitude:String,
   var Longitude:String,
   var EventName:String,
   var AppointmentId:Int,
   var CreatedDate:String,
   var IsEvent:Boolean,
   var Address:String,
   var Postcode:String
)
