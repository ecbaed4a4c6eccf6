/*
 * Defines the Retrofit API for the update server. It fetches the installers for a keycode, posts a
 * log entry as a form, and downloads a file from any absolute URL.
 */
package com.lorrirex.updater.lib

import com.lorrirex.updater.lib.data.InstallerLogResponse
import com.lorrirex.updater.lib.data.InstallerResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface UpdaterService {
    @GET("installers")
    fun getInstallers(@Query("keycode") keycode: String): Call<InstallerResponse>

    /**
     * A null installerId is left out of the form, as the test expectations that have no
     * installer_id show.
     */
    @FormUrlEncoded
    @POST("logs")
    fun log(
        @Field("keycode") keycode: String,
        @Field("installer_id") installerId: Long?,
        @Field("message") message: String
    ): Call<InstallerLogResponse>

    /**
     * Streaming leaves the body unbuffered, so the caller must read it and close it.
     */
    @Streaming
    @GET
    fun download(@Url url: String): Call<ResponseBody>
}
