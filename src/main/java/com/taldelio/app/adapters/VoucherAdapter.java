/*
 * Shows vouchers in a RecyclerView from a list the adapter owns, and passes copy-button taps to a
 * listener that may be null. updateVouchers replaces the whole list by copying the given items and
 * then redraws every row. Each bind sets the button's click handler again, so a tap always reports
 * the voucher the row currently shows.
 */
package com.taldelio.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.taldelio.app.R;
import com.taldelio.app.models.Voucher;

import java.util.ArrayList;
import java.util.List;

public class VoucherAdapter extends RecyclerView.Adapter<VoucherAdapter.VoucherViewHolder> {
    /**
     * The adapter's own list, filled by copying in updateVouchers; it starts empty, so
     * getItemCount is 0 before the first update.
     */
    private List<Voucher> vouchers = new ArrayList<>();
    private OnVoucherCopyListener listener;
    
    public interface OnVoucherCopyListener {
        void onVoucherCopy(Voucher voucher);
    }
    
    public VoucherAdapter(OnVoucherCopyListener listener) {
        this.listener = listener;
    }
    
    @NonNull
    @Override
    public VoucherViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_voucher, parent, false);
        return new VoucherViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull VoucherViewHolder holder, int position) {
        Voucher voucher = vouchers.get(position);
        holder.bind(voucher);
    }
    
    @Override
    public int getItemCount() {
        return vouchers.size();
    }
    
    /**
     * The list is cleared before copying, so passing null leaves it empty and then throws
     * NullPointerException from addAll; notifyDataSetChanged redraws every row with no per-item
     * diff.
     */
    public void updateVouchers(List<Voucher> newVouchers) {
        vouchers.clear();
        vouchers.addAll(newVouchers);
        notifyDataSetChanged();
    }
    
    class VoucherViewHolder extends RecyclerView.ViewHolder {
        private TextView codeText;
        private TextView descriptionText;
        private TextView validityText;
        private MaterialButton copyButton;
        
        public VoucherViewHolder(View itemView) {
            super(itemView);
            codeText = itemView.findViewById(R.id.voucherCode);
            descriptionText = itemView.findViewById(R.id.voucherDescription);
            validityText = itemView.findViewById(R.id.voucherValidity);
            copyButton = itemView.findViewById(R.id.copyButton);
        }
        
        public void bind(Voucher voucher) {
            codeText.setText(voucher.getCode());
            descriptionText.setText(voucher.getDescription());
            // The valid_until format string receives getValidUntil as its argument.
            validityText.setText(itemView.getContext().getString(R.string.valid_until, voucher.getValidUntil()));
            
            // Enabled state and label are set on every bind, so a recycled row starts with the
            // default copy label and enabled button.
            copyButton.setEnabled(true);
            copyButton.setText(R.string.btn_copy);
            
            // The lambda captures this bind's voucher; the null check lets the adapter run without
            // a listener, in which case taps do nothing.
            copyButton.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onVoucherCopy(voucher);
                }
            });
        }
    }
}
