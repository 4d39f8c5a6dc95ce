/*
 * Fetches the signed-in user's available vouchers and lets them copy a voucher code to the
 * clipboard. All setup happens in onCreateView: it finds the views, attaches the adapter and
 * starts the request. Without a bearer token it shows a toast and sends nothing. The Retrofit
 * callback first checks that the fragment is still attached, then hides the spinner, fills the
 * adapter and picks a toast for each case: an HTTP error, an API response with success=false, an
 * empty successful result, or a network failure. The copy callback from VoucherAdapter places the
 * code on the system clipboard.
 */
package com.taldelio.app.ui.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.taldelio.app.R;
import com.taldelio.app.adapters.VoucherAdapter;
import com.taldelio.app.api.ApiClient;
import com.taldelio.app.managers.UserManager;
import com.taldelio.app.models.Voucher;
import com.taldelio.app.models.VoucherListResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VouchersFragment extends Fragment implements VoucherAdapter.OnVoucherCopyListener {
    
    private RecyclerView voucherList;
    private VoucherAdapter voucherAdapter;
    private CircularProgressIndicator loadingIndicator;
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, 
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        // The views are taken from the view just inflated, so they are ready before this method
        // returns the view and the load starts.
        View view = inflater.inflate(R.layout.fragment_vouchers, container, false);
        
        // Initialize views
        voucherList = view.findViewById(R.id.voucherList);
        loadingIndicator = view.findViewById(R.id.loadingIndicator);
        
        // Setup RecyclerView
        setupRecyclerView();
        
        // Load vouchers
        loadVouchers();
        
        return view;
    }
    
    private void setupRecyclerView() {
        voucherAdapter = new VoucherAdapter(this);
        voucherList.setLayoutManager(new LinearLayoutManager(getContext()));
        voucherList.setAdapter(voucherAdapter);
    }
    
    private void loadVouchers() {
        // Get authentication token
        UserManager userManager = UserManager.getInstance(requireContext());
        // A null token means the user is not logged in. The token is passed to
        // getAvailableVouchers exactly as UserManager returns it.
        String authToken = userManager.getBearerToken();
        
        // The log records only whether a token exists, never the token itself.
        Log.d("VouchersFragment", "Loading vouchers with token: " + (authToken != null ? "[TOKEN_PRESENT]" : "[NO_TOKEN]"));
        
        // This check runs before the spinner is shown, so the spinner never appears when there is
        // no token.
        if (authToken == null) {
            Toast.makeText(requireContext(), getString(R.string.toast_please_login_vouchers), Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Show loading indicator
        loadingIndicator.setVisibility(View.VISIBLE);
        
        // Call API directly
        Call<VoucherListResponse> call = ApiClient.getApiService().getAvailableVouchers(authToken);
        
        call.enqueue(new Callback<VoucherListResponse>() {
            @Override
            public void onResponse(Call<VoucherListResponse> call, Response<VoucherListResponse> response) {
                // Check if fragment is still attached to avoid crashes
                if (!isAdded()) {
                    return;
                }
                
                // The spinner is hidden for both successful and failed HTTP responses.
                loadingIndicator.setVisibility(View.GONE);
                
                Log.d("VouchersFragment", "Voucher response - HTTP: " + response.code() + ", Body: " + (response.body() != null ? "present" : "null"));
                Log.d("VouchersFragment", "API URL: " + call.request().url());
                if (response.isSuccessful() && response.body() != null) {
                    VoucherListResponse voucherResponse = response.body();
                    
                    // Debug raw response
                    Log.d("VouchersFragment", "Raw response body: " + response.raw().toString());
                    Log.d("VouchersFragment", "Voucher response success: " + voucherResponse.isSuccess() + 
                          ", message: " + voucherResponse.getMessage() + 
                          ", data count: " + (voucherResponse.getData() != null ? voucherResponse.getData().size() : "null") +
                          ", count: " + voucherResponse.getCount());
                    
                    // Get vouchers list (might be empty but not null)
                    List<Voucher> vouchersList = voucherResponse.getData();
                    // Missing data is treated as an empty list, so the adapter is always updated
                    // and old rows are cleared.
                    if (vouchersList == null) {
                        vouchersList = new ArrayList<>();
                        Log.w("VouchersFragment", "Voucher data is null, using empty list");
                    }
                    
                    // Always update the adapter with the list (works for both empty and populated lists)
                    voucherAdapter.updateVouchers(vouchersList);
                    
                    // A successful but empty result gets an informational toast; a successful
                    // result with vouchers is only logged.
                    if (voucherResponse.isSuccess()) {
                        if (vouchersList.isEmpty()) {
                            // Show "no vouchers available" message for empty result
                            Toast.makeText(requireContext(), getString(R.string.toast_no_vouchers_available), Toast.LENGTH_SHORT).show();
                        } else {
                            Log.d("VouchersFragment", "Successfully loaded " + vouchersList.size() + " vouchers");
                        }
                    } else {
                        // Only show error for API-level failures (success: false)
                        String errorMessage = voucherResponse.getMessage();
                        // trim() makes a message of only spaces count as blank, so the generic
                        // resource string is used instead.
                        if (errorMessage == null || errorMessage.trim().isEmpty()) {
                            errorMessage = getString(R.string.toast_failed_load_vouchers);
                        }
                        Log.w("VouchersFragment", "API returned success=false with message: " + errorMessage);
                        Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    try {
                        // Reading errorBody().string() can throw, for example with an IOException.
                        // That case is logged, and the generic failure toast below is still shown.
                        String errorDetails = response.errorBody() != null ? response.errorBody().string() : "No error body";
                        Log.e("VouchersFragment", "API error: " + response.code() + " - " + errorDetails);
                    } catch (Exception e) {
                        Log.e("VouchersFragment", "Failed to read error body", e);
                    }
                    Toast.makeText(requireContext(), getString(R.string.toast_failed_load_vouchers), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<VoucherListResponse> call, Throwable t) {
                // Check if fragment is still attached to avoid crashes
                if (!isAdded()) {
                    return;
                }
                
                // Safely get error message
                String errorMessage = t.getMessage();
                // A throwable without a usable message is shown as "Unknown error" inside the
                // network-error string.
                if (errorMessage == null || errorMessage.trim().isEmpty()) {
                    errorMessage = "Unknown error";
                }
                
                Toast.makeText(requireContext(), getString(R.string.toast_network_error, errorMessage), Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    @Override
    public void onVoucherCopy(Voucher voucher) {
        // Copy voucher code to clipboard
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Voucher Code", voucher.getCode());
        clipboard.setPrimaryClip(clip);
        
        Toast.makeText(requireContext(), R.string.toast_voucher_copied, Toast.LENGTH_SHORT).show();
    }
}
