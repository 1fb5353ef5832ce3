package com.example.configuradorcameras

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Pushover's message endpoint, relative to the base URL MainActivity gives Retrofit. Both calls
 * return the raw response, so the caller only looks at the HTTP status.
 */
interface PushoverService {

    /**
     * Form-encoded fields; priority travels as text, so the caller converts the number. In the
     * multipart call the unnamed attachment Part must carry its own name and file name, as
     * Retrofit requires for MultipartBody.Part.
     */
    @FormUrlEncoded
    @POST("1/messages.json")
    suspend fun sendNotificationWithoutImage(
        @Field("token") token: String,
        @Field("user") user: String,
        @Field("message") message: String,
        @Field("title") title: String,
        @Field("priority") priority: String
    ): Response<ResponseBody>

    /**
     * With an image every field travels as a multipart text part next to the attachment.
     */
    @Multipart
    @POST("1/messages.json")
    suspend fun sendNotificationWithImage(
        @Part("token") token: RequestBody,
        @Part("user") user: RequestBody,
        @Part("message") message: RequestBody,
        @Part("title") title: RequestBody,
        @Part("priority") priority: RequestBody,
        @Part attachment: MultipartBody.Part
    ): Response<ResponseBody>
}
