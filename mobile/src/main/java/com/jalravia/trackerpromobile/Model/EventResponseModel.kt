/*
 * Pairs a nullable list of strings with a non-null status string.
 */
package com.jalravia.trackerpromobile.Model

data class EventResponseModel(
    var data: List<String>?,
    var status: String
)
