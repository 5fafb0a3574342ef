package ru.bellevio.android.iptv.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Browses the storage from the folder in the "FILEPATH_SELECT" extra; a folder opens, a file is the
 * result (its file: URI).
 */
public class SelectFileActivity extends AppCompatActivity implements FileBrowserFragment.OnFileSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            show(getIntent().getStringExtra("FILEPATH_SELECT"));
        }
    }

    private void show(String path) {
        FileBrowserFragment fragment = new FileBrowserFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }

    @Override
    public void onFileSelected(File file) {
        if (file.isDirectory()) {
            show(file.getAbsolutePath());
        } else {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        }
    }
}
