/*
 * Declares Retrofit calls that fetch one page of news with page size and language as query
 * parameters, and mark news as read by posting a string map as the body.
 */
package com.taldelio.app.api;

import com.taldelio.app.models.NewsResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface NewsService {
    @GET("api/news")
    Call<NewsResponse> getNews(
        @Query("page") int page,
        @Query("per_page") int perPage,
        @Query("lang") String languageCode
    );

    /**
     * With Call<Void> any response body is discarded, so the caller learns only whether the
     * request succeeded.
     */
    @POST("news_read.php")
    Call<Void> markAsRead(@Body Map<String, String> requestBody);
}
