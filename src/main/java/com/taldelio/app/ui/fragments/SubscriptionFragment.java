/*
 * Shows the subscription plans and, for a signed-in user, a card when any payment is still
 * pending. After setting up the views and adapter, onViewCreated starts two separate asynchronous
 * requests: the payment history through the Retrofit service, with a "Bearer " header built from
 * the auth token, and the plan list through an ApiClient callback. The two results update
 * different views, so they may arrive in either order. Plans with no name or named "Basic Trial"
 * are dropped. Tapping a plan opens PaymentFragment for that plan's id.
 */
package com.taldelio.app.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.taldelio.app.R;
import com.taldelio.app.adapters.SubscriptionAdapter;
import com.taldelio.app.api.ApiClient;
import com.taldelio.app.managers.UserManager;
import com.taldelio.app.models.PaymentHistoryResponse;
import com.taldelio.app.models.SubscriptionPlan;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubscriptionFragment extends Fragment implements SubscriptionAdapter.OnPlanClickListener {
    
    private RecyclerView plansList;
    private MaterialCardView pendingPaymentCard;
    private SubscriptionAdapter adapter;
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, 
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_subscription, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        initializeViews(view);
        setupRecyclerView();
        checkPendingPayments();
        loadSubscriptionPlans();
    }
    
    private void initializeViews(View view) {
        plansList = view.findViewById(R.id.plansList);
        pendingPaymentCard = view.findViewById(R.id.pendingPaymentCard);
    }
    
    private void setupRecyclerView() {
        adapter = new SubscriptionAdapter(this);
        plansList.setLayoutManager(new LinearLayoutManager(requireContext()));
        plansList.setAdapter(adapter);
    }
    
    private void checkPendingPayments() {
        UserManager userManager = UserManager.getInstance(requireContext());
        String authToken = userManager.getAuthToken();
        
        // With no auth token, the card is hidden and no request is sent.
        if (authToken == null) {
            pendingPaymentCard.setVisibility(View.GONE);
            return;
        }
        
        ApiClient.getApiService().getPaymentHistory("Bearer " + authToken).enqueue(new Callback<PaymentHistoryResponse>() {
            @Override
            public void onResponse(Call<PaymentHistoryResponse> call, Response<PaymentHistoryResponse> response) {
                // The card is shown only when the HTTP call succeeded, the body and its data are
                // non-null, the success flag is true and at least one item is pending. Every other
                // path hides it. For example, statuses ["completed", "pending"] show the card, and
                // the loop stops at the second item.
                if (response.isSuccessful() && response.body() != null) {
                    PaymentHistoryResponse paymentResponse = response.body();
                    if (paymentResponse.isSuccess() && paymentResponse.getData() != null) {
                        // Check if there's any pending payment
                        boolean hasPendingPayment = false;
                        for (PaymentHistoryResponse.PaymentHistoryItem item : paymentResponse.getData()) {
                            // The comparison is case-sensitive, so a status of "Pending" does not
                            // count.
                            if ("pending".equals(item.getStatus())) {
                                hasPendingPayment = true;
                                break;
                            }
                        }
                        
                        if (hasPendingPayment) {
                            pendingPaymentCard.setVisibility(View.VISIBLE);
                        } else {
                            pendingPaymentCard.setVisibility(View.GONE);
                        }
                    } else {
                        pendingPaymentCard.setVisibility(View.GONE);
                    }
                } else {
                    // Hide pending payment card on error
                    pendingPaymentCard.setVisibility(View.GONE);
                }
            }
            
            @Override
            public void onFailure(Call<PaymentHistoryResponse> call, Throwable t) {
                // Hide pending payment card on network error
                pendingPaymentCard.setVisibility(View.GONE);
            }
        });
    }
    
    private void loadSubscriptionPlans() {
        // Both callbacks post their work to the UI thread with runOnUiThread before touching the
        // adapter or showing a Toast. Both are skipped when the fragment has no activity.
        ApiClient.getInstance(requireContext()).getSubscriptionPlans(new ApiClient.ApiCallback<List<SubscriptionPlan>>() {
            @Override
            public void onSuccess(List<SubscriptionPlan> plans) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Log.d("SubscriptionFragment", "API Success: Received " + plans.size() + " plans");
                        // Filter out trial plans
                        List<SubscriptionPlan> filteredPlans = new ArrayList<>();
                        for (SubscriptionPlan plan : plans) {
                            // Exclude unnamed and "Basic Trial" plans
                            if (plan.getName() != null && !plan.getName().equalsIgnoreCase("Basic Trial")) {
                                filteredPlans.add(plan);
                            }
                        }
                        // The filtered list is submitted even when it is empty, for example when
                        // the server returned only the trial plan.
                        adapter.submitList(filteredPlans);
                    });
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Log.e("SubscriptionFragment", "API Error: " + error);
                        Toast.makeText(requireContext(), 
                            getString(R.string.toast_failed_load_subscription_plans, error), 
                            Toast.LENGTH_LONG).show();
                        // Clear list on error
                        adapter.submitList(new ArrayList<>());
                    });
                }
            }
        });
    }


    @Override
    public void onPlanClick(SubscriptionPlan plan) {
        // Navigate to payment screen
        PaymentFragment fragment = PaymentFragment.newInstance(plan.getId());
        // The current screen is replaced inside fragment_container, and the transaction is added
        // to the back stack so that Back returns to this plan list.
        requireActivity().getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit();
    }
}
