/*
 * Callback that receives the path of a downloaded update package whose signature has been checked.
 */
package ru.bellevio.android.iptv.common.updates;

import java.io.File;

public interface UpdateListener {
    void onUpdateReady(File path);
}
