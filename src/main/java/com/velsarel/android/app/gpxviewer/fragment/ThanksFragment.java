/*
 * Shows the thanks list from two string resources read side by side: names and descriptions. Both
 * arrays go to a TwoRowsImageAdapter together with an availability flag per row, and the adapter
 * draws each row in the thanks row layout.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.TwoRowsImageAdapter;

/**
 * Lists the people and groups the app thanks, each with a line on what they gave.
 */
public class ThanksFragment extends Fragment {

    private ListView mListView = null;

    private View mView = null;

    private TwoRowsImageAdapter mAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_thanks, container, false);

        mListView = mView.findViewById(android.R.id.list);

        String[] thanksNames = getResources().getStringArray(R.array.thanks_names);
        // Descriptions are matched to names by index; nothing here checks that the two arrays have
        // the same length.
        String[] thanksDescs = getResources().getStringArray(R.array.thanks_descs);

        // Every row is shown as enabled
        boolean[] available = new boolean[thanksNames.length];
        // A new boolean array starts all false in Java, so each entry has to be set.
        for (int i = 0; i < available.length; i++) {
            available[i] = true;
        }

        mAdapter = new TwoRowsImageAdapter(getActivity(), thanksNames, thanksDescs, available, -1, false, R.layout.row_two_rows_image_thanks, null);
        mListView.setAdapter(mAdapter);

        return mView;
    }
}
