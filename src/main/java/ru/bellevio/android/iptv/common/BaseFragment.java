package ru.bellevio.android.iptv.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import free.load.dimon.tv.R;

/**
 * A screen of pages under tabs, with a text for when there is nothing to show and a spinner for
 * while it loads.
 */
public class BaseFragment extends Fragment {
    private ViewPager pager;
    private TabLayout tabLayout;
    private TextView emptyView;
    private View progressView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pager, container, false);
        pager = view.findViewById(R.id.pager);
        tabLayout = view.findViewById(R.id.tabs);
        emptyView = view.findViewById(R.id.empty);
        progressView = view.findViewById(R.id.progress_container);
        return view;
    }

    public ViewPager getPager() {
        return pager;
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public void setEmptyText(CharSequence text) {
        emptyView.setText(text);
    }

    public void setEmptyVisible(boolean visible) {
        emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setProgressVisible(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
