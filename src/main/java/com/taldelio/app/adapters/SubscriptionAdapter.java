/*
 * Shows subscription plans as cards in a RecyclerView and passes subscribe-button taps to a
 * listener given by the caller. Plans arrive through ListAdapter's submitList, and
 * PlanDiffCallback lets DiffUtil match old and new plans by id and redraw a card only when its
 * price, original price or popular flag changed. Each PlanViewHolder looks up its child views
 * once, and bind sets every view it changes on both branches, so a recycled card keeps nothing of
 * the plan it showed before.
 */
package com.taldelio.app.adapters;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.taldelio.app.R;
import com.taldelio.app.models.SubscriptionPlan;
import com.taldelio.app.utils.SubscriptionLocalizationHelper;

public class SubscriptionAdapter extends ListAdapter<SubscriptionPlan, SubscriptionAdapter.PlanViewHolder> {

    /**
     * Shared by every holder; each subscribe tap is reported here with the plan currently at that
     * row.
     */
    private final OnPlanClickListener listener;

    public SubscriptionAdapter(OnPlanClickListener listener) {
        // ListAdapter needs this item callback to diff each list passed to submitList before it
        // dispatches row updates.
        super(new PlanDiffCallback());
        this.listener = listener;
    }

    @NonNull
    @Override
    public PlanViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed so the XML layout params apply, and attachToRoot is false because
        // RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_subscription_plan, parent, false);
        return new PlanViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PlanViewHolder holder, int position) {
        // getItem reads from the list last applied by submitList, not from a list held by this
        // adapter.
        holder.bind(getItem(position));
    }

    public interface OnPlanClickListener {
        void onPlanClick(SubscriptionPlan plan);
    }

    class PlanViewHolder extends RecyclerView.ViewHolder {
        private final MaterialCardView cardView;
        private final TextView nameText;
        private final TextView durationText;
        private final TextView priceText;
        private final TextView originalPriceText;
        private final TextView savingsText;
        private final TextView popularBadge;
        private final ViewGroup featuresContainer;
        private final Button subscribeButton;

        PlanViewHolder(@NonNull View itemView) {
            super(itemView);
            // The cast requires the root of item_subscription_plan to be a MaterialCardView; any
            // other root throws ClassCastException when the holder is created.
            cardView = (MaterialCardView) itemView;
            nameText = itemView.findViewById(R.id.planName);
            durationText = itemView.findViewById(R.id.planDuration);
            priceText = itemView.findViewById(R.id.planPrice);
            originalPriceText = itemView.findViewById(R.id.planOriginalPrice);
            savingsText = itemView.findViewById(R.id.savingsText);
            popularBadge = itemView.findViewById(R.id.popularBadge);
            featuresContainer = itemView.findViewById(R.id.featuresContainer);
            subscribeButton = itemView.findViewById(R.id.subscribeButton);

            // Set up click listener
            subscribeButton.setOnClickListener(v -> {
                // The position is read at tap time rather than captured in bind, so after list
                // updates the plan now shown is reported; NO_POSITION, returned while the row is
                // detached from the data, is ignored.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onPlanClick(getItem(position));
                }
            });
        }

        void bind(SubscriptionPlan plan) {
            // Set basic info
            nameText.setText(plan.getLocalizedName(itemView.getContext()));
            durationText.setText(SubscriptionLocalizationHelper.getLocalizedDuration(
                itemView.getContext(), 
                plan.getDuration()
            ));
            priceText.setText(plan.getFormattedPrice());
            
            // Set prices
            originalPriceText.setText(plan.getFormattedOriginalPrice());
            // ORing keeps the existing paint flags and adds strikethrough; repeating it on every
            // bind leaves the flag set once.
            originalPriceText.setPaintFlags(
                originalPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
            );

            // Set savings percentage
            int savingPercentage = plan.getSavingPercentage();
            // Only a positive percentage shows the label, so 0 or a negative value hides it; for
            // 20 the savings_percent format string gets 20 as its argument.
            if (savingPercentage > 0) {
                savingsText.setVisibility(View.VISIBLE);
                savingsText.setText(itemView.getContext().getString(
                    R.string.savings_percent, 
                    savingPercentage
                ));
            } else {
                savingsText.setVisibility(View.GONE);
            }

            // Set popular badge and card style
            popularBadge.setVisibility(plan.isPopular() ? View.VISIBLE : View.GONE);
            // setStrokeWidth takes pixels, so 2 is a 2-pixel outline; the else branch sets 0 so a
            // recycled card that was popular loses its outline.
            if (plan.isPopular()) {
                cardView.setStrokeColor(itemView.getContext().getColor(R.color.accent));
                cardView.setStrokeWidth(2);
            } else {
                cardView.setStrokeWidth(0);
            }

            // Set features
            featuresContainer.removeAllViews();
            String[] localizedFeatures = plan.getLocalizedFeatures(itemView.getContext());
            for (String feature : localizedFeatures) {
                // Each feature gets its own inflated row; the cast requires the root of
                // item_feature to be a TextView.
                TextView featureView = (TextView) LayoutInflater.from(itemView.getContext())
                    .inflate(R.layout.item_feature, featuresContainer, false);
                featureView.setText(feature);
                featuresContainer.addView(featureView);
            }
        }
    }

    private static class PlanDiffCallback extends DiffUtil.ItemCallback<SubscriptionPlan> {
        @Override
        public boolean areItemsTheSame(@NonNull SubscriptionPlan oldItem, 
                                     @NonNull SubscriptionPlan newItem) {
            // Identity is the plan id alone, compared with equals, so the old item's id must not
            // be null.
            return oldItem.getId().equals(newItem.getId());
        }

        @Override
        public boolean areContentsTheSame(@NonNull SubscriptionPlan oldItem, 
                                        @NonNull SubscriptionPlan newItem) {
            // Only these three values decide whether a matched plan is redrawn; a plan whose name
            // or features change while prices and popular flag stay equal keeps its old card.
            return oldItem.getPrice() == newItem.getPrice() &&
                   oldItem.getOriginalPrice() == newItem.getOriginalPrice() &&
                   oldItem.isPopular() == newItem.isPopular();
        }
    }
}
