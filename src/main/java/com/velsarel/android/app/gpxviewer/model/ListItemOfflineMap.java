/*
 * Models one row of an offline-maps list: a name, description, icon and optional action icon whose
 * click passes this item to a callback, plus the row's progress display. getView inflates the row,
 * keeps its child views in fields, fills them, then runs updateProgress and
 * updateProgressVisibility. After that, callers change state with setProgress,
 * setProgressVisibility or setAction and call the matching update method to refresh those same
 * views without inflating again. Items sort by name, ignoring case.
 */
package com.velsarel.android.app.gpxviewer.model;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.ListItemType;
import com.velsarel.android.app.gpxviewer.enumeration.OfflineMapsManagerShowMode;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.Util;

public class ListItemOfflineMap
        implements Comparable<ListItemOfflineMap>,
        com.velsarel.android.app.gpxviewer.model.ListItem {

    /**
     * Not set by either constructor, so it stays 0 until setId is called.
     */
    private int mId;
    private String mName;
    private String mDesc;
    private Drawable mIcon;
    private Drawable mAction;
    private OfflineMapsManagerShowMode mShowMode;
    private Activity mActivity;
    private int mLayoutResId;

    private SimpleCallbackParam<ListItemOfflineMap> mOnItemClickCallback;

    /**
     * Defaults give a waiting state: the waiting text, no percentage (-1), progress hidden and
     * progress -1.
     */
    private int mTextViewStatusStringId = com.velsarel.android.app.gpxviewer.R.string.dialog_waiting;
    private int mTextViewStatusStringProgress = -1;
    private boolean mProgressVisibility = false;
    private int mProgress = -1;

    /**
     * These view references come from the latest getView call, and every update method writes only
     * to them.
     */
    private RelativeLayout mRelativeLayoutTitle = null;
    private RelativeLayout mRelativeLayoutDescription = null;
    private TextView mTextViewTitle = null;
    private TextView mTextViewDescription = null;
    private ImageView mImageViewImage = null;
    private ImageView mImageViewAction = null;
    private TextView mTextViewStatus = null;
    private ProgressBar mProgressBarProgress = null;

    @Override
    public int compareTo(ListItemOfflineMap listItemOfflineMap) {
        // Both names are lower-cased with the app's locale so that, for example, "alps" and "Alps"
        // compare equal. A null name on either side throws NullPointerException.
        return this.getName().toLowerCase(AppSettings.LOCALE).compareTo(
                listItemOfflineMap.getName().toLowerCase(AppSettings.LOCALE));
    }

    public ListItemOfflineMap(Activity activity,
                              String name, String desc,
                              Drawable icon, Drawable action,
                              OfflineMapsManagerShowMode showMode, SimpleCallbackParam<ListItemOfflineMap> onItemClickCallback) {

        this(activity, name, desc, icon, action, showMode, onItemClickCallback,
                com.velsarel.android.app.gpxviewer.R.layout.row_offline_map_item);
    }

    public ListItemOfflineMap(Activity activity,
                              String name, String desc,
                              Drawable icon, Drawable action,
                              OfflineMapsManagerShowMode showMode, SimpleCallbackParam<ListItemOfflineMap> onItemClickCallback,
                              int layoutResId) {

        this.mActivity = activity;
        this.mName = name;
        this.mDesc = desc;
        this.mIcon = icon;
        this.mAction = action;
        this.mShowMode = showMode;
        this.mOnItemClickCallback = onItemClickCallback;
        this.mLayoutResId = layoutResId;
    }

    /**
     * Returns a raw type, so callers get no type check on the parameter passed to call.
     */
    public static SimpleCallbackParam getOnItemClickCallback(ListItemOfflineMap listItemOfflineMap) {
        return listItemOfflineMap.mOnItemClickCallback;
    }

    public Drawable getAction() {
        return mAction;
    }

    public String getDesc() {
        return mDesc;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public int getId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    public ProgressBar getProgressBarProgress() {
        return mProgressBarProgress;
    }

    public boolean getProgressVisibility() {
        return mProgressVisibility;
    }

    public OfflineMapsManagerShowMode getShowMode() {
        return mShowMode;
    }

    public TextView getTextViewDescription() {
        return mTextViewDescription;
    }

    public TextView getTextViewStatus() {
        return mTextViewStatus;
    }

    @Override
    public View getView(LayoutInflater layoutInflater, View view) {

        // The passed view is never reused. Each call inflates a new row and rebinds every cached
        // field to it.
        view = View.inflate(mActivity, mLayoutResId, null);
        mRelativeLayoutTitle = view.findViewById(com.velsarel.android.app.gpxviewer.R.id.relativeLayoutTitle);
        mRelativeLayoutDescription = view.findViewById(com.velsarel.android.app.gpxviewer.R.id.relativeLayoutDescription);
        mTextViewTitle = view.findViewById(com.velsarel.android.app.gpxviewer.R.id.textViewTitle);
        mTextViewDescription = view.findViewById(com.velsarel.android.app.gpxviewer.R.id.textViewDescription);
        mImageViewImage = view.findViewById(com.velsarel.android.app.gpxviewer.R.id.imageViewImage);
        mImageViewAction = view.findViewById(com.velsarel.android.app.gpxviewer.R.id.imageViewAction);
        mTextViewStatus = view.findViewById(com.velsarel.android.app.gpxviewer.R.id.textViewStatus);
        mProgressBarProgress = view.findViewById(com.velsarel.android.app.gpxviewer.R.id.progressBarProgress);

        if (mTextViewTitle != null) {
            mTextViewTitle.setText(mName);
        }

        if (mTextViewDescription != null) {
            // Set visible here, but updateProgressVisibility below hides it again when progress is
            // shown.
            mTextViewDescription.setVisibility(View.VISIBLE);
            mTextViewDescription.setText(mDesc);
        }

        if (mImageViewImage != null) {
            // Icon changes made through setIcon only appear after the next getView.
            mImageViewImage.setImageDrawable(mIcon);
        }

        if (mImageViewAction != null) {
            if (mAction != null) {
                mImageViewAction.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
                mImageViewAction.setImageDrawable(mAction);
                mImageViewAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The callback is looked up on each click, so a null callback makes the
                        // action icon do nothing.
                        if (getOnItemClickCallback(ListItemOfflineMap.this) != null) {
                            // action has been clicked
                            getOnItemClickCallback(ListItemOfflineMap.this).call(ListItemOfflineMap.this);
                        }
                    }
                });
                mImageViewAction.setVisibility(View.VISIBLE);
            } else {
                mImageViewAction.setVisibility(View.GONE);
            }
        }

        // The row must have its cached views set before these run, because both methods write to
        // the new views.
        updateProgress();
        updateProgressVisibility();

        return view;
    }

    @Override
    public int getViewType() {
        return ListItemType.LIST_ITEM.ordinal();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public void setAction(Drawable action) {
        mAction = action;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public void setId(int id) {
        mId = id;
    }

    /**
     * Only stores the value. Call updateProgress to show it.
     */
    public void setProgress(int progress) {
        mProgress = progress;
    }

    public void setProgressVisibility(boolean progressVisibility) {
        mProgressVisibility = progressVisibility;
    }

    /**
     * Status text shown when no percentage is set; updateTextViewStatusText shows it.
     */
    public void setTextViewStatusStringId(int textViewStatusStringId) {
        mTextViewStatusStringId = textViewStatusStringId;
    }

    /**
     * Percentage shown as the status text, or -1 to show the status string instead.
     */
    public void setTextViewStatusStringProgress(int textViewStatusStringProgress) {
        mTextViewStatusStringProgress = textViewStatusStringProgress;
    }

    /**
     * Maps mProgress to a status text and a progress bar state. -1 means waiting, 0 to 100 means
     * downloading with a percentage, 200 means deleting and 1000 means cancelling. For any other
     * value, the status fields and the bar are left unchanged.
     */
    public void updateProgress() {

        if (mTextViewStatus != null) {
            // These branches overwrite values given earlier through setTextViewStatusStringId or
            // setTextViewStatusStringProgress.
            if (mProgress == -1) { // waiting
                mTextViewStatusStringProgress = -1;
                mTextViewStatusStringId = com.velsarel.android.app.gpxviewer.R.string.dialog_waiting;

            } else if (mProgress <= 100) { // downloading
                mTextViewStatusStringProgress = mProgress;
                mTextViewStatusStringId = com.velsarel.android.app.gpxviewer.R.string.dialog_downloading;

            } else if (mProgress == 200) { // deleting
                mTextViewStatusStringProgress = -1;
                mTextViewStatusStringId = com.velsarel.android.app.gpxviewer.R.string.dialog_deleting;

            } else if (mProgress == 1000) { // cancelling
                mTextViewStatusStringProgress = -1;
                mTextViewStatusStringId = com.velsarel.android.app.gpxviewer.R.string.dialog_cancelling;
            }

            updateTextViewStatusText();
        }

        if (mProgressBarProgress != null) {
            // -1 also takes this branch, so waiting shows a determinate bar. The clamp turns -1
            // into 0, and for example 52 stays 52.
            if (mProgress <= 100) {
                if (mProgressBarProgress.isIndeterminate()) {
                    mProgressBarProgress.setIndeterminate(false);
                }
                mProgressBarProgress.setProgress(Math.min(Math.max(mProgress, 0), 100));

            } else if (mProgress == 200) { // deleting
                // Deleting and cancelling have no measurable amount, so the bar switches to
                // indeterminate. The check avoids setting it again when it is already
                // indeterminate.
                if (!mProgressBarProgress.isIndeterminate()) {
                    mProgressBarProgress.setIndeterminate(true);
                }

            } else if (mProgress == 1000) { // cancelling
                if (!mProgressBarProgress.isIndeterminate()) {
                    mProgressBarProgress.setIndeterminate(true);
                }
            }
        }
    }

    /**
     * Shows either the description or the status and progress bar, never both. It then re-applies
     * the action icon and its margins.
     */
    public void updateProgressVisibility() {

        if (mTextViewDescription != null) {
            mTextViewDescription.setVisibility(mProgressVisibility ? View.GONE : View.VISIBLE);
        }

        if (mTextViewStatus != null) {
            mTextViewStatus.setVisibility(mProgressVisibility ? View.VISIBLE : View.GONE);
        }

        if (mProgressBarProgress != null) {
            mProgressBarProgress.setVisibility(mProgressVisibility ? View.VISIBLE : View.GONE);
        }

        if (mImageViewAction != null) {
            if (mAction != null) {
                mImageViewAction.setImageDrawable(mAction);
                mImageViewAction.setVisibility(View.VISIBLE);
            } else {
                mImageViewAction.setVisibility(View.GONE);
            }
        }

        // Needs getView to have run first, because these two layouts are read here without a null
        // check.
        RelativeLayout.LayoutParams layoutParamsTitle = (RelativeLayout.LayoutParams) mRelativeLayoutTitle.getLayoutParams();
        RelativeLayout.LayoutParams layoutParamsDescription = (RelativeLayout.LayoutParams) mRelativeLayoutDescription.getLayoutParams();

        // With an action icon, 50 dp is reserved on the right of the title and description.
        // Without one, the margin is 0.
        if (mAction != null) {
            layoutParamsTitle.rightMargin = Util.dpToPx(Util.getDisplayMetrics(mActivity), 50);
            layoutParamsDescription.rightMargin = Util.dpToPx(Util.getDisplayMetrics(mActivity), 50);
            mRelativeLayoutTitle.setLayoutParams(layoutParamsTitle);
            mRelativeLayoutDescription.setLayoutParams(layoutParamsDescription);
        } else {
            layoutParamsTitle.rightMargin = Util.dpToPx(Util.getDisplayMetrics(mActivity), 0);
            layoutParamsDescription.rightMargin = Util.dpToPx(Util.getDisplayMetrics(mActivity), 0);
            mRelativeLayoutTitle.setLayoutParams(layoutParamsTitle);
            mRelativeLayoutDescription.setLayoutParams(layoutParamsDescription);
        }
    }

    /**
     * Needs mTextViewStatus to be set by getView, because it is used here without a null check. A
     * percentage other than -1 takes priority over the string resource.
     */
    public void updateTextViewStatusText() {
        if (mTextViewStatusStringProgress != -1) {
            // example: (52%)
            mTextViewStatus.setText("(" + mTextViewStatusStringProgress + "%)");
        } else {
            // example: (Deleting)
            mTextViewStatus.setText("(" + mActivity.getString(mTextViewStatusStringId) + ")");
        }
    }
}
