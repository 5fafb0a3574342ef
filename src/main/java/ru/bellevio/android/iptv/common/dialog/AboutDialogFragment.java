/*
 * Builds the About dialog: app icon, label and version from AppInfo, optional translators, a
 * pro-version link, contact links and a clickable "open source licenses" line. The view is
 * inflated, its parts are filled in or hidden, and then it is placed in an AlertDialog with an OK
 * button. The pro-version text is shown only to builds whose package name does not end in ".pro".
 * Links work because each linked TextView gets LinkMovementMethod, and the licenses text carries a
 * LicensesSpan that opens LicensesActivity.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.util.AppHelper;
import ru.bellevio.android.iptv.common.util.AppInfo;

public class AboutDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();

        AppInfo info = new AppInfo(context);

        // A package such as "x.tv.pro" counts as pro, and "x.tv" does not.
        boolean isPro = context.getPackageName().endsWith(".pro");

        // Inflated with no parent because the AlertDialog provides the container through setView.
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_about, null);

        ((ImageView) contentView.findViewById(R.id.app_icon)).setImageDrawable(info.getIcon());
        ((TextView) contentView.findViewById(R.id.app_name)).setText(info.getLabel());
        ((TextView) contentView.findViewById(R.id.app_version)).setText(String.format(
                getString(R.string.dialog_about_version), info.getVersionName()));

        TextView translators = (TextView) contentView.findViewById(R.id.translators);
        // Hidden when the layout gives the translators view no text, so no empty block is left in
        // the dialog.
        if (translators.getText().length() == 0) translators.setVisibility(View.GONE);

        TextView proVersion = (TextView) contentView.findViewById(R.id.pro_version);
        if (!isPro) {
            // The string resource holds HTML, so fromHtmlCompat turns its anchors into link spans.
            proVersion.setText(AppHelper.fromHtmlCompat(getString(R.string.dialog_about_pro_version)));
            proVersion.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            proVersion.setVisibility(View.GONE);
        }

        TextView contacts = (TextView) contentView.findViewById(R.id.contacts);
        contacts.setText(AppHelper.fromHtmlCompat(getString(R.string.dialog_about_contacts)));
        contacts.setMovementMethod(LinkMovementMethod.getInstance());

        TextView openSourceLicenses = (TextView) contentView.findViewById(R.id.licenses);

        SpannableStringBuilder openSourceLicensesBuilder = new SpannableStringBuilder();
        openSourceLicensesBuilder.append(getString(R.string.open_source_licenses));
        // The span covers the whole text, from 0 to its length, so a tap anywhere on the line
        // opens the licenses screen.
        openSourceLicensesBuilder.setSpan(new LicensesSpan(this), 0, openSourceLicensesBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        openSourceLicenses.setText(openSourceLicensesBuilder);

        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        openSourceLicenses.setMovementMethod(LinkMovementMethod.getInstance());

        return new AlertDialog.Builder(context)
        .setTitle(R.string.menu_about)
        .setView(contentView)
        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            // Empty handler, because the AlertDialog closes itself when the button is pressed.
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }
        )
        .create();
    }
}
