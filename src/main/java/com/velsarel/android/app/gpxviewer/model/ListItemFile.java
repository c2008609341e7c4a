/*
 * Represents one row of a file list and fills a recycled row view with the item's name, size text
 * and date, then passes the image file path and mImageRes to loadBitmap. Rows flagged to show it
 * that are not directory entries get a favorite toggle. The toggle adds or removes the item's
 * description in AppSettings' favorite list and marks the file, favorites and history browser
 * fragments for reload. ListItemFileComparator sorts items by type, size, modification time or
 * name, as chosen in AppSettings, and can reverse the order.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserSortType;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserFragment;
import com.velsarel.android.app.gpxviewer.fragment.HistoryBrowserFragment;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.io.File;
import java.util.Comparator;

/**
 * Maintains a file item for ListView.
 */
public class ListItemFile extends ListItemWithDescBase {
    /**
     * Drawable names resolved through Util.getDrawableId for the unset and set states of the
     * favorite toggle.
     */
    private static final String FAV_NOT_SET_ICON_NAME = "fav_not_set";
    private static final String FAV_SET_ICON_NAME = "fav_set";

    protected File mFile;
    /**
     * Size text from the constructor; getView shows it in the description TextView, while
     * mDescription serves as the favorite key.
     */
    protected String mData;
    protected String mDate;
    /**
     * The shorter constructor sets this to an empty string and mShowFavorite to false, so its rows
     * never show the toggle.
     */
    protected String mImageFilePath;
    protected boolean mShowFavorite;

    public ListItemFile(Fragment fragment, Activity activity, File file, String name, String size, String date, String description,
            String imageRes, int layoutResId) {
        super(fragment, activity, name, description, imageRes, layoutResId);

        mData = size;
        mDate = date;
        mFile = file;
        mImageFilePath = "";

        mShowFavorite = false;
    }

    public ListItemFile(Fragment fragment, Activity activity, File file, String name, String size, String date, String description,
            String imageRes, int layoutResId, String imageFilePath, boolean showFavorite) {
        super(fragment, activity, name, description, imageRes, layoutResId);

        mData = size;
        mDate = date;
        mFile = file;
        mImageFilePath = imageFilePath;

        mShowFavorite = showFavorite;
    }

    public String getData() {
        return mData;
    }

    public String getDate() {
        return mDate;
    }

    public File getFile() {
        return mFile;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        // Reuses the recycled row when the list passes one, otherwise inflates mLayoutResId;
        // description and date views missing from that layout are skipped by the null checks
        // below.
        if (convertView == null) {
            convertView = View.inflate(getActivity(), mLayoutResId, null);
        }

        // Fill the view
        TextView title = convertView.findViewById(R.id.textViewTitle);
        TextView desc = convertView.findViewById(R.id.textViewDescription);
        TextView date = convertView.findViewById(R.id.textViewDate);
        ImageView image = convertView.findViewById(R.id.imageViewImage);

        if (title != null)
            title.setText(mName);

        if (desc != null)
            desc.setText(mData);

        if (date != null) {
            date.setText(mDate);
            date.setSelected(true);
        }

        loadBitmap(mImageFilePath, mImageRes, image);

        // Make sure the favorite image view is visible only on certain files
        ImageView favorite = convertView.findViewById(R.id.imageViewFavorite);

        // Adjust the title margin depending on whether the favorite image is shown
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)title.getLayoutParams();

