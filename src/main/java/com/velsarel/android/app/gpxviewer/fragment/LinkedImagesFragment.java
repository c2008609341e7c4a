/*
 * Shows a list of images linked to a tracks file, with one row for each image path and its
 * description, and a thumbnail when the tracks file is zipped. onCreateView inflates the list and
 * reads the tracks file path and the two parallel lists, first from saved state and otherwise from
 * the fragment arguments. It then calls fill, which builds the rows and installs a new adapter.
 * onSaveInstanceState writes the same three values back under the keys the arguments use, so a
 * recreated fragment reads them back through the saved-state branch.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.model.ListItemWithIcon;
import com.velsarel.android.app.gpxviewer.util.FileSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LinkedImagesFragment extends ImageBrowserBaseFragment
{
    public static final String TAG_DIALOG_LINKED_IMAGE = "TAG_DIALOG_LINKED_IMAGE";
    /**
     * The three keys below serve both as fragment argument keys and as saved-state keys, so both
     * sources are read the same way.
     */
    public static final String ARG_CUSTOM_ICONS_PATHS = "ARG_CUSTOM_ICONS_PATHS";
    public static final String ARG_CUSTOM_ICONS_DESCRIPTIONS = "ARG_CUSTOM_ICONS_DESCRIPTIONS";
    public static final String ARG_CUSTOM_ICONS_TRACKS_FILE_PATH = "ARG_CUSTOM_ICONS_TRACKS_FILE_PATH";

    protected ListView mListView = null;
    private String mTracksFilePath = null;
    /**
     * Parallel to mCustomIconsDescriptions: entry i of each list makes up row i. The field stays
     * null when neither saved state nor the arguments carry it.
     */
    private ArrayList<String> mCustomIconsPaths = null;
    private ArrayList<String> mCustomIconsDescriptions = null;

    /**
     * Builds one ListItemWithIcon per index, up to the shorter of the two lists; for example, 3
     * paths and 2 descriptions give 2 rows. If either list is null it returns before any adapter
     * is set.
     */
    private void fill()
    {
        if (mCustomIconsPaths == null || mCustomIconsDescriptions == null)
        {
            return;
        }

        List<ListItemWithIcon> items = new ArrayList<>();

        for (int i = 0; ((i < mCustomIconsPaths.size()) && (i < mCustomIconsDescriptions.size())); i++)
        {
            // Titles count from 1, so index 0 fills the format string of other_linked_image with
            // 1.
            String title = String.format(getActivity().getString(R.string.other_linked_image), (i + 1));

            // Only a zipped tracks file gets a thumbnail. For any other file the row carries its
            // path and description with a null picture.
            if (FileSystem.isTracksFileZipped(mTracksFilePath))
            {
                // The image path is looked up as an entry inside the zip. A null stream still adds
                // the row, just without a picture.
                InputStream inputStream = FileSystem.getInputStreamForPathInZipFile(mTracksFilePath, mCustomIconsPaths.get(i));

                if (inputStream != null)
                {
                    Bitmap icon;

                    try
                    {
                        icon = BitmapFactory.decodeStream(inputStream);
                    }
                    finally
                    {
                        // The close runs in finally, so the stream is released even when decoding
                        // throws.
                        try
                        {
                            inputStream.close();
                        }
                        catch (IOException e)
                        {
                            // The picture is already decoded, so a failed close does not affect the row.
                        }
                    }
                    BitmapDrawable picture = new BitmapDrawable(MainApplication.getAppContext().getResources(), icon);

                    items.add(new ListItemWithIcon(this, getActivity(), mCustomIconsPaths.get(i), title, mCustomIconsDescriptions.get(i), picture));
                }
                else
                {
                    items.add(new ListItemWithIcon(this, getActivity(), mCustomIconsPaths.get(i), title, mCustomIconsDescriptions.get(i), null));
                }
            }
            else
            {
                items.add(new ListItemWithIcon(this, getActivity(), mCustomIconsPaths.get(i), title, mCustomIconsDescriptions.get(i), null));
            }
        }

        ArrayList iconItems = new ArrayList<>(items);
        // Each fill call replaces the whole adapter, so every row is rebuilt from the current
        // fields.
        mAdapter = new ListItemArrayAdapter(getActivity(), iconItems);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_linked_images, container, false);
        mListView = (ListView)mView.findViewById(android.R.id.list);
        // Row clicks go to mOnClickListener, which is not defined here.
        mListView.setOnItemClickListener(mOnClickListener);
        mListView.setEmptyView(mView.findViewById(android.R.id.empty));

        initViews();

        // Nastaveni spodniho okraje seznamu
        RelativeLayout.LayoutParams listViewParams = (RelativeLayout.LayoutParams)mListView.getLayoutParams();
        listViewParams.bottomMargin = getBottomHeight();
        mListView.setLayoutParams(listViewParams);

        // Navraceni ulozeneho stavu, jinak nacteni argumentu
        if (savedInstanceState != null)
        {
            mTracksFilePath = savedInstanceState.getString(ARG_CUSTOM_ICONS_TRACKS_FILE_PATH);
            mCustomIconsPaths = savedInstanceState.getStringArrayList(ARG_CUSTOM_ICONS_PATHS);
            mCustomIconsDescriptions = savedInstanceState.getStringArrayList(ARG_CUSTOM_ICONS_DESCRIPTIONS);
        }
        else if (getArguments() != null)
        {
            Bundle args = getArguments();

            // Each key is read only when present. A missing key leaves its field null, and if a
            // list is missing, fill adds no rows.
            if (args.containsKey(ARG_CUSTOM_ICONS_TRACKS_FILE_PATH))
            {
                mTracksFilePath = args.getString(ARG_CUSTOM_ICONS_TRACKS_FILE_PATH);
            }

            if (args.containsKey(ARG_CUSTOM_ICONS_PATHS))
            {
                mCustomIconsPaths = args.getStringArrayList(ARG_CUSTOM_ICONS_PATHS);
            }

            if (args.containsKey(ARG_CUSTOM_ICONS_DESCRIPTIONS))
            {
                mCustomIconsDescriptions = args.getStringArrayList(ARG_CUSTOM_ICONS_DESCRIPTIONS);
            }
        }

        // fill must run after mListView is assigned and the fields are loaded above, because it
        // reads both.
        fill();

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // All arguments are copied first, and then the three keys are overwritten with the current
        // fields. The saved values therefore follow the fields, and null fields are stored as
        // null.
        super.onSaveInstanceState(outState);

        if (getArguments() != null)
        {
            outState.putAll(getArguments());
        }

        outState.putString(ARG_CUSTOM_ICONS_TRACKS_FILE_PATH, mTracksFilePath);
        outState.putStringArrayList(ARG_CUSTOM_ICONS_PATHS, mCustomIconsPaths);
        outState.putStringArrayList(ARG_CUSTOM_ICONS_DESCRIPTIONS, mCustomIconsDescriptions);
    }
}
