/*
 * Runs a help screen that loads FAQs from the server in the device's language and offers contact
 * buttons that open external links. It also has a log upload chain: uploadLog checks for a stored
 * email and asks for confirmation, performLogUpload collects the log on a background thread behind
 * a progress dialog, and uploadLogFile sends the file as a multipart request. The file is deleted
 * after the upload attempt whether it succeeds or fails.
 */
package com.taldelio.app.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.taldelio.app.R;
import com.taldelio.app.adapters.FAQAdapter;
import com.taldelio.app.api.ApiClient;
import com.taldelio.app.api.FAQApiService;
import com.taldelio.app.api.LogUploadService;
import com.taldelio.app.managers.UserManager;
import com.taldelio.app.models.FAQItem;
import com.taldelio.app.utils.DomainManager;
import com.taldelio.app.utils.LogCollector;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Serves as the adapter's click listener; setupRecyclerView passes this fragment to the FAQAdapter
 * constructor.
 */
public class HelpFragment extends Fragment implements FAQAdapter.OnFAQClickListener {
    private static final String SUPPORT_EMAIL = "support@helpdesk.example";
    private static final String TWITTER_HANDLE = "examplesupport";
    
    private RecyclerView faqList;
    /**
     * Both are assigned in setupRecyclerView and then used by loadFAQs and its callbacks, so they
     * must be set before any load starts.
     */
    private FAQAdapter adapter;
    private FAQApiService faqApiService;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        // Only inflates the layout; views are looked up in onViewCreated once the view hierarchy
        // exists.
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeViews(view);
        setupRecyclerView();
        // Must come after setupRecyclerView, because it dereferences faqApiService and its
        // callbacks submit to adapter.
        loadFAQs();
        setupContactButtons(view);
    }

    private void initializeViews(View view) {
        faqList = view.findViewById(R.id.faqList);
    }

    private void setupRecyclerView() {
        adapter = new FAQAdapter(this);
        faqList.setLayoutManager(new LinearLayoutManager(requireContext()));
        faqList.setAdapter(adapter);
        
        // Initialize API service
        faqApiService = ApiClient.getInstance().create(FAQApiService.class);
    }

    private void loadFAQs() {
        // Pick the FAQ language from the device locale: "zh" for Chinese, otherwise "en"
        String lang = "en";
        if (getContext() != null) {
            // Only the first, highest-priority locale counts: a device set to zh-TW gives language
            // "zh", while en-GB or fr-FR both fall back to "en".
            android.os.LocaleList locales = getContext().getResources().getConfiguration().getLocales();
            Locale currentLocale = locales.get(0);
            if (currentLocale != null) {
                String systemLanguage = currentLocale.getLanguage();
                if ("zh".equals(systemLanguage)) {
                    lang = "zh";
                }
            }
        }
        Log.d("HelpFragment", "Loading FAQs with lang: " + lang);
        
        // Retrofit's enqueue runs the request off the main thread, and on Android it delivers
        // these callbacks on the main thread.
        faqApiService.getFAQs(lang).enqueue(new Callback<FAQApiService.FAQResponse>() {
            @Override
            public void onResponse(Call<FAQApiService.FAQResponse> call, Response<FAQApiService.FAQResponse> response) {
                // There are three outcomes. A 2xx reply with the success flag and data fills the
                // list. A 2xx reply whose body reports failure shows its message, or "Unknown
                // error" when the message is null. Any non-2xx reply shows its code, e.g. "Server
                // error: 503".
                if (response.isSuccessful() && response.body() != null) {
                    FAQApiService.FAQResponse faqResponse = response.body();
                    if (faqResponse.isSuccess() && faqResponse.getData() != null) {
                        // Submit the list of FAQs to the adapter
                        adapter.submitList(faqResponse.getData());
                    } else {
                        showFAQLoadError("Server returned error: " + 
                                (faqResponse.getMessage() != null ? faqResponse.getMessage() : "Unknown error"));
                    }
                } else {
                    showFAQLoadError("Server error: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<FAQApiService.FAQResponse> call, Throwable t) {
                // Covers network and parsing failures; the throwable's message is passed on as is
                // and may be null.
                showFAQLoadError(t.getMessage());
            }
        });
    }
    
    /**
     * Shows the error and replaces the list with an empty one so stale rows do not stay visible.
     * It is skipped when getActivity() is null, because requireContext would throw for a detached
     * fragment.
     */
    private void showFAQLoadError(String error) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // Show error toast and use empty list as fallback
                Toast.makeText(requireContext(), getString(R.string.toast_failed_load_faqs, error), 
                             Toast.LENGTH_LONG).show();
                adapter.submitList(new ArrayList<>());
            });
        }
    }

    private void setupContactButtons(View view) {
        MaterialButton emailButton = view.findViewById(R.id.emailButton);
        MaterialButton twitterButton = view.findViewById(R.id.twitterButton);
        MaterialButton uploadLogButton = view.findViewById(R.id.uploadLogButton);

        // The email button opens the Telegram support link
        emailButton.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, 
                    Uri.parse("https://t.me/+ExampleInvite0"));
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(requireContext(), R.string.error_no_browser, Toast.LENGTH_SHORT).show();
            }
        });

        // Tries the app deep link first. startActivity throws when no app handles that scheme, and
        // the catch then retries with the web URL. A toast appears only if the web URL cannot be
        // opened either.
        twitterButton.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, 
                    Uri.parse("twitter://user?screen_name=" + TWITTER_HANDLE));
                startActivity(intent);
            } catch (Exception e) {
                // If Twitter app is not installed, open in browser
                Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://twitter.com/" + TWITTER_HANDLE));
                try {
                    startActivity(intent);
                } catch (Exception ex) {
                    Toast.makeText(requireContext(), R.string.error_no_browser, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Add upload log button listener
        uploadLogButton.setOnClickListener(v -> uploadLog());
    }

    @Override
    public void onFAQClick(FAQItem faqItem) {
        // FAQ item clicks need no handling
    }

    /**
     * Needs the stored user email, which is passed to LogCollector; when it is null or empty, only
     * a toast is shown. Otherwise a confirmation dialog appears, the positive button starts the
     * upload, and cancel just closes the dialog.
     */
    private void uploadLog() {
        UserManager userManager = UserManager.getInstance(requireContext());
        String userEmail = userManager.getEmail();
        
        if (userEmail == null || userEmail.isEmpty()) {
            Toast.makeText(requireContext(), 
                R.string.error_no_email, 
                Toast.LENGTH_SHORT).show();
            return;
        }

        new MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.upload_log_title)
            .setMessage(R.string.upload_log_message)
            .setPositiveButton(R.string.upload, (dialog, which) -> {
                performLogUpload(userEmail);
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    private void performLogUpload(String userEmail) {
        // Capture the activity and application context up front; the
        // collection runs on a background thread where the fragment may
        // already be detached.
        final Activity activity = getActivity();
        if (activity == null) return;
        final Context appContext = activity.getApplicationContext();

        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.uploading_log));
        // Back presses and outside taps cannot close the dialog, so it stays until dismissQuietly
        // is called.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Log collection runs on a plain thread to keep file work off the main thread. A null file
        // from LogCollector is treated as a collection failure.
        new Thread(() -> {
            // Collect logs with user's email
            File logFile = LogCollector.collectLogs(appContext, userEmail);

            // Always use the captured `activity` reference, never
            // Fragment.getActivity().
            if (activity.isFinishing() || activity.isDestroyed() || !isAdded()) {
                // When the activity is finishing or destroyed, or the fragment is no longer added,
                // no UI is touched and the collected file is not uploaded.
                Log.w("HelpFragment", "Log upload abandoned: screen went away during collection");
                return;
            }
            // Dialog and toast work must run on the main thread. The activity state is checked
            // again because the activity can finish between posting this runnable and running it.
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // The dialog is dismissed before the null check, so a failed collection ends with
                // the dialog closed and only the error toast showing.
                dismissQuietly(progressDialog);
                if (logFile == null) {
                    Toast.makeText(appContext, R.string.error_collect_log, Toast.LENGTH_LONG).show();
                    return;
                }
                // Show the dialog again for the network call.
                try { progressDialog.show(); } catch (Exception ignored) {}
                // Runs on the main thread; uploadLogFile calls requireContext, which requires the
                // fragment to still be attached at this point.
                uploadLogFile(logFile, progressDialog);
            });
        }).start();
    }

    /**
     * Dismiss the progress dialog without throwing if it's already
     * detached or never been attached.
     */
    private static void dismissQuietly(ProgressDialog dialog) {
        if (dialog == null) return;
        try {
            // The isShowing check avoids a second dismiss, and window errors raised while
            // dismissing are logged instead of thrown.
            if (dialog.isShowing()) dialog.dismiss();
        } catch (Exception e) {
            Log.w("HelpFragment", "Dialog dismiss failed: " + e.getMessage());
        }
    }

    /**
     * Builds a multipart part named "file" that carries the file's own name. It is sent through a
     * one-off Retrofit instance with 30-second connect, write and read timeouts, separate from the
     * shared ApiClient.
     */
    private void uploadLogFile(File logFile, ProgressDialog progressDialog) {
        // Create request body
        RequestBody requestFile = RequestBody.create(
                MediaType.parse("text/plain"),
                logFile
        );
        MultipartBody.Part body = MultipartBody.Part.createFormData(
                "file",
                logFile.getName(),
                requestFile
        );

        // Create OkHttpClient with timeouts
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        String domain = DomainManager.getInstance(requireContext()).getCachedDomain();
        Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(domain != null ? domain + "/" : "https://logs.example/")
            .client(okHttpClient)
            .build();
            
        LogUploadService uploadService = retrofit.create(LogUploadService.class);
        
        Call<ResponseBody> call = uploadService.uploadLog(body);
        // Capture the Application Context up front so the callback does
        // not depend on the fragment still being attached.
        final Context ctx = requireContext().getApplicationContext();
        // Both callbacks dismiss the dialog and delete the file before they report, so the
        // temporary log does not outlive the attempt.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                dismissQuietly(progressDialog);

                // Delete the log file after upload attempt
                LogCollector.deleteLogFile(logFile);

                if (response.isSuccessful()) {
                    Toast.makeText(ctx, R.string.log_upload_success, Toast.LENGTH_LONG).show();
                } else {
                    // A non-2xx reply reports its HTTP status, e.g. 413, through the
                    // log_upload_failed format string.
                    Toast.makeText(ctx,
                            ctx.getString(R.string.log_upload_failed, response.code()),
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                dismissQuietly(progressDialog);

                // Delete the log file even if upload failed
                LogCollector.deleteLogFile(logFile);

                // Reached on network errors, including the 30-second timeouts; the throwable's
                // message fills the error string.
                Toast.makeText(ctx,
                        ctx.getString(R.string.log_upload_error, t.getMessage()),
                        Toast.LENGTH_LONG).show();
            }
        });
    }
}
