/*
 * Builds a Retrofit ApiInterface using the base URL Helpers gives for the context; each getClient
 * call builds a fresh Gson, OkHttp client and Retrofit.
 */
package com.jalravia.trackerpromobile.Networking

import android.content.Context
import com.google.gson.GsonBuilder
import com.jalravia.trackerpromobile.Mobile.Helpers
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient(context: Context) {

    /**
     * Fixed at construction; Retrofit rejects a base URL not ending in a slash.
     */
    val baseUrl = Helpers.getBaseURL(context)


    fun getClient(): ApiInterface {

        val gson = GsonBuilder()
            .setLenient()
            .create()

        val interceptor: HttpLoggingInterceptor = HttpLoggingInterceptor()
        // BODY level logs headers and full request and response bodies.
        interceptor.level = HttpLoggingInterceptor.Level.BODY

        val client: OkHttpClient = OkHttpClient.Builder().addInterceptor(interceptor).build()


        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
        return retrofit.create(ApiInterface::class.java)
    }
}
