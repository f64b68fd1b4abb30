/*
 * Wraps a nullable list of CurrentEventDetails and a nullable status string.
 */
package com.jalravia.trackerpromobile.Model

data class CurrentEventResponseModel(
    val `data`: List<CurrentEventDetails>?,
    val status: String?
)
