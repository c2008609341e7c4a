package com.velsarel.android.app.gpxviewer.model;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.velsarel.android.app.gpxviewer.fragment.BitmapCacheDialogFragment;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.concurrent.RejectedExecutionException;

/**
 * Maintains an item for ListView using async image loading.
 */
public abstract class ListItemAsyncImage {
    protected WeakReference<Fragment> mFragment;
    protected WeakReference<Activity> mActivity;
    protected String mImageRes;
    protected Resources mResources = null;

    /**
     * File paths currently being decoded by some task, so two tasks never decode the same file at
     * once; shared by every task of this item.
     */
    protected HashSet<String> mOpeningBitmapFiles = new HashSet<String>();

    public ListItemAsyncImage(Fragment fragment, Activity activity, String imageRes) {
        mFragment = new WeakReference<Fragment>(fragment);
        mActivity = new WeakReference<Activity>(activity);
        mImageRes = imageRes;

        // The activity must still be alive here, otherwise this throws.
        mResources = mActivity.get().getResources();
    }

    // Returns the BitmapWorkerTask held by the AsyncDrawable of the provided ImageView
    public static BitmapWorkerTask findBitmapWorkerTask(ListItemAsyncImage listItemAsyncImage, ImageView imageView) {
        return listItemAsyncImage.getBitmapWorkerTask(imageView);
    }

    private boolean cancelPotentialWork(String imageFile, ImageView imageView) {
        // Find the BitmapWorkerTask
        BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        // Checks whether a BitmapWorkerTask object already exists and if it is already
        // assigned to ImageView
        if (bitmapWorkerTask != null) {
            // An empty name means the task has not reached doInBackground yet, so it is treated
            // like a task for another file and cancelled.
            String assignedImageFile = BitmapWorkerTask.getImageFile(bitmapWorkerTask);

            // If the assigned task loads the same file then keep it and don't start a new one
            if (!assignedImageFile.equals("") && assignedImageFile.equals(imageFile)) {
                return false;
            } else {
                // Otherwise cancel assigned BitmapWorkerTask
                bitmapWorkerTask.cancel(true);
            }
        }

        // A new task can be started
        return true;
    }

