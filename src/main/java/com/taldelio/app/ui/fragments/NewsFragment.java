/*
 * Shows a paged news feed with pull-to-refresh, loaded in the device's language; tapping an item
 * opens a detail screen and marks the item read on the server. onCreateView requests the first
 * page, the scroll listener loads later pages through loadMoreNews and loadNews, and a swipe goes
 * back to page one. The callbacks share currentPage, hasMorePages and isLoading: the page number
 * advances only when more pages are reported, and isLoading is cleared on every reply or failure.
 * newsList is the list the adapter was built with, so it is edited in place and the adapter is
 * notified afterwards.
 */
package com.taldelio.app.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.taldelio.app.R;
import com.taldelio.app.adapters.NewsAdapter;
import com.taldelio.app.api.ApiClient;
import com.taldelio.app.api.NewsService;
import com.taldelio.app.models.NewsItem;
import com.taldelio.app.models.NewsResponse;
import com.taldelio.app.ui.activities.NewsDetailActivity;
import com.taldelio.app.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewsFragment extends Fragment {
    private RecyclerView newsRecyclerView;
    private NewsAdapter newsAdapter;
    /**
     * Passed to the NewsAdapter constructor, so it is cleared and appended in place rather than
     * replaced.
     */
    private List<NewsItem> newsList = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    private View emptyView;
    private NewsService newsService;
    /**
     * Set by loadNews and cleared by both callbacks; the scroll listener checks it so it does not
     * ask again while a paged request is pending.
     */
    private boolean isLoading = false;
    /**
     * Page number of the next page to request, starting at 1.
     */
    private int currentPage = 1;
    private boolean hasMorePages = true;
    /**
     * PAGE_SIZE is the full-page size used to guess whether more pages exist, and ITEMS_PER_PAGE
     * is the limit sent to the server. Both are 10, so a full reply means exactly the requested
     * count.
     */
    private static final int PAGE_SIZE = 10;
    private static final int ITEMS_PER_PAGE = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        
        // Initialize news service
        newsService = ApiClient.getInstance().create(NewsService.class);
        
        initializeViews(view);
        setupRecyclerView();
        setupSwipeRefresh();
        // Comes last because it needs newsService and the views assigned above; the reply arrives
        // later through the callback.
        loadNewsFromAPI();
        
        return view;
    }

    private void initializeViews(View view) {
        newsRecyclerView = view.findViewById(R.id.newsRecyclerView);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        emptyView = view.findViewById(R.id.emptyView);
    }

    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        newsAdapter = new NewsAdapter(newsList);
        // Clicks hand the item to openNewsDetail; the position argument is ignored.
        newsAdapter.setOnItemClickListener((newsItem, position) -> openNewsDetail(newsItem));
        
        newsRecyclerView.setLayoutManager(layoutManager);
        newsRecyclerView.setAdapter(newsAdapter);
        
        // Add scroll listener for pagination
        newsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                // Fires when the last item comes into view: e.g. 5 visible rows starting at
                // position 5 of 10 items gives 5 + 5 >= 10. A first position of -1, which is
                // reported when nothing is laid out, is excluded.
                if (!isLoading && hasMorePages && (visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                        && firstVisibleItemPosition >= 0) {
                    loadMoreNews();
                }
            }
        });
    }

    private void setupSwipeRefresh() {
        // A refresh resets to page one without changing isLoading, so the next first-page reply
        // clears newsList before adding its items.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            currentPage = 1;
            loadNewsFromAPI();
        });
    }

    private void loadNewsFromAPI() {
        // Without a service, it goes to the error path instead of calling on null.
        if (newsService == null) {
            android.util.Log.e("NewsFragment", "NewsService is null, cannot load news");
            showNewsLoadError("Service unavailable");
            return;
        }
        
        // Pick the news language from the device locale: "zh" for Chinese, otherwise "en"
        String lang = "en";
        if (getContext() != null) {
            android.os.LocaleList locales = getContext().getResources().getConfiguration().getLocales();
            // Only the first locale counts: zh-CN or zh-TW gives "zh", and any other language
            // gives "en".
            Locale currentLocale = locales.get(0);
            if (currentLocale != null) {
                String systemLanguage = currentLocale.getLanguage();
                if ("zh".equals(systemLanguage)) {
                    lang = "zh";
                }
            }
        }
        android.util.Log.d("NewsFragment", "Loading news with lang: " + lang);
        
        // Asks for the page in currentPage, e.g. page 2 with 10 items per page.
        Call<NewsResponse> call = newsService.getNews(currentPage, ITEMS_PER_PAGE, lang);
        
        call.enqueue(new Callback<NewsResponse>() {
            @Override
            public void onResponse(Call<NewsResponse> call, Response<NewsResponse> response) {
                // Both callbacks stop the refresh spinner and clear isLoading first, so neither
                // success nor error leaves the feed stuck in a loading state.
                swipeRefreshLayout.setRefreshing(false);
                isLoading = false;
                
                if (response.isSuccessful() && response.body() != null) {
                    NewsResponse newsResponse = response.body();
                    if (newsResponse.isSuccess() && newsResponse.getNews() != null) {
                        List<NewsItem> newsItems = newsResponse.getNews();
                        if (newsItems != null && !newsItems.isEmpty()) {
                            android.util.Log.d("NewsFragment", "API Success: Received " + newsItems.size() + " news items");
                            
                            // The first page replaces the list, later pages are appended
                            if (currentPage == 1) {
                                newsList.clear();
                            }
                            
                            newsList.addAll(newsItems);
                            newsAdapter.notifyDataSetChanged();
                            
                            // Handle pagination info
                            if (newsResponse.getPagination() != null) {
                                // When the server sends pagination data, its flag decides.
                                // currentPage advances only when more pages exist, so the next
                                // scroll asks for the following page.
                                hasMorePages = newsResponse.getPagination().hasMorePages();
                                if (hasMorePages) {
                                    currentPage++;
                                }
                            } else {
                                // Fallback: assume more pages if we got a full page
                                hasMorePages = newsItems.size() == PAGE_SIZE;
                                // e.g. 10 items with no pagination data count as a full page and
                                // move on to page 2, while 7 items end paging.
                                if (hasMorePages) {
                                    currentPage++;
                                }
                            }
                        } else {
                            // An empty page stops further paging. The empty-state toast appears
                            // only when the empty page was the first one.
                            android.util.Log.d("NewsFragment", "No news items received from API");
                            if (currentPage == 1) {
                                // First page with no results - show empty state
                                showNoNewsMessage();
                            }
                            hasMorePages = false;
                        }
                        
                        // Show/hide empty view based on list content
                        emptyView.setVisibility(newsList.isEmpty() ? View.VISIBLE : View.GONE);
                        
                        android.util.Log.d("NewsFragment", "Loaded " + (newsItems != null ? newsItems.size() : 0) + 
                                          " news items");
                    } else {
                        android.util.Log.e("NewsFragment", "API returned error: " + newsResponse.getMessage());
                        // A 2xx reply with a failure flag or a null news list shows the server's
                        // message.
                        showNewsLoadError(newsResponse.getMessage());
                    }
                } else {
                    android.util.Log.e("NewsFragment", "API call failed with code: " + response.code());
                    showNewsLoadError("Server error: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<NewsResponse> call, Throwable t) {
                swipeRefreshLayout.setRefreshing(false);
                isLoading = false;
                
                android.util.Log.e("NewsFragment", "API call failed: " + t.getMessage());
                showNewsLoadError("Network error: " + t.getMessage());
            }
        });
    }
    
    /**
     * currentPage does not advance on failure, so the list is cleared only when page one failed,
     * e.g. during a refresh. A failure on a later page keeps the items already loaded.
     */
    private void showNewsLoadError(String error) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // Show error toast and use empty list as fallback
                Toast.makeText(requireContext(), getString(R.string.toast_failed_load_news, error), 
                             Toast.LENGTH_LONG).show();
                if (currentPage == 1) {
                    newsList.clear();
                    newsAdapter.notifyDataSetChanged();
                }
            });
        }
    }
    
    /**
     * Used for an empty first page; it is skipped when there is no activity to show the toast on.
     */
    private void showNoNewsMessage() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                Toast.makeText(requireContext(), getString(R.string.toast_no_news_available), 
                             Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * With refresh set, paging restarts and the list is emptied even while a request is pending.
     * The isLoading check then drops the call if a request is already in flight, which keeps
     * scroll events from stacking requests.
     */
    private void loadNews(boolean refresh) {
        if (refresh) {
            currentPage = 1;
            newsList.clear();
            newsAdapter.notifyDataSetChanged();
        }

        if (isLoading) return;
        isLoading = true;

        // Load from API
        loadNewsFromAPI();
    }

    private void loadMoreNews() {
        loadNews(false);
    }

    private void openNewsDetail(NewsItem newsItem) {
        // Open news detail activity
        Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
        // The item's fields go into string extras keyed "title", "content", "date" and
        // "image_url".
        intent.putExtra("title", newsItem.getTitle());
        intent.putExtra("content", newsItem.getContent());
        intent.putExtra("date", newsItem.getDate());
        intent.putExtra("image_url", newsItem.getImageUrl());
        startActivity(intent);
        
        // Mark news as read when user takes action
        markNewsAsRead(newsItem, newsList.indexOf(newsItem));
    }


    /**
     * Flips the item to read and redraws its row at once, then tells the server; a non-2xx reply
     * or a network failure flips it back and redraws. Items already read are skipped entirely.
     * Without a service or a non-empty id, no server call is made and the local change stays.
     */
    private void markNewsAsRead(NewsItem newsItem, int position) {
        if (newsItem.isUnread()) {
            // Mark as read locally
            newsItem.setUnread(false);
            newsAdapter.notifyItemChanged(position);
            
            // Make API call to mark as read
            if (newsService != null && newsItem.getId() != null && !newsItem.getId().isEmpty()) {
                java.util.Map<String, String> request = new java.util.HashMap<>();
                request.put("newsId", newsItem.getId());
                request.put("userId", getDeviceId()); // Include user/device ID
                
                Call<Void> call = newsService.markAsRead(request);
                call.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (response.isSuccessful()) {
                            android.util.Log.d("NewsFragment", "News marked as read successfully");
                        } else {
                            android.util.Log.e("NewsFragment", "Failed to mark news as read: " + response.code());
                            // Revert local state on failure
                            newsItem.setUnread(true);
                            newsAdapter.notifyItemChanged(position);
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        android.util.Log.e("NewsFragment", "Error marking news as read: " + t.getMessage());
                        // Revert local state on failure
                        newsItem.setUnread(true);
                        newsAdapter.notifyItemChanged(position);
                    }
                });
            }
        }
    }
    
    private String getDeviceId() {
        // Device hash used as the user id for the news API
        return DeviceUtils.generateDeviceHash(requireContext());
    }

    /**
     * Shows a short Snackbar on the fragment's root view; nothing happens once that view is gone.
     */
    private void showError(String message) {
        if (getView() != null) {
            Snackbar.make(getView(), message, Snackbar.LENGTH_SHORT).show();
        }
    }
}
