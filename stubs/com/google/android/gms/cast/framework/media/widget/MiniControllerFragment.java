/* Stand-in for Google's Cast SDK (not served by any registry here): the mini controller bar,
 * an icon of a fixed size and a subtitle line, under the ids that the app's resources declare. */
package com.google.android.gms.cast.framework.media.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Only an empty icon and subtitle; the Cast SDK bar also has buttons.
 */
public class MiniControllerFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout bar = new LinearLayout(context);
        ImageView icon = new ImageView(context);
        icon.setId(id(context, "icon_view"));
        TextView subtitle = new TextView(context);
        subtitle.setId(id(context, "subtitle_view"));
        int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
        bar.addView(icon, new LinearLayout.LayoutParams(size, size));
        bar.addView(subtitle);
        return bar;
    }

    private static int id(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
