/*
 * Builds the navigation drawer as a ListView whose rows are string resource ids, styled by an
 * inner adapter from the current AppSettings flags and the loaded track and waypoint counts in
 * AppState. A row click goes from the list listener through handleItemClick and selectItem to the
 * hosting activity's OnNavigationDrawerListener, but only for enabled rows. onCreateView must run
 * before setUp, which finds the DrawerLayout in the activity and creates the
 * ActionBarDrawerToggle. openDrawer and closeDrawer need both, and they post their work on the
 * list view. Rows are restyled whenever the options menu is rebuilt, and drawer open and close
 * both trigger that rebuild.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.activity.MainActivity;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;

/**
 * Navigation drawer
 */
public class NavigationDrawerFragment extends NavigationDrawerBaseFragment
{
  // Adapter class
  public class NavigationDrawerAdapter extends NavigationDrawerBaseAdapter
  {
    /**
     * Passes the row layout, the id of its title TextView and the array of menu string resource
     * ids straight to the base adapter, which owns the items.
     */
    public NavigationDrawerAdapter(Context context, int resource, int textViewResourceId, Integer[] objects)
    {
      super(context, resource, textViewResourceId, objects);
    }

    /**
     * Lets the base adapter inflate or recycle the row, then restyles it for the current item on
     * every call, because a recycled row may still carry another item's icon, colours, enabled
     * flag and divider. An id that matches no branch below keeps whatever state the row already
     * had.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      // Row view from the base adapter
      View view = super.getView(position, convertView, parent);

      // The cast assumes the row layout's root is a RelativeLayout; any other root throws
      // ClassCastException here.
      RelativeLayout rowView = (RelativeLayout) view;

      ImageView imageViewImage = (ImageView) rowView.findViewById(R.id.imageViewImage);
      TextView textViewTitle = (TextView) rowView.findViewById(R.id.textViewTitle);
      ImageView imageViewBottomDivider = (ImageView) rowView.findViewById(R.id.imageViewBottomDivider);

      // Items are Integer resource ids, unboxed here; the same id is stored as the row's tag so
      // getChildListView can later find this row by its string id.
      int resId = (int) getItem(position);
      rowView.setTag(resId);

      // Action rows such as this one always stay enabled and always use the menu_item_disabled
      // colour, whatever the app state.
      if (resId == R.string.main_activity_menu_open_files)
      {
        imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
        imageViewImage.setImageResource(R.drawable.menu_open_files);
        textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
        rowView.setEnabled(true);
        imageViewBottomDivider.setVisibility(View.GONE);
      }
      else if (resId == R.string.main_activity_menu_trackbook)
      {
        imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
        textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
        imageViewImage.setImageResource(R.drawable.menu_trackbook);
        rowView.setEnabled(true);
        imageViewBottomDivider.setVisibility(View.GONE);
      }
      else if (resId == R.string.main_activity_menu_tracks_routes_info)
      {
        // This row is only clickable when tracks are loaded: with a count of 0 it gets the
        // menu_item_unavailable colour and setEnabled(false), so selectItem ignores clicks, while
        // a count of 3 makes it enabled with the menu_item_disabled colour.
        if (AppState.getInstance().getAllTracksFiles().getTracksCount() > 0)
        {
          imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
          textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
          rowView.setEnabled(true);
        }
        else
        {
          imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_unavailable));
          textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_unavailable));
          rowView.setEnabled(false);
        }
        imageViewImage.setImageResource(R.drawable.menu_tracks_info);
        imageViewBottomDivider.setVisibility(View.GONE);
      }
      else if (resId == R.string.main_activity_menu_waypoints_info)
      {
        // Same rule as the tracks row, driven by the waypoint count; this row also shows its
        // bottom divider.
        if (AppState.getInstance().getAllTracksFiles().getWaypointsCount() > 0)
        {
          imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
          textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
          rowView.setEnabled(true);
        }
        else
        {
          imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_unavailable));
          textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_unavailable));
          rowView.setEnabled(false);
        }
        imageViewImage.setImageResource(R.drawable.menu_waypoints_info);
        imageViewBottomDivider.setVisibility(View.VISIBLE);
      }
      else if (resId == R.string.main_activity_menu_follow_gps)
      {
        // Toggle rows stay enabled and show the current setting through colour: menu_item_enabled
        // while the flag is true, menu_item_disabled while it is false.
        if (AppSettings.getInstance().mFollowGPSPosition)
        {
          imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
          textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
        }
        else
        {
          imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
          textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
        }
        imageViewImage.setImageResource(R.drawable.menu_follow_gps);
        rowView.setEnabled(true);
        imageViewBottomDivider.setVisibility(View.GONE);
      }
      else if (resId == R.string.main_activity_menu_rotate_map)
      {
        if (AppSettings.getInstance().mRotateMap)
        {
          imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
          textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
        }
        else
        {
          imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
          textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
        }
        imageViewImage.setImageResource(R.drawable.menu_rotate_map);
        rowView.setEnabled(true);
        imageViewBottomDivider.setVisibility(View.GONE);
      }
      else if (resId == R.string.main_activity_menu_waypoints)
      {
        if (AppSettings.getInstance().mShowWaypoints)
        {
          imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
          textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
        }
        else
        {
          imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
          textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
        }
        imageViewImage.setImageResource(R.drawable.menu_waypoints);
        rowView.setEnabled(true);
        imageViewBottomDivider.setVisibility(View.VISIBLE);
      }
      else if (resId == R.string.other_online_services_name)
      {
        AppState.getInstance();
        boolean enable = true;

        if (enable)
        {
          imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
          textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_enabled));
        }
        else
        {
          imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
          textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
        }
        imageViewImage.setImageResource(R.drawable.menu_online_services);
        rowView.setEnabled(true);
        imageViewBottomDivider.setVisibility(View.VISIBLE);
      }
      else if (resId == R.string.main_activity_menu_settings)
      {
        // The settings row is the last one whose bottom divider is visible; the user guide and
        // about rows below hide it.
        imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
        imageViewImage.setImageResource(R.drawable.menu_settings);
        textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
        rowView.setEnabled(true);
        imageViewBottomDivider.setVisibility(View.VISIBLE);
      }
      else if (resId == R.string.main_activity_menu_user_guide)
      {
        imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
        imageViewImage.setImageResource(R.drawable.menu_user_guide);
        textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
        rowView.setEnabled(true);
        imageViewBottomDivider.setVisibility(View.GONE);
      }
      else if (resId == R.string.main_activity_menu_about)
      {
        imageViewImage.setColorFilter(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
        imageViewImage.setImageResource(R.drawable.menu_about);
        textViewTitle.setTextColor(AppSettings.getInstance().getColor(R.attr.menu_item_disabled));
        rowView.setEnabled(true);
        imageViewBottomDivider.setVisibility(View.GONE);
      }

      // Returns the same view object the base adapter produced, now styled.
      return view;
    }
  }

  /**
   * Set in onAttach and cleared in onDetach; while it is null, clicks on enabled rows still close
   * the drawer but reach no listener.
   */
  private OnNavigationDrawerListener mOnNavigationDrawerListener = null;

