/*
 * Opens the launcher screen with Robolectric and finds its dialogs as fragments by tag, after
 * running pending main-thread work. One test opens About from the options menu, checks its name
 * and version texts and clicks the licences link. The other turns Wi-Fi off and dismisses the
 * warning with its don't-show-again box ticked. It then checks that a new launcher shows no
 * warning.
 */
package ru.net.dalsavik.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import free.load.dimon.tv.AppHost;
import free.load.dimon.tv.R;
import ru.bellevio.android.iptv.common.LicensesActivity;

/** The launcher screen's About dialog, from its menu, and its warning when Wi-Fi is off. */
@RunWith(RobolectricTestRunner.class)
public class LauncherDialogsTest {
    private final Context context = AppHost.start();

    /**
     * Runs pending main-thread work so fragment transactions are committed, then returns the
     * fragment's dialog, or null if no fragment has that tag.
     */
    private static AlertDialog dialog(ChannelsActivity activity, String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    @Test
    public void aboutShowsTheAppsNameAndVersionAndItsLicencesLinkOpensTheLicences() {
        ChannelsActivity channels = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        shadowOf(channels).getOptionsMenu().performIdentifierAction(R.id.menu_about, 0);
        AlertDialog about = dialog(channels, "AboutDialogFragment");
        List<String> texts = new ArrayList<>();
        AppHost.collectTexts(about.getWindow().getDecorView(), texts);
        // The version line is the dialog_about_version string formatted with 1.0.
        assertTrue(texts.toString(), texts.containsAll(List.of(context.getString(R.string.app_name),
                context.getString(R.string.dialog_about_version, "1.0"))));

        // The licences text carries a clickable span; clicking the first one must start the
        // licences screen.
        TextView licences = about.findViewById(R.id.licenses);
        ((Spanned) licences.getText()).getSpans(0, licences.length(), ClickableSpan.class)[0].onClick(licences);
        assertEquals(LicensesActivity.class.getName(),
                shadowOf(channels).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withWifiOffTheStartWarnsUntilItIsToldNotTo() {
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        AlertDialog warning = dialog(Robolectric.buildActivity(ChannelsActivity.class).setup().get(), "NoWifiDialogFragment");
        assertNotNull("warned", warning);
        ((CheckBox) warning.findViewById(R.id.not_show_again)).setChecked(true);
        // The negative button with the box ticked stores the choice; idling the looper lets that
        // work finish.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        // A new launcher with Wi-Fi still off must not add the warning fragment.
        assertNull("not again", dialog(Robolectric.buildActivity(ChannelsActivity.class).setup().get(), "NoWifiDialogFragment"));
    }
}
