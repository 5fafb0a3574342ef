/*
 * Named thread that deletes a file or directory tree through Downloader.deleteRecursively, so the
 * removal runs off the caller's thread once started.
 */
package ru.bellevio.android.iptv.common.util;

import java.io.File;

import app.util.Downloader;

class FileDeleter extends Thread {
    final File file;

    FileDeleter(final String name, final File file) {
        super(name);
        this.file = file;
    }

    @Override
    public void run() {
        Downloader.deleteRecursively(file);
    }
}
