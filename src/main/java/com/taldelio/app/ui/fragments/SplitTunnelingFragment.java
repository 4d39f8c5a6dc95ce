/*
 * Lets the user switch split tunneling on or off, pick the "allow" or "bypass" mode, and choose
 * installed apps. Each change is written straight to AppPreferenceManager, logged to Analytics and
 * followed by a dialog that offers to reconnect the VPN through a local broadcast. Two pieces of
 * state are shared: `selectedApps`, the chosen package names read from preferences in onCreate,
 * and `allApps`, which stays null until a background thread has built the app list and handed it
 * to the UI thread. onCreate must run before the views are set up, because initializeViews reads
 * the preference manager. The select-all and clear-all actions do nothing while `allApps` is still
 * null.
 */
package com.taldelio.app.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.taldelio.app.R;
import com.taldelio.app.adapters.AppListAdapter;
import com.taldelio.app.models.AppInfo;
import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.PackageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SplitTunnelingFragment extends Fragment implements AppListAdapter.OnAppClickListener {
    
    private RecyclerView appList;
    private LinearLayout emptyView;
    private SwitchMaterial splitTunnelingSwitch;
    private RadioGroup modeRadioGroup;
    private RadioButton bypassModeRadio;
    private RadioButton allowModeRadio;
    private SearchView searchView;
    
    private AppListAdapter adapter;
    private AppPreferenceManager preferenceManager;
    private PackageUtils packageUtils;
    private Analytics analytics;
    
    /**
     * Holds the package names of the chosen apps. Clicks, select-all and clear-all change it on
     * the UI thread, and after each change the whole set is saved back as a list. Because it is a
     * HashSet, a package can only appear once.
     */
    private Set<String> selectedApps;
    /**
     * Stays null until the background load delivers its list, so null also means "still loading"
     * for filterApps, selectAllApps and clearAllApps. The AppInfo objects in it are the same
     * instances the adapter shows, so selection flags set on them appear in the rows.
     */
    private List<AppInfo> allApps;
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true);
        preferenceManager = new AppPreferenceManager(requireContext());
        analytics = Analytics.getInstance(requireContext());
        // The saved selection is copied into a new mutable HashSet, so later add and remove calls
        // change only this fragment's own set.
        selectedApps = new HashSet<>(preferenceManager.getSplitTunnelingApps());
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, 
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_split_tunneling, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        initializeViews(view);
        setupRecyclerView();
        loadApps();
    }
    
    private void initializeViews(View view) {
        appList = view.findViewById(R.id.appList);
        View emptyViewCandidate = view.findViewById(R.id.emptyView);
        // Ensure we only assign a LinearLayout to emptyView to avoid ClassCastException
        emptyView = (emptyViewCandidate instanceof LinearLayout) ? (LinearLayout) emptyViewCandidate : null;
        splitTunnelingSwitch = view.findViewById(R.id.splitTunnelingSwitch);
        modeRadioGroup = view.findViewById(R.id.modeRadioGroup);
        bypassModeRadio = view.findViewById(R.id.bypassModeRadio);
        allowModeRadio = view.findViewById(R.id.allowModeRadio);
        
        // The saved state is applied before any listener is attached. That way these setChecked
        // calls do not fire the listeners, and no analytics event or restart dialog appears while
        // the screen opens.
        boolean isEnabled = preferenceManager.isSplitTunnelingEnabled();
        splitTunnelingSwitch.setChecked(isEnabled);
        modeRadioGroup.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        
        String mode = preferenceManager.getSplitTunnelMode();
        // Only the exact string "allow" selects allow mode. Any other stored value, including
        // null, falls back to bypass, and calling equals on the literal avoids a
        // NullPointerException when the value is null.
        if ("allow".equals(mode)) {
            allowModeRadio.setChecked(true);
        } else {
            bypassModeRadio.setChecked(true);
        }
        
        splitTunnelingSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            preferenceManager.setSplitTunnelingEnabled(isChecked);
            modeRadioGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            analytics.logEvent("split_tunneling_toggled", String.valueOf(isChecked));
            showRestartDialog();
        });
        
        modeRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Any checked id other than allowModeRadio is stored as "bypass".
            String newMode = checkedId == R.id.allowModeRadio ? "allow" : "bypass";
            preferenceManager.setSplitTunnelMode(newMode);
            analytics.logEvent("split_tunneling_mode_changed", newMode);
            showRestartDialog();
        });
        
        // These buttons call the same handlers as the matching options-menu items.
        view.findViewById(R.id.selectAllButton).setOnClickListener(v -> selectAllApps());
        view.findViewById(R.id.clearAllButton).setOnClickListener(v -> clearAllApps());
    }
    
    private void setupRecyclerView() {
        adapter = new AppListAdapter(this);
        appList.setLayoutManager(new LinearLayoutManager(requireContext()));
        appList.setAdapter(adapter);
    }
    
    private void loadApps() {
        // The selection is copied on the UI thread, so the worker reads a private snapshot while
        // clicks may still change `selectedApps`. An app toggled during the load gets the flag
        // from the snapshot.
        Set<String> selectedSnapshot = new HashSet<>(selectedApps);
        new Thread(() -> {
            Context ctx = getContext();
            // The fragment may be detached before or while the thread runs. These checks, here and
            // for each package in the loop, abandon the load without posting anything.
            if (!isAdded() || ctx == null) return;
            
            PackageManager pm = ctx.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            List<AppInfo> loadedApps = new ArrayList<>();
            
            String ownPackage = ctx.getPackageName();
            
            for (ApplicationInfo packageInfo : packages) {
                if (!isAdded() || getContext() == null) return;
                // The app's own package is left out of the list.
                if (packageInfo.packageName.equals(ownPackage)) continue;
                
                String appName = pm.getApplicationLabel(packageInfo).toString();
                Drawable appIcon = pm.getApplicationIcon(packageInfo);
                // An app counts as a system app when the FLAG_SYSTEM bit is set in its flags; any
                // other bits are ignored.
                boolean isSystemApp = (packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                
                AppInfo appInfo = new AppInfo(packageInfo.packageName, appName, appIcon, isSystemApp);
                appInfo.setSelected(selectedSnapshot.contains(packageInfo.packageName));
                loadedApps.add(appInfo);
            }
            
            // Sorting uses the natural ordering that AppInfo defines as a Comparable.
            Collections.sort(loadedApps);
            
            if (isAdded() && getActivity() != null) {
                // `allApps` is assigned only inside this UI-thread post, so main-thread readers
                // never see a list that is half built. Attachment is checked again because the
                // post can run after the fragment has been detached.
                getActivity().runOnUiThread(() -> {
                    if (isAdded() && adapter != null) {
                        allApps = loadedApps;
                        adapter.submitList(allApps);
                        updateEmptyView();
                    }
                });
            }
        }).start();
    }
    
    private void filterApps(String query) {
        // Before the load finishes, the call returns and the shown list stays as it is.
        if (allApps == null) return;
        
        List<AppInfo> filteredList = new ArrayList<>();
        // Matching is a case-insensitive substring test on both the label and the package name.
        // For example, "MAP" matches the label "Maps" and the package "org.example.mapview". An
        // empty query matches every app.
        String lowerQuery = query.toLowerCase();
        
        for (AppInfo app : allApps) {
            if (app.getAppName().toLowerCase().contains(lowerQuery) ||
                app.getPackageName().toLowerCase().contains(lowerQuery)) {
                filteredList.add(app);
            }
        }
        
        adapter.submitList(filteredList);
        updateEmptyView();
    }
    
    private void updateEmptyView() {
        // If the layout has no LinearLayout empty view, only the list itself is hidden or shown.
        if (emptyView == null) {
            appList.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
            return;
        }
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            appList.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            appList.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onAppClick(AppInfo app) {
        // The flag is flipped on the shared AppInfo instance, so the state is kept in `allApps` as
        // well as in the row.
        app.setSelected(!app.isSelected());
        adapter.notifyItemChanged(allApps.indexOf(app));
        
        if (app.isSelected()) {
            selectedApps.add(app.getPackageName());
        } else {
            selectedApps.remove(app.getPackageName());
        }
        
        // The full set is saved after every single toggle, as a fresh list.
        preferenceManager.setSplitTunnelingApps(new ArrayList<>(selectedApps));
        analytics.logEvent("split_tunneling_app_toggled", 
                          app.getPackageName() + ":" + app.isSelected());
        showRestartDialog();
    }
    
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.split_tunneling_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_select_all) {
            selectAllApps();
            return true;
        } else if (item.getItemId() == R.id.action_clear_all) {
            clearAllApps();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void selectAllApps() {
        // Apps are still loading
        if (allApps == null) return;
        // The selection is cleared and then rebuilt from the loaded apps only. Packages that were
        // saved earlier but are no longer installed therefore drop out of the stored selection.
        selectedApps.clear();
        for (AppInfo app : allApps) {
            app.setSelected(true);
            selectedApps.add(app.getPackageName());
        }
        // A full refresh is used because every row's checkbox may change.
        adapter.notifyDataSetChanged();
        preferenceManager.setSplitTunnelingApps(new ArrayList<>(selectedApps));
        analytics.logEvent("split_tunneling_select_all", new Bundle());
        showRestartDialog();
    }
    
    private void clearAllApps() {
        // Apps are still loading
        if (allApps == null) return;
        // Clearing leaves nothing selected, so an empty list is saved directly.
        selectedApps.clear();
        for (AppInfo app : allApps) {
            app.setSelected(false);
        }
        adapter.notifyDataSetChanged();
        preferenceManager.setSplitTunnelingApps(new ArrayList<>());
        analytics.logEvent("split_tunneling_clear_all", new Bundle());
        showRestartDialog();
    }
    
    private void showRestartDialog() {
        // When the fragment is detached there is no activity to build the dialog on, so the dialog
        // is skipped. The change itself has already been saved.
        if (getActivity() == null) return;
        
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.split_tunneling_changed_title)
            .setMessage(R.string.split_tunneling_changed_message)
            .setPositiveButton(R.string.reconnect_now, (dialog, which) -> {
                // Ask the VPN service to reconnect
                Intent intent = new Intent("com.taldelio.app.RECONNECT_VPN");
                // Only receivers registered with LocalBroadcastManager in this process for this
                // action receive the intent. Choosing "later" just closes the dialog.
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
            })
            .setNegativeButton(R.string.later, null)
            .show();
    }
}
