package com.taldelio.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldelio.app.R;
import com.taldelio.app.models.FAQItem;

import java.util.ArrayList;
import java.util.List;

/**
 * FAQ questions whose answers open and close on a tap. The open state lives in each FAQItem.
 */
public class FAQAdapter extends RecyclerView.Adapter<FAQAdapter.FAQViewHolder> {
    /**
     * Owned copy. Callers' lists are copied in, never kept.
     */
    private final List<FAQItem> faqItems = new ArrayList<>();
    private final OnFAQClickListener listener;

    public interface OnFAQClickListener {
        void onFAQClick(FAQItem faqItem);
    }

    public FAQAdapter(OnFAQClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public FAQViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_faq, parent, false);
        return new FAQViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FAQViewHolder holder, int position) {
        holder.bind(faqItems.get(position));
    }

    @Override
    public int getItemCount() {
        return faqItems.size();
    }

    public void submitList(List<FAQItem> items) {
        faqItems.clear();
        faqItems.addAll(items);
        notifyDataSetChanged();
    }

    class FAQViewHolder extends RecyclerView.ViewHolder {
        private final TextView questionText;
        private final TextView answerText;
        private final ImageView expandIcon;

        FAQViewHolder(@NonNull View itemView) {
            super(itemView);
            questionText = itemView.findViewById(R.id.questionText);
            answerText = itemView.findViewById(R.id.answerText);
            expandIcon = itemView.findViewById(R.id.expandIcon);
        }

        void bind(FAQItem faqItem) {
            questionText.setText(faqItem.getQuestion());
            answerText.setText(faqItem.getAnswer());
            answerText.setVisibility(faqItem.isExpanded() ? View.VISIBLE : View.GONE);
            // The arrow points up while the answer is open.
            expandIcon.setRotation(faqItem.isExpanded() ? 180f : 0f);

            itemView.setOnClickListener(v -> {
                faqItem.setExpanded(!faqItem.isExpanded());
                notifyItemChanged(getAdapterPosition());
                listener.onFAQClick(faqItem);
            });
        }
    }
}
