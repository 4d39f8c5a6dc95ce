/*
 * Shows an update prompt built from an UpdateChecker.UpdateInfo and reports the user's choice to
 * the hosting activity. newInstance stores the info both in a field and as argument values. When
 * the field is null, onCreateDialog rebuilds the info from those arguments and then fills the
 * inflated layout. For a forced update it hides the later button and blocks cancelling. onAttach
 * has to run before either button can act, because both click handlers call the listener taken
 * from the host context and then dismiss the dialog.
 */
package com.taldelio.app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.taldelio.app.R;
import com.taldelio.app.api.UpdateChecker;

public class UpdateDialog extends DialogFragment {

    /**
     * Null after the system recreates the fragment, because only the arguments survive recreation;
     * onCreateDialog then rebuilds it.
     */
    private UpdateChecker.UpdateInfo updateInfo;
    /**
     * Set in onAttach from the host context; the click handlers skip notification while it is
     * null.
     */
    private UpdateDialogListener listener;

    /**
     * The activity hosting this dialog must implement it, otherwise onAttach throws.
     */
    public interface UpdateDialogListener {
        void onUpdateAccepted(UpdateChecker.UpdateInfo updateInfo);
        void onUpdateDismissed();
    }

    /**
     * updateInfo goes into the arguments too, so onCreateDialog finds it again after the system
     * recreates the dialog (rotation, process restore).
     */
    public static UpdateDialog newInstance(UpdateChecker.UpdateInfo updateInfo) {
        UpdateDialog dialog = new UpdateDialog();
        Bundle args = new Bundle();
        dialog.updateInfo = updateInfo;
        // These keys must match the ones read back in onCreateDialog, or the rebuilt info gets
        // null values.
        args.putString("current_version", updateInfo.getCurrentVersion());
        args.putString("latest_version", updateInfo.getLatestVersion());
        args.putString("update_url", updateInfo.getUpdateUrl());
        args.putBoolean("force_update", updateInfo.isForceUpdate());
        args.putString("changelog", updateInfo.getChangelog());
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (UpdateDialogListener) context;
        } catch (ClassCastException e) {
            // Rethrown with the context's description, so a host that lacks the interface fails at
            // attach time with a readable message.
            throw new ClassCastException(context.toString() + " must implement UpdateDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_update, null);
        
        TextView titleTextView = view.findViewById(R.id.updateTitle);
        TextView messageTextView = view.findViewById(R.id.updateMessage);
        TextView changelogTextView = view.findViewById(R.id.updateChangelog);
        Button updateButton = view.findViewById(R.id.updateButton);
        Button laterButton = view.findViewById(R.id.laterButton);
        
        Bundle args = getArguments();
        // Only rebuilds when the field is empty, so a freshly created dialog keeps the object
        // passed to newInstance. If both the field and the arguments are null, the views keep
        // their layout defaults.
        if (updateInfo == null && args != null) {
            updateInfo = new UpdateChecker.UpdateInfo(args.getString("current_version"),
                    args.getString("latest_version"), args.getString("update_url"),
                    args.getBoolean("force_update"), args.getString("changelog"));
        }

        // Set update info
        if (updateInfo != null) {
            titleTextView.setText(getString(R.string.update_available_title, updateInfo.getLatestVersion()));
            messageTextView.setText(getString(R.string.update_available_message, 
                updateInfo.getCurrentVersion(), updateInfo.getLatestVersion()));
            
            // A null changelog and an empty one are treated alike: the view is set to GONE, so it
            // takes no space instead of leaving a blank gap.
            if (updateInfo.getChangelog() != null && !updateInfo.getChangelog().isEmpty()) {
                changelogTextView.setText(updateInfo.getChangelog());
                changelogTextView.setVisibility(View.VISIBLE);
            } else {
                changelogTextView.setVisibility(View.GONE);
            }
            
            // Handle force update
            if (updateInfo.isForceUpdate()) {
                laterButton.setVisibility(View.GONE);
                updateButton.setText(R.string.update_now_required);
                // Without this, a back press or an outside tap could close a required update, and
                // neither listener method would be called, since only the buttons notify the
                // listener.
                setCancelable(false);
            } else {
                laterButton.setVisibility(View.VISIBLE);
                updateButton.setText(R.string.update_now);
                setCancelable(true);
            }
        }
        
        // The listener is told before dismiss(). onUpdateAccepted gets the same updateInfo field.
        updateButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onUpdateAccepted(updateInfo);
            }
            dismiss();
        });
        
        laterButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onUpdateDismissed();
            }
            dismiss();
        });
        
        builder.setView(view);
        return builder.create();
    }
}