  // Helper component that ties the action bar to the navigation drawer.
  private ActionBarDrawerToggle mDrawerToggle = null;

  // The view of the fragment
  private View mFragmentContainerView = null;

  // The drawer layout
  private DrawerLayout mDrawerLayout = null;

  // The adapter for navigation menu
  private NavigationDrawerAdapter mNavigationDrawerAdapter = null;

  // The view of the drawer list view
  private ListView mDrawerListView = null;

  /**
   * A callback interface that activities containing this fragment can
   * implement to be notified of item selections.
   */
  public interface OnNavigationDrawerListener
  {
    /**
     * The position is the row's index in the adapter, and the view is the clicked row with its
     * resource id as tag.
     */
    void onNavigationDrawerItemSelected(View view, int position);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Public Methods
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Close the drawer
   */
  public void closeDrawer()
  {
    // The null checks mean this does nothing until setUp has run. The close itself is posted on
    // the list view, so it runs on the UI thread after any pending layout pass; that list view
    // comes from onCreateView.
    if (mDrawerLayout != null && mFragmentContainerView != null)
    {
      mDrawerListView.post(new Runnable()
      {
        @Override
        public void run()
        {
          mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
      });
    }
  }

  /**
   * Set fragment top margin
   */
  public void setMargin(int margin)
  {
    // Assumes the list view sits directly in a DrawerLayout, since the cast needs
    // DrawerLayout.LayoutParams. Setting the params again makes the new margin take effect.
    DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) mDrawerListView.getLayoutParams();
    params.topMargin = margin;
    mDrawerListView.setLayoutParams(params);
  }

