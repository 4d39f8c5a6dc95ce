/*
 * A selectable list of protocols for a RecyclerView, with one protocol at a time shown as checked
 * by its radio button. The list contents arrive through ListAdapter's submitList and are diffed
 * with ProtocolDiffCallback. The current choice lives in selectedProtocol, which every ViewHolder
 * reads during bind. A row tap only reports the protocol to the listener. The owner must then call
 * setSelectedProtocol so that the radio buttons move.
 */
package com.taldelio.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.taldelio.app.R;
import com.taldelio.app.models.Protocol;

public class ProtocolAdapter extends ListAdapter<Protocol, ProtocolAdapter.ProtocolViewHolder> {

    public interface OnProtocolClickListener {
        void onProtocolClick(Protocol protocol);
    }

    private final OnProtocolClickListener listener;
    /**
     * Shared by all view holders; bind compares each row's protocol to this by reference. It
     * starts as Protocol.OPENVPN_UDP even before any list is submitted.
     */
    private Protocol selectedProtocol;

    public ProtocolAdapter(OnProtocolClickListener listener) {
        super(new ProtocolDiffCallback());
        this.listener = listener;
        this.selectedProtocol = Protocol.OPENVPN_UDP; // Default selection
    }

    @NonNull
    @Override
    public ProtocolViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_protocol, parent, false);
        return new ProtocolViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProtocolViewHolder holder, int position) {
        Protocol protocol = getItem(position);
        holder.bind(protocol);
    }

    /**
     * Rebinds only the two affected rows, the previously checked one and the newly chosen one,
     * instead of the whole list. The field is updated first, so those rebinds already see the new
     * choice.
     */
    public void setSelectedProtocol(Protocol protocol) {
        Protocol oldSelection = selectedProtocol;
        this.selectedProtocol = protocol;
        
        // Notify changes for old and new selection
        notifyItemChanged(getPosition(oldSelection));
        notifyItemChanged(getPosition(protocol));
    }

    /**
     * Linear scan by reference identity over the current list. It returns RecyclerView.NO_POSITION
     * when the protocol is not present, for example before a list has been submitted.
     */
    private int getPosition(Protocol protocol) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i) == protocol) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public Protocol getSelectedProtocol() {
        return selectedProtocol;
    }

    class ProtocolViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView nameText;
        private final TextView descriptionText;
        private final RadioButton radioButton;

        ProtocolViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.protocolIcon);
            nameText = itemView.findViewById(R.id.protocolName);
            descriptionText = itemView.findViewById(R.id.protocolDescription);
            radioButton = itemView.findViewById(R.id.protocolRadio);

            // getAdapterPosition is NO_POSITION while the row is being removed or the layout is
            // pending, so such taps are ignored rather than reading a stale item.
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onProtocolClick(getItem(position));
                }
            });
        }

        void bind(Protocol protocol) {
            iconView.setImageResource(protocol.getIconResId());
            nameText.setText(protocol.getNameResId());
            descriptionText.setText(protocol.getDescriptionResId());
            // Exactly the row whose protocol is the same reference as selectedProtocol is checked.
            // Any other row that a recycled holder shows is unchecked here.
            radioButton.setChecked(protocol == selectedProtocol);
        }
    }

    /**
     * Both identity and contents use reference equality, so a changed protocol instance always
     * counts as a different item.
     */
    private static class ProtocolDiffCallback extends DiffUtil.ItemCallback<Protocol> {
        @Override
        public boolean areItemsTheSame(@NonNull Protocol oldItem, @NonNull Protocol newItem) {
            return oldItem == newItem;
        }

        @Override
        public boolean areContentsTheSame(@NonNull Protocol oldItem, @NonNull Protocol newItem) {
            return oldItem == newItem;
        }
    }
}
