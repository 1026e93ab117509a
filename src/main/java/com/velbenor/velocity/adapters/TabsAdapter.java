/*
 * Keeps an action bar's tabs and a ViewPager's pages on the same position. addTab appends a page
 * description and a tab together, so tab index and page index always match. Selecting a tab moves
 * the pager, and a page change selects the tab. The pager builds each page's fragment from its
 * TabInfo, and the adapter records each live fragment by position until the pager destroys that
 * page.
 */
package com.velbenor.velocity.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.velbenor.velocity.fragments.StationsTabFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter keeping the action bar's tabs and the pages of a ViewPager in step.
 * 
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
    
    private AppCompatActivity mActivity;
    private ActionBar mActionBar;
    private ViewPager mViewPager;
    
    /**
     * One entry per tab, in addTab order; its size is the page count.
     */
    private List<TabInfo> mTabs = new ArrayList<TabInfo>();
    
    /**
     * Fragments created by the pager, keyed by their tab position.
     */
    private SparseArray<Fragment> mRegisteredFragments = new SparseArray<Fragment>();
    
    /**
     * Registers itself as the pager's adapter and page listener. The activity must already have
     * its support action bar, because addTab and onPageSelected use it.
     */
    public TabsAdapter(AppCompatActivity activity, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        mActivity = activity;
        mActionBar = activity.getSupportActionBar();
        mViewPager = pager;
        mViewPager.setAdapter(this);
        mViewPager.addOnPageChangeListener(this);
    }
    
    /**
     * Adds the tab to the action bar, and a page that is an instance of clss with args.
     */
    public void addTab(ActionBar.Tab tab, Class clss, Bundle args, String title) {
        // The page entry is added, and the pager told, before the tab is added. Adding the first
        // tab to an action bar selects it, which calls onTabSelected and moves the pager to that
        // position.
        mTabs.add(new TabInfo(clss, args));
        notifyDataSetChanged();
        tab.setText(title);
        tab.setTabListener(this);
        mActionBar.addTab(tab);
    }
    
    public SparseArray<Fragment> getRegisteredFragments() {
        return mRegisteredFragments;
    }
    
    /**
     * Gives null for a position whose fragment is not live, and the cast fails if that page is no
     * StationsTabFragment.
     */
    public StationsTabFragment getRegisteredFragment(int position) {
        return (StationsTabFragment) mRegisteredFragments.get(position);
    }
    
    @Override
    public int getCount() {
        return mTabs.size();
    }
    
    @Override
    public Fragment getItem(int position) {
        TabInfo info = mTabs.get(position);
        // Makes a new fragment of the tab's class with its arguments. FragmentPagerAdapter calls
        // this only when the fragment manager holds no fragment for the position.
        return Fragment.instantiate(mActivity, info.mClass.getName(), info.mArgs);
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Recorded here rather than in getItem, since super may return a fragment the fragment
        // manager restored without calling getItem.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mRegisteredFragments.put(position, fragment);
        return fragment;
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mRegisteredFragments.remove(position);
        super.destroyItem(container, position, object);
    }
    
    @Override
    public void onPageSelected(int position) {
        mActionBar.setSelectedNavigationItem(position);
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {
    }
    
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        mViewPager.setCurrentItem(tab.getPosition());
    }
    
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
    
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
    
    /**
     * Simple Helper class holding the fragment class and arguments of a tab's page.
     */
    static final class TabInfo {
        
        private final Class mClass;
        private final Bundle mArgs;
        
        TabInfo(Class clss, Bundle args) {
            mClass = clss;
            mArgs = args;
        }
    }
}
