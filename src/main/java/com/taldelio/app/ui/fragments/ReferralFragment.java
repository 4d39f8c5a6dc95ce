/*
 * Shows the signed-in user's referral status. onCreateView binds the views and click handlers and
 * starts load, which requests the referral info with the bearer token and, on a usable body,
 * stores it in info and calls render to fill in the code, balances, rules text and history rows.
 * showState keeps exactly one of the progress bar, error layout and content scroll visible, and
 * every call in this class turns on one of them. The copy, copy-message and withdraw handlers all
 * read the stored info and do nothing until a load has succeeded. The pending request is held in
 * currentCall so onDestroyView can cancel it.
 */
package com.taldelio.app.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.taldelio.app.R;
import com.taldelio.app.api.ApiClient;
import com.taldelio.app.managers.UserManager;
import com.taldelio.app.models.ReferralInfoResponse;
import com.taldelio.app.utils.AppPreferenceManager;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Referral screen.
 *
 * <p>Loads the referral info with the user's Bearer token and renders:
 *  - the user's referral code, with a copy button,
 *  - balance / pending balance,
 *  - the rewards from the server ({@code rewards.*}) — discount % to friends
 *    and reward per monthly / quarterly / yearly plan,
 *  - the referral history,
 *  - a withdrawal note with a Withdraw button that opens the Telegram link.
 */
public class ReferralFragment extends Fragment {

    /**
     * Last successful referral payload; null until a load succeeds, which is why each click
     * handler returns early on null. A later failed retry leaves the previous value in place.
     */
    private ReferralInfoResponse.Data info;

    private View scroll;
    private ProgressBar progress;
    private View errorLayout;
    private TextView errorText;

    private TextView codeText;
    private TextView balanceText;
    private TextView pendingText;
    private TextView withdrawNoteText;
    private TextView rulesText;
    private LinearLayout historyContainer;
    private TextView historyEmptyText;
    private MaterialButton withdrawButton;

