/*
 * Groups a database name, engineer name and numeric id; every field is mutable and non-null.
 */
package com.jalravia.trackerpromobile.Model

data class EventRequestModel(
    var DatabaseName: String,
    var EngineerName: String,
    var EngineerId: Int
)
