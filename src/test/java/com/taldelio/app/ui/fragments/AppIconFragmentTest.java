/*
 * Checks that picking an app icon in Settings switches which launcher component the package
 * manager has enabled and records the choice in AppPreferenceManager. The test opens the icon list
 * from the drawer, taps the calculator row and then the default row. After each tap it checks the
 * enabled state of both MainActivity and CalculatorAlias, and the stored icon name.
 */
package com.taldelio.app.ui.fragments;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.recyclerview.widget.RecyclerView;

import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.stubs.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AppIconFragment from Settings: an icon enables its activity alias, "default" MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppIconFragmentTest {

    @Test
    public void iconEnablesItsAliasAndDefaultRestoresMainActivity() {
        AppDriver app = AppDriver.newSignedInDevice("icon");
        app.drawer("nav_settings").click("appIconLink");
        RecyclerView icons = app.view("iconsRecyclerView");
        // Waits for all five icon rows to be bound, because getChildAt below indexes rows by
        // position and would return null before they exist.
        app.settleUntil(() -> icons.getChildCount() == 5, 5_000);
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        ComponentName main = new ComponentName(context, "com.taldelio.app.MainActivity");
        ComponentName calculator = new ComponentName(context, "com.taldelio.app.ui.activities.alias.CalculatorAlias");

        icons.getChildAt(1).performClick(); // calculator
        // Gives the click handler time to change the component states and save the preference
        // before they are read.
        app.settle(200);
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(calculator));
        // Exactly one of the two launcher components is enabled at a time: choosing the alias
        // disables MainActivity.
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(main));
        // A fresh AppPreferenceManager reads the stored value, so this checks what was persisted
        // rather than state held in the fragment.
        assertEquals("calculator", new AppPreferenceManager(context).getAppIcon());

        icons.getChildAt(0).performClick(); // default
        app.settle(200);
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(main));
        // Going back to default reverses both states, so the alias does not stay enabled next to
        // MainActivity.
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(calculator));
        assertEquals("default", new AppPreferenceManager(context).getAppIcon());
    }
}
