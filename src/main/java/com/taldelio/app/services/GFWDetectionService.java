/*
 * A JobService that, on each run, tests whether DomainManager's current domain is reachable. If it
 * is not, it asks DomainManager for a working domain and points RetrofitClient at it. The
 * detection runs on a single-thread executor created in onCreate. onStartJob returns true, so the
 * job stays open until that thread calls jobFinished, and onDestroy shuts the executor down.
 */
package com.taldelio.app.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.taldelio.app.api.RetrofitClient;
import com.taldelio.app.utils.DomainManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GFW Detection Job Service
 * Detects when domain gets blocked by GFW and automatically switches
 */
public class GFWDetectionService extends JobService {
    
    private static final String TAG = "GFWDetectionService";
    /**
     * With a single thread, overlapping job runs queue up and run one after another instead of in
     * parallel.
     */
    private ExecutorService executorService;
    
    @Override
    public void onCreate() {
        super.onCreate();
        executorService = Executors.newSingleThreadExecutor();
        Log.d(TAG, "GFWDetectionService created");
    }
    
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "GFW detection job started");
        
        // Run detection in background
        executorService.execute(() -> {
            try {
                performGFWDetection();
                // Passing false reports success, so the scheduler does not retry this run.
                jobFinished(params, false);
            } catch (Exception e) {
                Log.e(TAG, "Error during GFW detection: " + e.getMessage());
                jobFinished(params, true); // Reschedule job
            }
        });
        
        // Returning true tells JobScheduler that work continues on another thread and the job ends
        // only when jobFinished is called.
        return true;
    }
    
    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "GFW detection job stopped");
        // Returning true asks the scheduler to retry if the system stops the job early; the task
        // already on the executor is not cancelled here.
        return true; // Reschedule job
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executorService != null) {
            // shutdown lets a running detection finish but accepts no new tasks.
            executorService.shutdown();
        }
        Log.d(TAG, "GFWDetectionService destroyed");
    }
    
    /**
     * Main GFW detection logic
     */
    private void performGFWDetection() {
        Log.d(TAG, "Performing GFW detection...");
        
        try {
            // The DomainManager instance is fetched on every run rather than cached in a field.
            DomainManager domainManager = DomainManager.getInstance(this);
            String currentDomain = domainManager.getCurrentDomain();
            
            Log.d(TAG, "Current domain: " + currentDomain);
            
            // Test if current domain is accessible
            boolean currentDomainWorking = domainManager.testDomainConnectivity(currentDomain);
            
            if (!currentDomainWorking) {
                Log.w(TAG, "Current domain is blocked, attempting fallback...");
                
                // Detect GFW and switch to working domain
                String workingDomain = domainManager.detectGFWBlocking();
                
                // The base URL is updated only when detection returns a domain different from the
                // current one; if the same domain comes back, nothing changes.
                if (!workingDomain.equals(currentDomain)) {
                    Log.d(TAG, "Domain changed from " + currentDomain + " to " + workingDomain);
                    
                    // Update RetrofitClient with new domain
                    RetrofitClient.updateBaseUrl(workingDomain);
                    
                    notifyDomainChange(workingDomain);
                } else {
                    Log.d(TAG, "Current domain is still working");
                }
            } else {
                Log.d(TAG, "Current domain is accessible");
            }
            
        } catch (Exception e) {
            // Exceptions are logged and swallowed here, so the caller still ends the job with
            // jobFinished(params, false) and it is not rescheduled.
            Log.e(TAG, "Error in performGFWDetection: " + e.getMessage());
        }
    }
    
    /**
     * Logs the domain change
     */
    private void notifyDomainChange(String newDomain) {
        Log.d(TAG, "Domain changed to: " + newDomain);
    }
}
