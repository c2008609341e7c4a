package com.velsarel.android.app.gpxviewer.activity;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;

/**
 * Pager host stepping through the elements (tracks or waypoints) of all opened tracks files, one
 * info fragment per page. The subclass tells what the elements are and keeps the current one.
 */
public abstract class InfoBaseActivity extends AppCompatActivity
{
    // Fragment arguments: the element index as a string, and the page of the fragment
    public static final String ARG_INDEX = "ARG_INDEX";
    public static final String ARG_FRAGMENT_POSITION = "ARG_FRAGMENT_POSITION";

    protected Toolbar               mToolbarActionbar = null;
    protected ViewPager             mPager = null;
    protected CustomPagerAdapter    mAdapter = null;


    public abstract int getCount();

    public abstract GlobalTracksFilesIndex getCurrent();

    public abstract void setCurrent(GlobalTracksFilesIndex index);

    public abstract GlobalTracksFilesIndex getFirst();

    public abstract GlobalTracksFilesIndex getLast();

    public abstract GlobalTracksFilesIndex getNext();

    public abstract GlobalTracksFilesIndex getPrev();

    public abstract int getPosition(GlobalTracksFilesIndex index);

    public abstract GlobalTracksFilesIndex getIndex(int position);

    public abstract Fragment getNewFragment(int position);

    public abstract String getTitle(GlobalTracksFilesIndex index);

    public abstract boolean getVisible(GlobalTracksFilesIndex index);

    public abstract void setColorBottomDivider(GlobalTracksFilesIndex index);

    public abstract String getNothingToShowText();


////////////////////////////////////////////////////////////////////////////////////////////
// Activity lifecycle


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // Save app state (the current element is kept there)
        AppState.getInstance().saveState();
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Set window mode
        Util.setWindowMode(this);
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Pager


    /**
     * Sets up the toolbar and the pager; the subclass calls it after setContentView, with a layout
     * holding toolbarActionbar and pagerInfo.
     */
    protected void setUp()
    {
        // Set toolbar as ActionBar
        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);

        if (getSupportActionBar() != null)
        {
            // Show app icon in ActionBar as up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mAdapter = new CustomPagerAdapter(getSupportFragmentManager());

        mPager = findViewById(R.id.pagerInfo);
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                selectPage(getIndex(position));
            }
        });
    }


    /**
     * Makes the element the current one and shows its title; with nothing loaded the title tells
     * so.
     */
    protected void selectPage(GlobalTracksFilesIndex index)
    {
        if (index == null || getCount() == 0)
        {
            setTitle(getNothingToShowText(), true);
            return;
        }

        setCurrent(index);
        setTitle(getTitle(index), getVisible(index));
        setColorBottomDivider(index);
    }


    /**
     * Shows the title of the current element, dimmed when the element is hidden on the map.
     */
    public void setTitle(String title, boolean visible)
    {
        if (mToolbarActionbar != null)
        {
            // The activity title, which the toolbar shows again when the activity is first drawn
            setTitle(title);
            mToolbarActionbar.setTitleTextColor(AppSettings.getInstance().getColor(visible ? R.attr.default_text_primary : R.attr.default_text_primary_darker));
        }
    }


    /**
     * A FragmentPagerAdapter, so the page fragments carry the "android:switcher:" tags the
     * subclasses look them up by.
     */
    public class CustomPagerAdapter extends FragmentPagerAdapter
    {
        public CustomPagerAdapter(FragmentManager fm)
        {
            // Only the visible page is resumed
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount()
        {
            return InfoBaseActivity.this.getCount();
        }

        @Override
        public Fragment getItem(int position)
        {
            return getNewFragment(position);
        }
    }
}