  /**
   * Return the child view whose tag matches the given id
   */
  public View getChildListView(int id)
  {
    // Scans only the children the ListView currently has, which are the visible rows, comparing
    // each tag set by getView with the id. A row scrolled out of view, or a call before
    // onCreateView, returns null.
    if (mDrawerListView != null)
    {
      for (int i = 0; i < mDrawerListView.getChildCount(); i++)
      {
        View view = mDrawerListView.getChildAt(i);

        if (view != null && view.getTag() instanceof Integer)
        {
          int resId = (int) view.getTag();

          if (resId == id) return view;
        }
      }
    }

    return null;
  }

  /**
   * Static accessors give the posted Runnables, and callers holding a fragment reference, the
   * drawer fields.
   */
  public static DrawerLayout getDrawerLayout(NavigationDrawerFragment drawer)
  {
    return drawer.mDrawerLayout;
  }

  public static ActionBarDrawerToggle getDrawerToggle(NavigationDrawerFragment drawer)
  {
    return drawer.mDrawerToggle;
  }

  public static View getFragmentContainerView(NavigationDrawerFragment drawer)
  {
    return drawer.mFragmentContainerView;
  }

  /**
   * Clicks on rows disabled in getView are dropped entirely. For enabled rows the drawer starts
   * closing before the listener is called.
   */
  private void selectItem(RelativeLayout view, int position)
  {
    if (view.isEnabled())
    {
      if (mDrawerLayout != null) mDrawerLayout.closeDrawer(mFragmentContainerView);

      if (mOnNavigationDrawerListener != null)
        mOnNavigationDrawerListener.onNavigationDrawerItemSelected(view, position);
    }
  }

  /**
   * Static entry point used by the list click listener; it delegates to the private selectItem.
   */
  public static void handleItemClick(NavigationDrawerFragment drawer, RelativeLayout view, int position)
  {
    drawer.selectItem(view, position);
  }

  public boolean isDrawerOpen()
  {
    // Reports false until setUp has set the drawer layout.
    return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // Makes the fragment receive onCreateOptionsMenu, which it uses to refresh the rows, and
    // onOptionsItemSelected, which it forwards to the drawer toggle.
    setHasOptionsMenu(true);
  }

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);

