/*
 * Retrofit turns each method into an HTTP call against the base URL set in appModule and returns
 * an RxJava Observable of the Gson-parsed JSON response.
 */
package com.brivanor.android.api

import com.brivanor.android.model.ReceiveCartResponse
import com.brivanor.android.model.SaveCartBody
import com.brivanor.android.model.SaveCartResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The API interface to the sharecart web servers
 */
interface ShareCartApi {
    /**
     * The id argument replaces the placeholder in the request path.
     */
    @GET("get/{id}")
    fun get(@Path("id") id: String) : Observable<ReceiveCartResponse>

    @POST("make/saveWithMetadata")
    fun saveWithMetadata(@Body body: SaveCartBody) : Observable<SaveCartResponse>
}
