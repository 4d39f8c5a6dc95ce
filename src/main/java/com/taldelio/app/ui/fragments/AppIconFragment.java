/*
 * Lets the user pick one of five launcher icons and switches the app's launcher entry by enabling
 * and disabling activity components. onViewCreated creates the preference manager, attaches a
 * three-column grid adapter and submits a fixed list of AppIcon entries. Each entry pairs an id, a
 * drawable, a label and a component class name. A tap arrives in onIconClick, which saves the id
 * and then, through PackageManager, disables the four alias components. It then enables either the
 * main activity or the chosen alias, disabling the main one in the alias case. A component name
 * that matches nothing declared makes PackageManager throw, which ends in the error toast.
 */
package com.taldelio.app.ui.fragments;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldelio.app.R;
import com.taldelio.app.adapters.AppIconAdapter;
import com.taldelio.app.models.AppIcon;
import com.taldelio.app.utils.AppPreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class AppIconFragment extends Fragment implements AppIconAdapter.OnIconClickListener {
    private RecyclerView iconsRecyclerView;
    private AppIconAdapter adapter;
    /**
     * Created in onViewCreated before the adapter, so it is already set by the time the adapter
     * can deliver a click to onIconClick.
     */
    private AppPreferenceManager preferenceManager;

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_app_icon, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        preferenceManager = new AppPreferenceManager(requireContext());
        // initializeViews must run before setupRecyclerView, which uses iconsRecyclerView.
        initializeViews(view);
        setupRecyclerView();
        loadIcons();
    }

    private void initializeViews(View view) {
        iconsRecyclerView = view.findViewById(R.id.iconsRecyclerView);
    }

    private void setupRecyclerView() {
        adapter = new AppIconAdapter(this);
        // With three columns, the five icons fill one full row and two cells of the next.
        iconsRecyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 3));
        iconsRecyclerView.setAdapter(adapter);
    }

    private void loadIcons() {
        // The first argument is the id that gets saved and that onIconClick compares with
        // "default"; the last is the full class name that onIconClick turns into a component.
        List<AppIcon> icons = new ArrayList<>();
        icons.add(new AppIcon(
            "default",
            R.drawable.ic_app_default,
            getString(R.string.icon_default),
            "com.taldelio.app.ui.activities.MainActivity"
        ));
        icons.add(new AppIcon(
            "calculator",
            R.drawable.ic_app_calculator,
            getString(R.string.icon_calculator),
            "com.taldelio.app.ui.activities.alias.CalculatorAlias"
        ));
        icons.add(new AppIcon(
            "calendar",
            R.drawable.ic_app_calendar,
            getString(R.string.icon_calendar),
            "com.taldelio.app.ui.activities.alias.CalendarAlias"
        ));
        icons.add(new AppIcon(
            "clock",
            R.drawable.ic_app_clock,
            getString(R.string.icon_clock),
            "com.taldelio.app.ui.activities.alias.ClockAlias"
        ));
        icons.add(new AppIcon(
            "notes",
            R.drawable.ic_app_notes,
            getString(R.string.icon_notes),
            "com.taldelio.app.ui.activities.alias.NotesAlias"
        ));

        // The list is rebuilt and submitted each time the view is created.
        adapter.submitList(icons);
    }

    @Override
    public void onIconClick(AppIcon icon) {
        // Saved before the try, so the choice is stored even if the component changes below throw.
        preferenceManager.setAppIcon(icon.getId());

        // Реализация смены иконки приложения через PackageManager
        try {
            android.content.pm.PackageManager packageManager = requireContext().getPackageManager();

            // Сначала выключаем все алиасы
            packageManager.setComponentEnabledSetting(
                new ComponentName(
                    requireContext(),
                    requireContext().getPackageName() + ".ui.activities.alias.CalculatorAlias"
                ),
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                android.content.pm.PackageManager.DONT_KILL_APP
            );

            // Each alias is disabled whether or not it was enabled, so after this block none of
            // the four is active and the branch below turns exactly one entry on.
            packageManager.setComponentEnabledSetting(
                new ComponentName(
                    requireContext(),
                    requireContext().getPackageName() + ".ui.activities.alias.CalendarAlias"
                ),
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                android.content.pm.PackageManager.DONT_KILL_APP
            );

            packageManager.setComponentEnabledSetting(
                new ComponentName(
                    requireContext(),
                    requireContext().getPackageName() + ".ui.activities.alias.ClockAlias"
                ),
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                android.content.pm.PackageManager.DONT_KILL_APP
            );

            // DONT_KILL_APP keeps the running process alive while the component state changes.
            packageManager.setComponentEnabledSetting(
                new ComponentName(
                    requireContext(),
                    requireContext().getPackageName() + ".ui.activities.alias.NotesAlias"
                ),
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                android.content.pm.PackageManager.DONT_KILL_APP
            );

            // Включаем соответствующий алиас или основную активность
            if ("default".equals(icon.getId())) {
                // For "default" only the main component is enabled; since all four aliases were
                // just disabled, it is the only entry left on among those handled here.
                packageManager.setComponentEnabledSetting(
                    new ComponentName(
                        requireContext(),
                        requireContext().getPackageName() + ".MainActivity"
                    ),
                    android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    android.content.pm.PackageManager.DONT_KILL_APP
                );
            } else {
                // Disabling the main component keeps it from showing alongside the chosen alias.
                packageManager.setComponentEnabledSetting(
                    new ComponentName(
                        requireContext(),
                        requireContext().getPackageName() + ".MainActivity"
                    ),
                    android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    android.content.pm.PackageManager.DONT_KILL_APP
                );

                // For com.taldelio.app.ui.activities.alias.ClockAlias the result is
                // .ui.activities.alias.ClockAlias, which is then prefixed with the runtime package
                // name rather than the literal; a name without the prefix is appended unchanged.
                String activityName = icon.getActivityName();
                if (activityName.startsWith("com.taldelio.app")) {
                    // Преобразуем "com.taldelio.app.ui.activities.alias.CalculatorAlias"
                    // в ".ui.activities.alias.CalculatorAlias"
                    activityName = activityName.substring("com.taldelio.app".length());
                }

                packageManager.setComponentEnabledSetting(
                    new ComponentName(
                        requireContext(),
                        requireContext().getPackageName() + activityName
                    ),
                    android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    android.content.pm.PackageManager.DONT_KILL_APP
                );
            }

            // Reached only when every call above returned without throwing.
            Toast.makeText(requireContext(), R.string.icon_changed, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any exception ends here, and components already changed before the failure stay
            // changed.
            Toast.makeText(requireContext(), R.string.icon_change_error, Toast.LENGTH_SHORT).show();
        }
    }
}
