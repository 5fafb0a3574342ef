/*
 * Holds the arguments of one deferred dialog show. DialogShower runs it on resume, and it rechecks
 * the tag through showIfAbsent.
 */
package ru.bellevio.android.iptv.common.dialog;

import androidx.fragment.app.DialogFragment;

class ShowDialogRunnable implements Runnable {
    final DialogFragment fragment;
    final boolean allowStateLoss;
    final String tag;
    final DialogShower owner;

    ShowDialogRunnable(DialogShower owner, DialogFragment fragment, boolean allowStateLoss, String tag) {
        super();
        this.owner = owner;
        this.fragment = fragment;
        this.allowStateLoss = allowStateLoss;
        this.tag = tag;
    }

    @Override
    public void run() {
        // The absence check is done here at run time, not when the show was requested.
        DialogShower.showIfAbsent(owner, fragment, allowStateLoss, tag);
    }
}
