/*
 * Shows each link from the intent as one full-screen pager page, and decodes an image only when
 * the pager creates its page. onCreate reads the tracks file path, the links and their metadata
 * from the intent, then opens on the requested page. A page listener keeps the title and the "n /
 * total" subtitle in step with the visible page. loadImage looks in the zipped tracks file first,
 * then at a local path, then in the disk cache. When none of these gives a file, the page stays
 * blank.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Util;

import org.apache.commons.text.StringEscapeUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Full-screen pager over the images linked from a track or waypoint, started from the thumbnails
 * of InfoBaseFragment. Each link is read the way ImageLoaderTask made it available: from the
 * zipped tracks file, from a local file, or from the disk cache of downloaded images.
 */
public class ImageGalleryActivity extends AppCompatActivity
{
    /**
     * Extras read in onCreate: the tracks file the links belong to, the links, one metadata string
     * per link in the same order, and the index of the page to open first.
     */
    public static final String EXTRA_TRACKS_FILE_PATH      = "EXTRA_TRACKS_FILE_PATH";
    public static final String EXTRA_LINKS_ARRAY           = "EXTRA_LINKS_ARRAY";
    public static final String EXTRA_LINKS_METADATA_ARRAY  = "EXTRA_LINKS_METADATA_ARRAY";
    public static final String EXTRA_SHOW_LINK             = "EXTRA_SHOW_LINK";

    private     Toolbar             mToolbarActionbar = null;
    private     ViewPager           mPager = null;

    private     String              mTracksFilePath = null;
    /**
     * Both lists start empty, so a missing extra gives a pager with no pages instead of a null
     * list.
     */
    private     ArrayList<String>   mLinks = new ArrayList<>();
    private     ArrayList<String>   mLinksMetadata = new ArrayList<>();


    @Override
    public void attachBaseContext(Context context)
    {
        super.attachBaseContext(context);

        // Set selected app language
        MainApplication.setLanguage(this, context);
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Activity lifecycle


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set selected theme
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));

        // Set layout
        setContentView(R.layout.activity_image_gallery);

        // Set toolbar as ActionBar
        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);

        if (getSupportActionBar() != null)
        {
            // Show app icon in ActionBar as up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mTracksFilePath = getIntent().getStringExtra(EXTRA_TRACKS_FILE_PATH);

        // Each list extra replaces the empty default only when it is present. The metadata list
        // may be shorter than the links, and showTitle allows for that.
        if (getIntent().getStringArrayListExtra(EXTRA_LINKS_ARRAY) != null)
            mLinks = getIntent().getStringArrayListExtra(EXTRA_LINKS_ARRAY);

        if (getIntent().getStringArrayListExtra(EXTRA_LINKS_METADATA_ARRAY) != null)
            mLinksMetadata = getIntent().getStringArrayListExtra(EXTRA_LINKS_METADATA_ARRAY);

        mPager = findViewById(R.id.pagerImages);
        mPager.setAdapter(new ImagesPagerAdapter());
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                showTitle(position);
            }
        });

        // The tapped thumbnail's page is shown first
        int position = getIntent().getIntExtra(EXTRA_SHOW_LINK, 0);
        // An index out of range falls back to the first page; for example, EXTRA_SHOW_LINK 5 with
        // three links opens page 0.
        if (position < 0 || position >= mLinks.size())
            position = 0;

        mPager.setCurrentItem(position);
        // The title is also set directly, because the listener fires only when the page changes
        // and the first page may already be current.
        showTitle(position);
    }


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
    public void onResume()
    {
        super.onResume();

        // Set window mode
        Util.setWindowMode(this);
    }


////////////////////////////////////////////////////////////////////////////////////////////
// Other methods


    /**
     * Title of the image: the photo title of a six-line metadata entry, otherwise the linked image
     * number; the subtitle tells the position.
     */
    private void showTitle(int position)
    {
        // With no links there is no page to name, so the activity keeps its default title.
        if (position >= mLinks.size())
            return;

        // The default title counts from one: position 2 is shown as linked image 3.
        String title = String.format(getString(R.string.other_linked_image), position + 1);

        if (position < mLinksMetadata.size() && mLinksMetadata.get(position) != null)
        {
            // Only an entry of exactly six lines whose third line is not empty gives the title.
            // For example, "a\nb\nSunset\nd\ne\nf" names the page "Sunset"; any other entry keeps
            // the number.
            String[] metadataSplit = mLinksMetadata.get(position).split("\n");
            if (metadataSplit.length == 6 && !metadataSplit[2].equals(""))
                title = metadataSplit[2];
        }

        setTitle(title);
        // The subtitle also counts from one: the second of three links reads "2 / 3".
        mToolbarActionbar.setSubtitle((position + 1) + " / " + mLinks.size());
    }


    /**
     * Decodes the linked image scaled to the screen; null when it is not available locally.
     */
    private Bitmap loadImage(String link)
    {
        // The display's width and height in pixels are passed to each decode as the target size.
        DisplayMetrics dm = Util.getDisplayMetrics(this);

        try
        {
            // Image inside the zipped tracks file
            if (FileSystem.isTracksFileZipped(mTracksFilePath))
            {
                // A link that is not in the zip gives no stream, and the search goes on with the
                // local path and the cache below.
                InputStream inputStream = FileSystem.getInputStreamForPathInZipFile(mTracksFilePath, link);

                if (inputStream != null)
                {
                    try
                    {
                        return FileSystem.decodeImageFile(inputStream, dm.widthPixels, dm.heightPixels);
                    }
                    finally
                    {
                        // The stream is closed whether or not decoding succeeds. An error on close
                        // is ignored.
                        try { inputStream.close(); } catch (IOException ignored) {}
                    }
                }
            }

            // Local file, otherwise downloaded image in the disk cache
            String filePath = FileSystem.getLocalPathForLink(mTracksFilePath, link);

            // Before the cache lookup the link is XML-unescaped, which turns for example &amp;
            // back into &.
            if (filePath == null)
                filePath = DiskCache.getImageCachePathForLink(this, StringEscapeUtils.unescapeXml(link), false);

            // A path is used only when the file exists on disk.
            if (filePath != null && new File(filePath).exists())
                return FileSystem.decodeImageFile(filePath, dm.widthPixels, dm.heightPixels);
        }
        catch (OutOfMemoryError e) {}

        // Also reached after decoding runs out of memory, so only that page stays blank.
        return null;
    }


    private class ImagesPagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            return mLinks.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
        {
            // instantiateItem returns the ImageView itself as the page key, so an identity test is
            // enough.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position)
        {
            ImageView imageView = new ImageView(ImageGalleryActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Decoding runs on the UI thread, each time the pager creates this page.
            Bitmap bitmap = loadImage(mLinks.get(position));
            if (bitmap != null)
                imageView.setImageBitmap(bitmap);

            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
        {
            // Removing the view drops the page. If the user comes back, the page is built again
            // with a new decode.
            container.removeView((View) object);
        }
    }
}
