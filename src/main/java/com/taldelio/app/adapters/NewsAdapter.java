/*
 * Shows news entries in a RecyclerView. onCreateViewHolder inflates one item_news row, and
 * onBindViewHolder hands the entry at that index to NewsViewHolder.bind, which fills the three
 * texts and the unread dot and installs the click handler. The adapter keeps no copy of the list,
 * so rows match the data only when the caller notifies after each change. Clicks go to the single
 * listener set with setOnItemClickListener.
 */
package com.taldelio.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldelio.app.R;
import com.taldelio.app.models.NewsItem;

import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {
    /**
     * The caller's list itself, not a copy. The caller changes it in place and then notifies.
     */
    private final List<NewsItem> newsList;
    /**
     * Null until set. It may be set or replaced after rows are bound, because the click handler
     * reads it when the click happens.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(NewsItem newsItem, int position);
    }

    public NewsAdapter(List<NewsItem> newsList) {
        this.newsList = newsList;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public NewsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_news, parent, false);
        return new NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NewsViewHolder holder, int position) {
        holder.bind(newsList.get(position));
    }

    @Override
    public int getItemCount() {
        return newsList.size();
    }

    class NewsViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleText;
        private final TextView dateText;
        private final TextView contentText;
        private final View unreadIndicator;

        NewsViewHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.titleText);
            dateText = itemView.findViewById(R.id.dateText);
            contentText = itemView.findViewById(R.id.contentText);
            unreadIndicator = itemView.findViewById(R.id.unreadIndicator);
        }

        void bind(NewsItem newsItem) {
            titleText.setText(newsItem.getTitle());
            dateText.setText(newsItem.getDate());
            contentText.setText(newsItem.getContent());
            // The dot marks unread items; it goes away when the item is marked read and rebound.
            unreadIndicator.setVisibility(newsItem.isUnread() ? View.VISIBLE : View.GONE);

            // Set again on every bind, so a recycled row reports the entry it now shows and not
            // the one it was first bound to. The position is read at click time, so it follows
            // moves made since binding, and it can be RecyclerView.NO_POSITION while an update is
            // pending.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(newsItem, getAdapterPosition());
                }
            });
        }
    }
}
