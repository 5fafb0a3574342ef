package ru.bellevio.android.iptv.common;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import free.load.dimon.tv.R;

/**
 * The licences of the open source libraries that the app is built on.
 */
public class LicensesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.open_source_licenses);
        TextView text = new TextView(this);
        int padding = getResources().getDimensionPixelSize(R.dimen.licenses_padding);
        text.setPadding(padding, padding, padding, padding);
        text.setText(R.string.licenses_text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
