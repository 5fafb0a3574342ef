/*
 * Checks the settings screens by opening preference activities with Robolectric and clicking their
 * entries through click(). click() returns the activity that an entry started, or null when it
 * showed a dialog instead. PIN prompts are answered with AppHost.enterPin. Results are read from
 * started intents, preferences, the PIN store or the checked state of the options menu.
 */
package ru.net.dalsavik.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import free.load.dimon.tv.AppHost;
import free.load.dimon.tv.R;
import ru.bellevio.android.iptv.common.preference.AccessControlPreferenceActivity;
import ru.bellevio.android.iptv.common.preference.AccessControlSettings;
import ru.bellevio.android.iptv.common.preference.NumberPickerPreference;
import ru.bellevio.android.iptv.common.preference.ParentControlPreferenceActivity;

/**
 * The settings screen and the screens it opens: the player's, the parental control's and the
 * access control's, the last behind the access password once one is set.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = AppHost.start();

    /**
     * Clicks the list position equal to the preference's order, so it needs order and position to
     * agree; returns null when nothing was started.
     */
    private static Intent click(PreferenceActivity activity, String key) {
        Preference preference = activity.findPreference(key);
        activity.getListView().performItemClick(null, preference.getOrder(), 0);
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theSettingsOpenThePlayerParentalAndAccessScreens() {
        // From the launcher screen's menu, as the app opens them.
        ChannelsActivity channels = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        shadowOf(channels).getOptionsMenu().performIdentifierAction(R.id.menu_settings, 0);
        // The intent built by the menu is passed on, so the settings open as they would from the
        // app.
        Intent opened = shadowOf(channels).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        for (String key : new String[]{"language", "user_agent", "global_epg_time_shift", "send_log", "clear_custom_icons"}) {
            assertNotNull(key, settings.findPreference(key));
        }

        Intent player = click(settings, "video_player_settings");
        PreferenceActivity playerSettings = Robolectric.buildActivity(DalsavikVideoPlayerPreferenceActivity.class, player).setup().get();
        assertNotNull(playerSettings.findPreference("default_codec"));
        assertNull("the user agent is set in the main settings only", playerSettings.findPreference("user_agent"));

        Intent parental = click(settings, "parental_control");
        PreferenceActivity parentalSettings = Robolectric.buildActivity(ParentControlPreferenceActivity.class, parental).setup().get();
        assertEquals(context.getString(R.string.set_pin_code_title),
                parentalSettings.findPreference("parental_control_change_pin").getTitle().toString());

        Intent access = click(settings, "access_control");
        PreferenceActivity accessSettings = Robolectric.buildActivity(AccessControlPreferenceActivity.class, access).setup().get();
        // In a fresh start, changing the access PIN is enabled while resetting the parental PIN is
        // disabled.
        assertTrue(accessSettings.findPreference("access_control_change_pin").isEnabled());
        assertTrue(!accessSettings.findPreference("access_control_reset_parental_control_pin_code").isEnabled());
    }

    @Test
    public void theAccessPasswordGuardsTheAccessControlScreen() {
        // Stores the access password 1234 before the settings screen opens.
        AccessControlSettings.getInstance(context).setValue(context, "1234");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // A guarded entry asks for the password in a dialog, so nothing starts yet.
        assertNull("the password is asked first", click(settings, "access_control"));
        AppHost.enterPin("9999");
        assertNull("a wrong password opens nothing", shadowOf(settings).getNextStartedActivity());

        // A wrong answer closes the prompt, so the entry is clicked again.
        assertNull(click(settings, "access_control"));
        AppHost.enterPin("1234");
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(AccessControlPreferenceActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void theTimeShiftPickerKeepsItsBoundsAndSavesTheValue() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        NumberPickerPreference shift = (NumberPickerPreference) settings.findPreference("global_epg_time_shift");
        // Clicking opens the preference's own dialog; no activity starts.
        click(settings, "global_epg_time_shift");
        AlertDialog dialog = (AlertDialog) shift.getDialog();
        NumberPicker picker = dialog.findViewById(R.id.number_picker);
        // The picker is bounded from 0 to 24.
        assertEquals(24, picker.getMaxValue());
        assertEquals(0, picker.getMinValue());
        picker.setValue(3);
        // Only the positive button stores the value, here 3, as an int under the same key.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(context).getInt("global_epg_time_shift", 0));
    }

    @Test
    public void theMenuLockAsksForANewPinFirstThenLocksAndTheRightPinUnlocks() {
        ChannelsActivity channels = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        android.view.Menu menu = shadowOf(channels).getOptionsMenu();
        ru.bellevio.android.iptv.common.util.TimedPreference pin =
                ru.bellevio.android.iptv.common.parent.ParentalControlSettings.viewSettings(context);
        // No parental PIN is set at the start.
        assertTrue(!pin.hasValue());

        menu.performIdentifierAction(R.id.menu_parent_control, 0);
        ShadowLooper.idleMainLooper();
        // With no PIN yet, the menu item asks for a new one; the same PIN is entered twice.
        AppHost.enterPin("4321", "4321");
        assertTrue("a PIN is set", pin.hasValue() && pin.matchesValue("4321"));
        // Setting the PIN also turns the lock on, shown by the checked item.
        assertTrue("locked", menu.findItem(R.id.menu_parent_control).isChecked());

        menu.performIdentifierAction(R.id.menu_parent_control, 0);
        ShadowLooper.idleMainLooper();
        AppHost.enterPin("0000");
        assertTrue("a wrong PIN keeps the lock", menu.findItem(R.id.menu_parent_control).isChecked());
        // The wrong PIN closed the prompt, so the item is chosen again for a second try.
        menu.performIdentifierAction(R.id.menu_parent_control, 0);
        ShadowLooper.idleMainLooper();
        AppHost.enterPin("4321");
        assertTrue("unlocked", !menu.findItem(R.id.menu_parent_control).isChecked());
    }
}
