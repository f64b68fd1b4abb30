/*
 * Pairs a non-null Boolean result with a non-null status string.
 */
package com.jalravia.trackerpromobile.Model

data class SaveLiveEventResponseModel(
    var data:Boolean,
    var status:String
)
