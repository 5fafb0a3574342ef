/*
 * Dialog for setting or stopping the sleep timer, with an hours picker and a minutes picker in
 * five-minute steps. onCreateDialog builds both pickers and prefills them from the time left on
 * SleepTimer. It keeps selectedHours and selectedMinutes in step with picker changes. The start
 * button turns those two fields into minutes for SleepTimer.startTimer. The stop button, an
 * outside touch and key presses go to the companion listener classes.
 */
package ru.bellevio.android.iptv.common.player.sleeptimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import free.load.dimon.tv.R;

import java.util.ArrayList;

import ru.bellevio.android.iptv.common.widget.SelectableNumberPicker;

public class SleepTimerDialog extends DialogFragment {

    private int selectedHours;
    private int selectedMinutes;

    /**
     * Picker values are indices from 0 to maxValue, and index i is shown as i * step followed by
     * the suffix. So minute index 3 displays as 15 plus the minute abbreviation.
     */
    private void setupPicker(SelectableNumberPicker picker, int maxValue, int step, String suffix) {
        picker.setMaxValue(maxValue);
        picker.setMinValue(0);
        
        ArrayList values = new ArrayList(maxValue);
        for (int i = 0; i <= maxValue; i++) {
            values.add(i * step + suffix);
        }
        picker.setDisplayedValues((String[]) values.toArray(new String[0]));
        
        // Setup input field
        picker.setFocusable(true);
        // The inner text field cannot take focus, so focus stays on the picker itself;
        // SleepTimerKeyListener checks for that before toggling selection.
        EditText input = (EditText) picker.findViewById(R.id.numberpicker_input);
        input.setCursorVisible(false);
        input.setFocusable(false);
        input.setFocusableInTouchMode(false);
    }

    public void onStartClicked(View view) {
        // For example, 1 hour and minute index 3 give 60 + 15 = 75 minutes.
        int totalMinutes = selectedHours * 60 + selectedMinutes;
        // No time chosen starts no timer, which would close the app at once.
        if (totalMinutes > 0) SleepTimer.INSTANCE.startTimer(totalMinutes);
        dismissAllowingStateLoss();
    }

    @NonNull
    @Override
    @SuppressLint({"InflateParams"})
    public Dialog onCreateDialog(Bundle bundle) {
        Activity activity = requireActivity();
        View view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(R.layout.dialog_sleep_timer, null);

        SelectableNumberPicker hoursPicker = (SelectableNumberPicker) view.findViewById(R.id.hours_picker);
        SelectableNumberPicker minutesPicker = (SelectableNumberPicker) view.findViewById(R.id.minutes_picker);

        setupPicker(hoursPicker, 23, 1, getString(R.string.hour_abbr));
        setupPicker(minutesPicker, 11, 5, getString(R.string.minute_abbr));

        long remainingSeconds = SleepTimer.INSTANCE.getRemainingSeconds();
        if (remainingSeconds != 0) {
            // Example: 5000 seconds left gives 83 minutes, so 1 hour and 23 minutes. 23 / 5 = 4.6
            // rounds to index 5, shown as 25. With under 60 seconds left, both fields stay at
            // their defaults.
            long totalMinutes = remainingSeconds / 60;
            int hours = (int) (totalMinutes / 60);
            int minutes = (int) (totalMinutes % 60);
            
            if (minutes > 0) {
                int minuteUnits = Math.round((float) minutes / 5.0f);
                // Index 12 would mean 60 minutes, so it carries an hour instead, with 0 minutes.
                // This happens for 58 or 59 minutes (58 / 5 = 11.6, which rounds to 12).
                if (minuteUnits == 12) {
                    hours++;
                    minuteUnits = 0;
                }
                selectedMinutes = minuteUnits * 5;
                minutesPicker.setValue(minuteUnits);
            }
            
            selectedHours = hours;
            if (selectedHours > 0) {
                hoursPicker.setValue(selectedHours);
            }
        }

        hoursPicker.setOnValueChangedListener((picker, oldValue, newValue) -> 
            selectedHours = newValue);

        // The minutes picker reports an index, so it is scaled by 5 to stay in minutes, matching
        // the prefill.
        minutesPicker.setOnValueChangedListener((picker, oldValue, newValue) -> 
            selectedMinutes = newValue * 5);

        // Touches that reach the root layout without a child consuming them dismiss the dialog.
        view.setOnTouchListener(new DismissTouchListener(this));

        ((Button) view.findViewById(R.id.start_button)).setOnClickListener(this::onStartClicked);
        ((Button) view.findViewById(R.id.stop_button)).setOnClickListener(new SleepTimerStopListener(this));

        Dialog dialog = new Dialog(activity, R.style.NotCloseableTransparentDialog);
        dialog.setContentView(view);
        // The key listener handles D-pad centre, Enter and Back for the focused picker before the
        // dialog's own key handling.
        dialog.setOnKeyListener(new SleepTimerKeyListener(this));
        return dialog;
    }
}