    private BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable)drawable;

                return asyncDrawable.getBitmapWorkerTask();
            }
        }

        // Returns null if there is no BitmapWorkerTask associated to ImageView
        return null;
    }

    public Activity getActivity() {
        return mActivity.get();
    }

    public Fragment getFragment() {
        return mFragment.get();
    }

    public void loadBitmap(String imageFile, String defaultImage, ImageView imageView) {
        // If file parameter was set then try to load the image from the file otherwise load the default one
        if (!imageFile.equals("")) {
            // At first check it out in Bitmap Cache if it does already exist there
            if (getFragment() != null && getFragment() instanceof BitmapCacheDialogFragment) {
                // A cached bitmap is shown directly, and no task or placeholder is created.
                Bitmap bitmap = ((BitmapCacheDialogFragment)getFragment()).getBitmapFromBitmapCache(imageFile);

                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    return;
                }
            }

            // Run this code only if a new bitmap loading task may be started for this ImageView
            if (cancelPotentialWork(imageFile, imageView)) {
                // Load default bitmap and go on to run BitmapWorkerTask from the AsyncDrawable instance
                Bitmap bitmap = Util.drawableToBitmap(ContextCompat.getDrawable(getActivity(), Util.getDrawableId(getActivity(), mImageRes)));

                final BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(imageView);
                final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, bitmap, bitmapWorkerTask);

                // Before executing the BitmapWorkerTask the new AsyncDrawable instance
                // can be associated into ImageView
                imageView.setImageDrawable(asyncDrawable);

                // The task is skipped when it can't be scheduled
                try {
                    // Execute task and passes a file selected
                    bitmapWorkerTask.execute(imageFile, defaultImage);
                } catch (RejectedExecutionException ignored) { }
            }
        } else {
            // Load default image when file is not set
            try {
                // At first check it out in Bitmap Cache
                if (getFragment() != null && getFragment() instanceof BitmapCacheDialogFragment) {
                    // The default resource name serves as the cache key, so all rows share one
                    // bitmap for it.
                    Bitmap bitmap = ((BitmapCacheDialogFragment)getFragment()).getBitmapFromBitmapCache(mImageRes);

                    if (bitmap == null) {
                        // No found in cache memory so load it from drawable and put in cache memory
                        bitmap = Util.drawableToBitmap(ContextCompat.getDrawable(getActivity(), Util.getDrawableId(getActivity(), mImageRes)));
                        imageView.setImageBitmap(bitmap);

                        ((BitmapCacheDialogFragment)getFragment()).addBitmapToBitmapCache(mImageRes, bitmap);
                    } else {
                        imageView.setImageBitmap(bitmap);
                    }
                } else {
                    // Update otherwise without using Bitmap Cache
                    imageView.setImageBitmap(Util.drawableToBitmap(ContextCompat.getDrawable(getActivity(),
                            Util.getDrawableId(getActivity(), mImageRes))));
                }
            } catch (Exception ignored) { } catch (OutOfMemoryError ignored) { }
        }
    }

    // A dedicated Drawable subclass to store a reference back to the worker task
    public class AsyncDrawable extends BitmapDrawable {
        /**
         * A weak reference, so the drawable does not keep a finished or cancelled task alive.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);

            // Holds a weak reference to the task
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        // Return the reference back to the BitmapWorkerTask
        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> mImageViewReference;
        private String mImageFile = "";
        private String mDefaultImage = "";

        public BitmapWorkerTask(ImageView imageView) {
            // Using the WeakReference here ensures the ImageView can be garbage collected
            mImageViewReference = new WeakReference<ImageView>(imageView);
        }

        // Return a file related to the task
        public static String getImageFile(BitmapWorkerTask task) {
            return task.mImageFile;
        }

        @Override
        public Bitmap doInBackground(String... params) {
            // Twenty waits of 500 ms give up after about 10 seconds if another task keeps decoding
            // the same file.
            int timeOutCount = 20;

            mImageFile = params[0];
            mDefaultImage = params[1];

            // Before loading this file make sure it's not already in loading
            while (mOpeningBitmapFiles.contains(mImageFile)) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) { }

                timeOutCount--;

                if (timeOutCount <= 0) {
                    // Get out
                    return null;
                }
            }

            // At first check it out in Bitmap Cache if the same bitmap does already exist there
            if (getFragment() != null && getFragment() instanceof BitmapCacheDialogFragment) {
                // By the time the wait ends, the other task has usually cached the file, so this
                // avoids a second decode.
                Bitmap bitmap = ((BitmapCacheDialogFragment)getFragment()).getBitmapFromBitmapCache(mImageFile);

                if (bitmap != null) {
                    return bitmap;
                }
            }

            Bitmap bitmap = null;

            // Added after the cache check and removed after decoding; a return in between would
            // leave the path blocked for later tasks.
            mOpeningBitmapFiles.add(mImageFile);

            if (!mImageFile.equals("")) {
                try {
                    // Load the image from the file onto a memory
                    bitmap = FileSystem.decodeMarkerIconFile(getActivity(), mImageFile);

                    if (bitmap != null) {
                        if (getFragment() != null && getFragment() instanceof BitmapCacheDialogFragment) {
                            // Add a new one to cache memory because it has just been loaded from a storage
                            ((BitmapCacheDialogFragment)getFragment()).addBitmapToBitmapCache(mImageFile, bitmap);
                        }
                    }
                } catch (Exception ignored) { } catch (OutOfMemoryError ignored) { }
            }

            mOpeningBitmapFiles.remove(mImageFile);

            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                // A cancelled task never touches the view, even if decoding succeeded.
                bitmap = null;
            }

            // Make sure everything is ok
            if (mImageViewReference != null && bitmap != null) {
                final ImageView imageView = mImageViewReference.get();

                // Check if this task is assigned to an ImageView and if it is then assign a new bitmap to ImageView
                final BitmapWorkerTask bitmapWorkerTask = findBitmapWorkerTask(ListItemAsyncImage.this, imageView);

                // Only the task still held by the view's drawable may set the bitmap; a recycled
                // row now holds a newer task.
                if (this == bitmapWorkerTask && imageView != null) {
                    // Sets related resource to ImageView
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
