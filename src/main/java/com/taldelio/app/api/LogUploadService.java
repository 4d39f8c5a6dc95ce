/*
 * Declares one Retrofit multipart POST to upload/ that sends a single file part and returns the
 * raw response body, which the caller must close.
 */
package com.taldelio.app.api;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface LogUploadService {
    @Multipart
    @POST("upload/")
    Call<ResponseBody> uploadLog(@Part MultipartBody.Part file);
}
