/*
 * Retrofit declaration of the FAQ list request: getFAQs builds a GET with the language as a query
 * parameter, and Gson reads the reply into FAQResponse, which takes success and message from
 * ApiResponse.
 */
package com.taldelio.app.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.taldelio.app.models.ApiResponse;
import com.taldelio.app.models.FAQItem;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface FAQApiService {
    /**
     * The language code ("zh" or "en") goes in the query string; the server picks the entries.
     */
    @GET("faq_api/list")
    Call<FAQResponse> getFAQs(@Query("lang") String lang);

    /**
     * data is null, not empty, when the key is absent.
     */
    class FAQResponse extends ApiResponse {
        @SerializedName("data")
        @Expose
        private List<FAQItem> data;

        public List<FAQItem> getData() { return data; }
    }
}
