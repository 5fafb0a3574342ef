/*
 * Runnable posted to the service's handler; it hands the ready package file to every registered
 * listener on that handler's thread.
 */
package ru.bellevio.android.iptv.common.updates;

import java.io.File;

class UpdateNotifier implements Runnable {

    final File file;

    UpdateNotifier(UpdateService service, File apkFile) {
        this.file = apkFile;
    }

    @Override
    public void run() {
        UpdateManager.notifyListeners(file);
    }
}
