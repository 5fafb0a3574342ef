package ru.bellevio.android.iptv.common;

import android.os.Bundle;

/**
 * The channels of one group of the playlist (a category, Favourites or All), under its title.
 */
public abstract class BaseCategoryActivity extends AbstractChannelsActivity {

    @Override
    protected abstract int getFragmentContainerId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getCategoryFilter().getTitle(this));
    }
}
