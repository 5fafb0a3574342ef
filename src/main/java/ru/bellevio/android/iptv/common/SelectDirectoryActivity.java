package ru.bellevio.android.iptv.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;

import free.load.dimon.tv.R;
import ru.bellevio.android.iptv.common.dialog.NewFolderDialogFragment;

/**
 * Browses folders from the one in the "FILEPATH_SELECT" extra; the menu makes a new folder in the
 * shown one or picks the shown one as the result (its file: URI).
 */
public class SelectDirectoryActivity extends SelectFileActivity {
    private File directory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("FILEPATH_SELECT");
        directory = new File(path != null ? path : "/");
    }

    @Override
    public void onFileSelected(File file) {
        if (file.isDirectory()) {
            directory = file;
            super.onFileSelected(file);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.new_folder, 0, R.string.new_folder);
        menu.add(0, R.id.select_directory, 0, R.string.select_directory);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.new_folder) {
            new NewFolderDialogFragment().show(getSupportFragmentManager(), "new_folder");
            return true;
        } else if (item.getItemId() == R.id.select_directory) {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(directory)));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Makes the named folder in the shown one and opens it. */
    public void createFolder(String name) {
        File folder = new File(directory, name);
        if (folder.mkdirs()) onFileSelected(folder);
        else CommonUtils.showToast(this, R.string.cannot_create_folder, android.widget.Toast.LENGTH_LONG);
    }
}
