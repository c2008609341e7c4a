/*
 * Lists third-party components from two parallel string-array resources, with each name as the
 * first row and its link as the second, and opens the tapped row's link in a browser.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.TwoRowsImageAdapter;
import com.velsarel.android.app.gpxviewer.util.Util;

public class ThirdPartiesFragment extends Fragment {

    private ListView mListView = null;

    private View mView = null;

    private TwoRowsImageAdapter mAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_3rd_parties, container, false);

        mListView = mView.findViewById(android.R.id.list);

        // Entry i of the links array belongs to entry i of the names array, so both arrays need
        // the same length.
        String[] partiesNamesList = getResources().getStringArray(R.array.parties_3rd_names);
        String[] partiesLinksList = getResources().getStringArray(R.array.parties_3rd_links);

        // Prepare array boolean[] to show that each item is enabled
        boolean[] available = new boolean[partiesNamesList.length];
        for (int i = 0; i < available.length; i++) {
            available[i] = true;
        }

        // The available array is sized from the names array, with every entry true, so every row
        // is shown as enabled.
        mAdapter = new TwoRowsImageAdapter(getActivity(), partiesNamesList, partiesLinksList, available, -1, false, R.layout.row_two_rows_image_thanks, null);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(onClickListener);

        return mView;
    }

    /**
     * The row's description is its link, and that link is the URL opened.
     */
    private AdapterView.OnItemClickListener onClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int idx, long id) {
            // Open chosen web page

            Util.openInternetBrowser(getActivity(), mAdapter.getItemDescription(idx), 0);
        }
    };
}