        // Directories are recognised by the image resource name: a name starting with
        // "directory_icon", or equal to "directory_up" in any case, never gets the toggle, even
        // with mShowFavorite set.
        if (!mImageRes.startsWith("directory_icon") && !mImageRes.equalsIgnoreCase("directory_up") && mShowFavorite) {
            // 35 dp of right margin keeps the title clear of the favorite icon; the else branch
            // drops it to 10 dp for rows without the icon.
            params.rightMargin = Util.dpToPx(Util.getDisplayMetrics(getActivity()), 35);
            title.setLayoutParams(params);

            // Update favorite image correctly
            if (mResources == null) {
                mResources = getActivity().getResources();
            }

            // The icon shows whether mDescription is in AppSettings' favorite list, so favorites
            // are keyed by the description string, not by mFile.
            favorite.setImageBitmap(BitmapFactory.decodeResource(mResources, Util.getDrawableId(getActivity(),
                    AppSettings.getInstance().mFavoriteFiles.contains(mDescription) ? FAV_SET_ICON_NAME : FAV_NOT_SET_ICON_NAME)));
            favorite.setVisibility(View.VISIBLE);

            // A new listener is set on each getView call and replaces any listener left on a
            // recycled view, so the click acts on this item.
            favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switch a favorite status to on/off for a file.
                    int pos = AppSettings.getInstance().mFavoriteFiles.indexOf(mDescription);

                    // indexOf gives -1 when the description is absent; otherwise only the first
                    // matching entry is removed and the icon switches to the unset state in place.
                    if (pos > -1) {
                        AppSettings.getInstance().mFavoriteFiles.remove(pos);

                        ImageView image = (ImageView)v;

                        Drawable drawable = ContextCompat.getDrawable(getActivity(),
                                Util.getDrawableId(getActivity(), FAV_NOT_SET_ICON_NAME));
                        image.setImageDrawable(drawable);
                    }
                    else {
                        AppSettings.getInstance().mFavoriteFiles.add(mDescription);

                        ImageView image = (ImageView)v;

                        Drawable drawable = ContextCompat.getDrawable(getActivity(),
                                Util.getDrawableId(getActivity(), FAV_SET_ICON_NAME));
                        image.setImageDrawable(drawable);
                    }

                    // Assign to a flag the information saying the other fragments that they must reload their data
                    if (!(getFragment() instanceof FileBrowserFragment)) {
                        // The fragment hosting this row is not flagged, since its view is already
                        // updated; the favorites fragment is flagged on every toggle because its
                        // contents change.
                        AppState.getInstance().mFileBrowserFragment.mNeedsReload = true;
                    }

                    AppState.getInstance().mFavoritesBrowserFragment.mNeedsReload = true;

                    if (!(getFragment() instanceof HistoryBrowserFragment)) {
                        AppState.getInstance().mHistoryBrowserFragment.mNeedsReload = true;
                    }
                }
            });
        } else {
            params.rightMargin = Util.dpToPx(Util.getDisplayMetrics(getActivity()), 10);
            title.setLayoutParams(params);
            favorite.setVisibility(View.GONE);
        }

        return convertView;
    }

    public static class ListItemFileComparator implements Comparator<ListItemFile> {
        @Override
        public int compare(ListItemFile lhs, ListItemFile rhs) {
            // A null item sorts after any non-null item.
            if (lhs == null) {
                return 1;
            } else if (rhs == null){
                return -1;
            } else {
                // Swap items for comparing them when reverse sorting was selected
                ListItemFile tempItem;

                // Swapping the operands reverses every criterion below, including the name
                // fallback.
                if (AppSettings.getInstance().mFileBrowserReverseSorting) {
                    tempItem = lhs;
                    lhs = rhs;
                    rhs = tempItem;
                }

                // Items are compared by the text after the last dot, ignoring case. If either name
                // has no dot or the extensions match, the name comparison at the end decides. For
                // example, "a.GPX" and "b.gpx" share "gpx", so by name "a.gpx" comes first.
                if (AppSettings.getInstance().mFileBrowserSort == FileBrowserSortType.TYPE) {
                    // Sort by type
                    String fileName = lhs.getName();
                    String fileNameCompared = rhs.getName();

                    // Check first whether both file names have an extension set
                    int extensionPos = fileName.lastIndexOf('.');

                    if (extensionPos > -1) {
                        int extensionPosCompared = fileNameCompared.lastIndexOf('.');

                        if (extensionPosCompared > -1) {
                            // Compare by extension when both file names contains one
                            int ret = fileName.substring(extensionPos + 1).toLowerCase(AppSettings.LOCALE).compareTo(fileNameCompared.substring(
                                    extensionPosCompared + 1).toLowerCase(AppSettings.LOCALE));

                            // Return result when file extensions are not same
                            if (ret != 0) {
                                return ret;
                            }
                        }
                    }
                } else if (AppSettings.getInstance().mFileBrowserSort == FileBrowserSortType.SIZE) {
                    // Sort by size
                    if (!lhs.getFile().isDirectory() && !rhs.getFile().isDirectory()) {
                        Long size = Long.valueOf(lhs.getFile().length());

                        return size.compareTo(Long.valueOf(rhs.getFile().length()));
                    }
                } else if (AppSettings.getInstance().mFileBrowserSort == FileBrowserSortType.MODIFICATION_TIME) {
                    // Sort by modification time (time of the last change)
                    Long size = Long.valueOf(rhs.getFile().lastModified());

                    return size.compareTo(Long.valueOf(lhs.getFile().lastModified()));
                }

                // Compare by name
                return lhs.getName().toLowerCase(AppSettings.LOCALE).compareTo(rhs.getName().toLowerCase(AppSettings.LOCALE));
            }
        }
    }
}
