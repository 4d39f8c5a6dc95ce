/*
 * Shows a warning dialog about device network issues, driven by a bit mask from
 * NetworkSettingsHelper, and lets the user stop it from appearing again. showIfNeeded first reads
 * a boolean from a private SharedPreferences file. It then asks the helper for the mask and, if
 * the mask is nonzero, builds the message and calls showDialog. Both dialog buttons dismiss it
 * and, when the checkbox is ticked, write the flag that showIfNeeded checks next time.
 * resetDontShowPreference clears that flag so the warning can appear again.
 */
package com.taldelio.app.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taldelio.app.R;
import com.taldelio.app.utils.NetworkSettingsHelper;

/**
 * Диалог для отображения предупреждений о сетевых настройках устройства
 */
public class NetworkSettingsDialog {
    /**
     * The file name and key below are shared by the read in showIfNeeded and the writes in
     * saveDontShowPreference and resetDontShowPreference; renaming either one hides earlier
     * suppression choices.
     */
    private static final String PREFS_NAME = "network_settings_prefs";
    private static final String KEY_DONT_SHOW = "dont_show_network_warning";

    /**
     * Проверяет наличие сетевых проблем и отображает диалог при необходимости
     *
     * @param context контекст приложения
     * @return true если диалог показан, false если проблем не обнаружено или пользователь выбрал "не показывать"
     */
    public static boolean showIfNeeded(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Если пользователь выбрал "не показывать", не отображаем диалог
        if (prefs.getBoolean(KEY_DONT_SHOW, false)) {
            return false;
        }

        // Проверяем наличие проблем
        int issues = NetworkSettingsHelper.checkNetworkIssues(context);

        // Any nonzero mask opens the dialog, but only bit 2 adds text: issues = 2 or 3 appends the
        // IPv6 line, while issues = 1 still shows the dialog with nothing appended.
        if (issues != 0) {
            StringBuilder issueMessage = new StringBuilder();

            // Бит 2 — проблема с IPv6
            if ((issues & 2) != 0) {
                issueMessage.append(context.getString(R.string.network_issue_ipv6)).append("\n");
            }

            // Returns true as soon as the dialog is shown; the user's choice arrives later through
            // the button listeners, not through this return value.
            showDialog(context, issueMessage.toString());
            return true;
        }

        return false;
    }

    /**
     * Отображает диалог с указанным сообщением о проблеме
     */
    private static void showDialog(Context context, String issueMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_network_settings, null);

        TextView tvIssues = dialogView.findViewById(R.id.tv_issues);
        TextView tvInstructions = dialogView.findViewById(R.id.tv_instructions);
        CheckBox cbDontShow = dialogView.findViewById(R.id.cb_dont_show);
        Button btnOpenSettings = dialogView.findViewById(R.id.btn_open_settings);
        Button btnIgnore = dialogView.findViewById(R.id.btn_ignore);

        tvIssues.setText(issueMessage);
        tvInstructions.setText(R.string.network_settings_instructions);

        // The dialog is created before the listeners are attached so the lambdas can capture it
        // and dismiss it.
        AlertDialog dialog = builder.setView(dialogView)
                .setTitle(R.string.network_settings_warning_title)
                .setCancelable(true)
                .create();

        // The checkbox is read only at click time; cancelling with back or an outside tap
        // dismisses without saving the flag, even when it is ticked.
        btnOpenSettings.setOnClickListener(v -> {
            NetworkSettingsHelper.openPrivateDnsSettings(context);
            if (cbDontShow.isChecked()) {
                saveDontShowPreference(context);
            }
            dialog.dismiss();
        });

        btnIgnore.setOnClickListener(v -> {
            if (cbDontShow.isChecked()) {
                saveDontShowPreference(context);
            }
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Сохраняет настройку "не показывать больше"
     */
    private static void saveDontShowPreference(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes to disk in the background but updates the in-memory value at once, so a
        // showIfNeeded call right after this already sees true.
        prefs.edit().putBoolean(KEY_DONT_SHOW, true).apply();
    }

    /**
     * Сбрасывает настройку "не показывать больше"
     */
    public static void resetDontShowPreference(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Writes false rather than removing the key; both read the same as the default false in
        // showIfNeeded.
        prefs.edit().putBoolean(KEY_DONT_SHOW, false).apply();
    }
}
