/*
 * Shows a DialogFragment at once when its host is resumed, and otherwise keeps it to show on the
 * next resume. Only one show is kept while paused, so a later show replaces an earlier one. Each
 * dialog is tagged with its class's simple name and is skipped if a fragment with that tag already
 * exists.
 */
package ru.bellevio.android.iptv.common.dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.bellevio.android.iptv.common.CommonUtils;

public class DialogShower {
    private final FragmentManager fragmentManager;
    private Runnable pendingShow;
    private boolean resumed;

    public DialogShower(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Runs when the deferred show is replayed, and checks the tag again, since the dialog may have
     * appeared in the meantime.
     */
    static void showIfAbsent(DialogShower owner, DialogFragment fragment, boolean allowStateLoss, String tag) {
        if (owner.fragmentManager.findFragmentByTag(tag) == null) {
            CommonUtils.showDialogWithTag(owner.fragmentManager, fragment, allowStateLoss, tag);
        }
    }

    public void pause() {
        this.resumed = false;
    }

    public void resume() {
        this.resumed = true;

        if (pendingShow != null) {
            pendingShow.run();
            // Cleared after running, so a later resume does not show the same dialog a second
            // time.
            pendingShow = null;
        }
    }

    public void show(DialogFragment fragment) {
        String tag = fragment.getClass().getSimpleName();
        if (this.resumed) {
            if (fragmentManager.findFragmentByTag(tag) == null) {
                CommonUtils.showDialogWithTag(fragmentManager, fragment, false, tag);
            }
        } else {
            // Overwrites any earlier pending show, so only the last dialog requested while paused
            // appears.
            pendingShow = new ShowDialogRunnable(this, fragment, false, tag);
        }
    }
}
