/*
 * Serves a fixed list of CommodityListFragment pages to a ViewPager through FragmentPagerAdapter,
 * with one page per list entry.
 */
package com.solretro.collectmoneyapplication.activity.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.solretro.collectmoneyapplication.activity.CommodityListFragment;

import java.util.List;

public class CommodityListPagerAdapter extends FragmentPagerAdapter {
    private List<CommodityListFragment> mListFragments;
    private Context mContext;

    public CommodityListPagerAdapter(Context context, @NonNull FragmentManager fm, List<CommodityListFragment> listFragments) {
        super(fm);
        this.mContext = context;
        this.mListFragments = listFragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The same fragment instance from the list is returned on every call.
        return mListFragments.get(position);
    }

    @Override
    public int getCount() {
        return mListFragments.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // getFragmentTitle is passed to getString, so it must be a string resource id; the title
        // is resolved through the stored context.
        return mContext.getString(mListFragments.get(position).getFragmentTitle());
    }

}
