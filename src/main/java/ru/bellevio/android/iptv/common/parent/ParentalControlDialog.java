package ru.bellevio.android.iptv.common.parent;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.EnumSet;

import free.load.dimon.tv.R;
import ru.bellevio.android.iptv.common.util.TimedPreference;

/**
 * Asks for the PIN (or password) kept in the settings that a subclass names: in check mode the
 * entry must match it; with INIT_PIN_CODE a new one is entered twice and stored. The listener then
 * hears onConfirmed or onCancelled, with the context that the dialog was made for as the target.
 */
public abstract class ParentalControlDialog extends DialogFragment {
    public enum DialogOption {
        INIT_PIN_CODE, TEXT_PASSWORD
    }

    public static final int DEFAULT_FLAGS = 0;

    private PinCodeHelper.PinCodeDialogListener listener;
    private Context context;
    private EnumSet<DialogOption> options = EnumSet.noneOf(DialogOption.class);

    public static void init(PinCodeHelper.PinCodeDialogListener listener, Context context,
                            ParentalControlDialog dialog, EnumSet<DialogOption> options) {
        dialog.listener = listener;
        dialog.context = context;
        dialog.options = options;
    }

    protected abstract TimedPreference createSettings();

    @Override
    public Context getContext() {
        return context != null ? context : super.getContext();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (listener == null) {
            // Recreated by the system: the listener was not kept, so there is nothing to confirm.
            setShowsDialog(false);
            dismiss();
        }
        return buildDialog(requireActivity());
    }

    /** Shows the dialog on a screen that has no fragment manager (the preference screens). */
    public void showPinDialog() {
        buildDialog(context).show();
    }

    private AlertDialog buildDialog(Context ui) {
        boolean init = options.contains(DialogOption.INIT_PIN_CODE);
        int type = options.contains(DialogOption.TEXT_PASSWORD)
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        LinearLayout fields = new LinearLayout(ui);
        fields.setOrientation(LinearLayout.VERTICAL);
        EditText pin = new EditText(ui);
        pin.setInputType(type);
        fields.addView(pin);
        EditText repeat = new EditText(ui);
        repeat.setInputType(type);
        repeat.setHint(R.string.pin_code_repeat);
        if (init) fields.addView(repeat);

        return new AlertDialog.Builder(ui)
                .setTitle(init ? R.string.set_pin_code_title : R.string.pin_code_enter)
                .setView(fields)
                .setPositiveButton(R.string.button_ok, (d, which) -> {
                    String entered = pin.getText().toString();
                    TimedPreference settings = createSettings();
                    if (init ? !entered.isEmpty() && entered.equals(repeat.getText().toString())
                            : settings.matchesValue(entered)) {
                        if (init) settings.setValue(context, entered);
                        listener.onConfirmed(context, context);
                    } else {
                        Toast.makeText(context, init ? R.string.pin_code_mismatch : R.string.pin_code_wrong,
                                Toast.LENGTH_SHORT).show();
                        listener.onCancelled(context);
                    }
                })
                .setNegativeButton(R.string.button_cancel, (d, which) -> listener.onCancelled(context))
                .create();
    }
}