    /**
     * The in-flight request, kept only so onDestroyView can cancel it; each call to load replaces
     * it.
     */
    private Call<ReferralInfoResponse> currentCall;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_referral, container, false);

        scroll = root.findViewById(R.id.referralScroll);
        progress = root.findViewById(R.id.referralProgress);
        errorLayout = root.findViewById(R.id.referralErrorLayout);
        errorText = root.findViewById(R.id.referralErrorText);
        codeText = root.findViewById(R.id.referralCodeText);
        balanceText = root.findViewById(R.id.balanceText);
        pendingText = root.findViewById(R.id.pendingText);
        withdrawNoteText = root.findViewById(R.id.withdrawNoteText);
        rulesText = root.findViewById(R.id.rulesText);
        historyContainer = root.findViewById(R.id.historyContainer);
        historyEmptyText = root.findViewById(R.id.historyEmptyText);
        withdrawButton = root.findViewById(R.id.withdrawButton);

        root.findViewById(R.id.copyCodeButton).setOnClickListener(v -> copyCode());
        root.findViewById(R.id.copyMessageButton).setOnClickListener(v -> copyMessage());
        withdrawButton.setOnClickListener(v -> onWithdraw());
        // Retry runs the whole load again, including the token check, so a user who has since
        // logged in gets a real request.
        root.findViewById(R.id.referralRetryButton).setOnClickListener(v -> load());

        // Loading starts as soon as the views are bound, and load picks the visible state before
        // the view is first shown.
        load();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Toolbar title when hosted in an AppCompatActivity.
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) ab.setTitle(R.string.referral_title);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling makes the callback's onFailure see call.isCanceled() and return, so no view
        // is touched after the view is gone.
        if (currentCall != null) {
            currentCall.cancel();
            currentCall = null;
        }
    }

    /** Switch between the progress / error / content states. */
    private void showState(boolean showProgress, boolean showError, boolean showContent) {
        // Each flag controls one area independently; the callers decide which combination to show.
        progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        errorLayout.setVisibility(showError ? View.VISIBLE : View.GONE);
        scroll.setVisibility(showContent ? View.VISIBLE : View.GONE);
    }

    private void load() {
        String token = UserManager.getInstance(requireContext()).getBearerToken();
        // A null or empty token never reaches the network: the login-required message is shown
        // instead.
        if (token == null || token.isEmpty()) {
            // No token: ask the user to log in.
            errorText.setText(R.string.referral_login_required);
            showState(false, true, false);
            return;
        }

        showState(true, false, false);
        try {
            currentCall = ApiClient.getApiService().getReferralInfo(token);
            currentCall.enqueue(new Callback<ReferralInfoResponse>() {
                @Override
                public void onResponse(@NonNull Call<ReferralInfoResponse> call,
                                       @NonNull Response<ReferralInfoResponse> response) {
                    // The response can arrive after the fragment is detached or its view is
                    // destroyed, when the bound views no longer belong to a live screen.
                    if (!isAdded() || getView() == null) return;
                    ReferralInfoResponse body = response.body();
                    // All four checks must pass. An HTTP success whose body reports failure, or
                    // has no data, goes to the error branch.
                    if (response.isSuccessful() && body != null && body.isSuccess() && body.getData() != null) {
                        info = body.getData();
                        render();
                        showState(false, false, true);
                    } else {
                        // The server's own message is preferred when present and non-empty;
                        // otherwise the generic load-failed string is used.
                        String msg = (body != null && body.getMessage() != null && !body.getMessage().isEmpty())
                                ? body.getMessage() : getString(R.string.referral_load_failed);
                        errorText.setText(msg);
                        showState(false, true, false);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ReferralInfoResponse> call, @NonNull Throwable t) {
                    // A canceled call is ignored as well, since that failure comes from
                    // onDestroyView and not from the network.
                    if (!isAdded() || getView() == null || call.isCanceled()) return;
                    errorText.setText(R.string.referral_load_failed);
                    showState(false, true, false);
                }
            });
        } catch (Exception e) {
            // Covers exceptions thrown while building or enqueueing the request, so the spinner
            // never stays up without a callback.
            errorText.setText(R.string.referral_load_failed);
            showState(false, true, false);
        }
    }

    /** Format a double money value to 2 dp using a culture-invariant ("." decimal) format. */
    private static String money(double value) {
        // Locale.US keeps "." as the separator whatever the device locale, and rounds to two
        // places, e.g. 12.5 becomes "12.50" and 3.456 becomes "3.46".
        return String.format(Locale.US, "%.2f", value);
    }

    /** Trim a whole-number double ("8.0") to its int form ("8"); keep decimals as-is. */
    private static String num(double value) {
        // A whole value prints without a fraction, e.g. 8.0 becomes "8"; otherwise Double.toString
        // is used, e.g. 2.5 stays "2.5".
        if (value == Math.floor(value)) {
            return String.format(Locale.US, "%d", (long) value);
        }
        return Double.toString(value);
    }

    private void render() {
        if (info == null) return;

        String code = info.getCode();
        // An empty code is shown as "--" so the field never looks blank.
        codeText.setText(code.isEmpty() ? "--" : code);

        balanceText.setText("$" + money(info.getBalance()));
        // Pending amount and hold days both go into one localized format string; rulesText reuses
        // the same hold days.
        pendingText.setText(getString(R.string.referral_pending_fmt,
                money(info.getPendingBalance()), info.getHoldDays()));
        withdrawNoteText.setText(getString(R.string.referral_withdraw_note_fmt, num(info.getMinWithdraw())));

        // Rewards ({@code rewards.*}) with fallbacks if the block is missing.
        ReferralInfoResponse.Rewards rw = info.getRewards();
        // When the rewards block is null, fixed values 0.5, 1.5 and 6.0 are shown, and num prints
        // them as "0.5", "1.5" and "6".
        double m = rw != null ? rw.getMonthly() : 0.5;
        double q = rw != null ? rw.getQuarterly() : 1.5;
        double y = rw != null ? rw.getYearly() : 6.0;
        rulesText.setText(getString(R.string.referral_rules_fmt,
                num(info.getDiscountPercent()), num(m), num(q), num(y), info.getHoldDays()));

        // Referral history.
        historyContainer.removeAllViews();
        List<ReferralInfoResponse.HistoryItem> history = info.getHistory();
        if (history == null || history.isEmpty()) {
            historyEmptyText.setVisibility(View.VISIBLE);
        } else {
            historyEmptyText.setVisibility(View.GONE);
            for (ReferralInfoResponse.HistoryItem item : history) {
                // Null entries are skipped rather than rendered as empty rows.
                if (item == null) continue;
                historyContainer.addView(buildHistoryRow(item));
            }
        }
    }

    /** Build one history row: "user plan" and date on the left, "+$reward" and status on the right. */
    private View buildHistoryRow(ReferralInfoResponse.HistoryItem item) {
        Context ctx = requireContext();

        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Converts 6 dp to pixels, e.g. a density of 2.0 gives 12 px of top and bottom padding.
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        row.setPadding(0, pad, 0, pad);

        // Only a case-insensitive "released" counts as released; any other status, including null,
        // is shown as pending.
        boolean released = "released".equalsIgnoreCase(item.getStatus());
        String plan = planLabel(item.getPlanDuration());
        String user = item.getUser() != null ? item.getUser() : "";
        String date = item.getCreatedAt() != null ? item.getCreatedAt() : "";
        // Keeps the first ten characters, which is the date part of an ISO-style timestamp;
        // shorter strings are left whole.
        if (date.length() > 10) date = date.substring(0, 10); // just the date part

        TextView left = new TextView(ctx);
        // Zero width with weight 1 lets the left text take all space the right column does not
        // need.
        LinearLayout.LayoutParams leftLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        left.setLayoutParams(leftLp);
        left.setTextSize(13);
        // trim removes the stray space left when the user or the plan label is empty.
        left.setText((String.format(Locale.US, "%s %s", user, plan)).trim() + "\n" + date);

        TextView right = new TextView(ctx);
        right.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        right.setTextSize(13);
        right.setGravity(Gravity.END);
        right.setText("+$" + money(item.getAmount()) + "\n"
                + (released ? getString(R.string.referral_status_released) : getString(R.string.referral_status_pending)));
        // Colour follows the same released flag as the status text, green for released and the
        // accent colour otherwise.
        right.setTextColor(ctx.getResources().getColor(
                released ? R.color.connected_green : R.color.referral_accent));

        row.addView(left);
        row.addView(right);
        return row;
    }

    /** Localised plan label for the history; falls back to raw for unknown durations. */
    private String planLabel(String duration) {
        // Matching is case-insensitive; a null duration gives an empty label, and any other value
        // is shown unchanged.
        if (duration == null) return "";
        switch (duration.toLowerCase(Locale.US)) {
            case "monthly": return getString(R.string.referral_plan_monthly);
            case "quarterly": return getString(R.string.referral_plan_quarterly);
            case "yearly": return getString(R.string.referral_plan_yearly);
            default: return duration;
        }
    }

    private void copyToClipboard(String label, String text, int toastRes) {
        // Any failure is swallowed silently, and the toast appears only when the clipboard service
        // was obtained and the clip was set.
        try {
            ClipboardManager cm = (ClipboardManager) requireContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText(label, text));
                Toast.makeText(requireContext(), toastRes, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }
    }

    private void copyCode() {
        // With no code there is nothing useful to copy, so no clip and no toast.
        if (info == null || info.getCode().isEmpty()) return;
        copyToClipboard("Referral code", info.getCode(), R.string.referral_code_copied);
    }

    /** Copy the invite message in the app language, falling back to the other language, then to the code. */
    private void copyMessage() {
        if (info == null) return;
        String language = AppPreferenceManager.getInstance(requireContext()).getLanguage();
        // A null language is treated as Chinese, as is any tag starting with "zh", such as
        // "zh-TW"; everything else prefers the English text.
        boolean zh = language == null || language.toLowerCase(Locale.US).startsWith("zh");
        String msg = zh ? info.getShareTextZh() : info.getShareTextEn();
        if (msg == null || msg.isEmpty()) msg = zh ? info.getShareTextEn() : info.getShareTextZh();
        // If both share texts are null or empty, the bare referral code is copied instead.
        if (msg == null || msg.isEmpty()) msg = info.getCode(); // last-resort fallback
        copyToClipboard("Invite message", msg, R.string.referral_message_copied);
    }

    /** Open the Telegram link to request a withdrawal (gated on min-withdraw). */
    private void onWithdraw() {
        if (info == null) return;
        double min = info.getMinWithdraw();
        double balance = info.getBalance();
        // Strictly less than, so a balance equal to the minimum may withdraw; e.g. min 10 with
        // balance 9.99 shows the dialog with "10" and "9.99".
        if (balance < min) {
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.referral_withdraw_need_title)
                    .setMessage(getString(R.string.referral_withdraw_need_fmt, num(min), money(balance)))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }

        String url = info.getTelegramUrl();
        // A missing link gets the same failure toast as a link no app can open.
        if (url == null || url.isEmpty()) {
            Toast.makeText(requireContext(), R.string.referral_open_telegram_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // ACTION_VIEW lets the system choose the handler; no handler or a denied launch falls
            // to the toast below.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(requireContext(), R.string.referral_open_telegram_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