    // Only an Activity context can supply the listener; an activity that does not implement the
    // interface gets a null listener instead of a crash.
    if (context instanceof Activity)
    {
      Activity activity = (Activity) context;

      try
      {
        mOnNavigationDrawerListener = (OnNavigationDrawerListener) activity;
      }
      catch (ClassCastException e)
      {
        mOnNavigationDrawerListener = null;
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // Keeps the toggle's indicator in line with the new configuration; before setUp there is no
    // toggle to update.
    if (mDrawerToggle != null) mDrawerToggle.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);

    // Each options-menu rebuild, including those the drawer toggle triggers on open and close,
    // re-runs getView for every visible row, so changed flags and counts show up.
    if (mNavigationDrawerAdapter != null) mNavigationDrawerAdapter.notifyDataSetChanged();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The inflated layout root is used directly as the ListView and as the fragment's view.
    mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

    mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        handleItemClick(NavigationDrawerFragment.this, (RelativeLayout) view, position);
      }
    });

    // Define adapter
    Integer[] items = getMenuItemsResIds();
    // getMenuItemsResIds from the base class supplies the order of rows; each position maps to one
    // string resource id.
    mNavigationDrawerAdapter = new NavigationDrawerAdapter(
            getActivity(),
            R.layout.row_navigation_drawer,
            R.id.textViewTitle,
            items);

    mDrawerListView.setAdapter(mNavigationDrawerAdapter);

    // Open the drawer at startup?
    if (shouldOpenNavigationDrawerAtStartup(getActivity().getIntent()))
    {
      // Posted because the drawer layout and container are only set by setUp, which the activity
      // calls after this view is created; the null checks skip the open if setUp has not run by
      // then.
      mDrawerListView.post(new Runnable()
      {
        @Override
        public void run()
        {
          if (getDrawerLayout(NavigationDrawerFragment.this) != null
                  && getFragmentContainerView(NavigationDrawerFragment.this) != null)
          {
            getDrawerLayout(NavigationDrawerFragment.this).openDrawer(getFragmentContainerView(NavigationDrawerFragment.this));
          }
        }
      });
    }

    return mDrawerListView;
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    // Drops the activity reference so a detached fragment forwards no more clicks.
    mOnNavigationDrawerListener = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Lets the toggle consume the home/hamburger item first. mDrawerToggle is only created in
    // setUp, which must run before any menu item is selected.
    return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
  }

  /**
   * Open the drawer
   */
  public void openDrawer()
  {
    // Same preconditions and posting as closeDrawer: both setUp and onCreateView must have run.
    if (mDrawerLayout != null && mFragmentContainerView != null)
    {
      mDrawerListView.post(new Runnable()
      {
        @Override
        public void run()
        {
          mDrawerLayout.openDrawer(mFragmentContainerView);
        }
      });
    }
  }

  /**
   * Refresh navigation drawer items
   */
  public void refreshItems()
  {
    // Forces getView to restyle every visible row, for example after tracks or waypoints are
    // loaded or a setting flips.
    if (mNavigationDrawerAdapter != null) mNavigationDrawerAdapter.notifyDataSetChanged();
  }

  /**
   * Set up the drawer layout and its toggle
   */
  public void setUp(Toolbar toolbar)
  {
    // Look up the drawer container and layout in the activity
    mFragmentContainerView = getActivity().findViewById(R.id.navigationDrawer);
    // Both views are looked up in the activity, so the activity layout must contain the
    // drawerLayout and navigationDrawer ids, and the fragment must already be attached.
    mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawerLayout);

    // Manage the navigation drawer toggle button
    mDrawerToggle = new ActionBarDrawerToggle(
            getActivity(),               // Container activity
            mDrawerLayout,               // DrawerLayout
            toolbar,                     // Toolbar
            R.string.navigation_drawer_open,  // String for drawer open
            R.string.navigation_drawer_close  // String for drawer close
    )
    {
      @Override
      public void onDrawerClosed(View drawerView)
      {
        super.onDrawerClosed(drawerView);
        // The isAdded guard avoids getActivity() returning null when a drawer callback arrives
        // after the fragment is detached.
        if (!isAdded()) return;

        getActivity().invalidateOptionsMenu(); // Calls onPrepareOptionsMenu()
      }

      @Override
      public void onDrawerOpened(View drawerView)
      {
        super.onDrawerOpened(drawerView);
        if (!isAdded()) return;

        getActivity().invalidateOptionsMenu(); // Calls onPrepareOptionsMenu()

        // Opening the drawer sets the MainActivity camera flag to true if it was false; other
        // activities are left alone.
        if (getActivity() instanceof MainActivity && !((MainActivity) getActivity()).getCanUpdateCameraExt())
        {
          ((MainActivity) getActivity()).setCanUpdateCameraExt(true);
        }
      }
    };

    // Sync the toggle state once the layout has been posted
    mDrawerLayout.post(new Runnable()
    {
      @Override
      public void run()
      {
        // syncState is posted so the hamburger indicator reflects the drawer's open or closed
        // state after the DrawerLayout has laid out or restored it.
        getDrawerToggle(NavigationDrawerFragment.this).syncState();
      }
    });

    mDrawerToggle.setDrawerIndicatorEnabled(true);

    // Registering the toggle as a drawer listener is what makes its onDrawerOpened and
    // onDrawerClosed overrides above run.
    mDrawerLayout.addDrawerListener(mDrawerToggle);
  }
}
