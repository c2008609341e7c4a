/*
 * Base for dialog fragments that let the user pick one image from a list. The host activity, if it
 * implements OnCompleteListener, is held from onAttach to onDetach. It receives each result
 * together with the bundle the fragment was created from. Tapping a row reports a one-element list
 * with that row's internal name and dismisses the dialog. Cancel reports a list holding a single
 * null when shown as a dialog, and finishes the activity otherwise. initViews wires and sizes the
 * buttons and needs mView to be inflated first.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.model.ListItemWithIcon;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;

/**
 * A base for a file browser for images fragment.
 */
public abstract class ImageBrowserBaseFragment extends BitmapCacheDialogFragment
{
    protected ListItemArrayAdapter mAdapter = null;
    protected View mView = null;

    /**
     * Returned with every result as the origin bundle.
     */
    protected Bundle mBundle = null;

    protected OnCompleteListener mOnCompleteListener = null;

    protected AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            ArrayList<String> internalNamesSelected = new ArrayList<>();
            // Always exactly one name, since one tap picks one image.
            internalNamesSelected.add(((ListItemWithIcon) mAdapter.getItem(position)).getInternalName());
            mOnCompleteListener.onImageBrowserBaseComplete(internalNamesSelected, mBundle);
            dismiss();
        }
    };

    public int getBottomHeight()
    {
        // 35 dp converted to pixels for the current display density.
        return Util.dpToPx(getResources().getDisplayMetrics(), 35);
    }

    public int getBottomFontHeight()
    {
        return Util.dpToPx(getResources().getDisplayMetrics(), 11);
    }

    public void initViews()
    {
        // Unify the height and text size of dialog buttons
        int buttonHeight = getBottomHeight();
        int fontHeight = getBottomFontHeight();

        Button buttonRight = mView.findViewById(R.id.buttonCancel);
        buttonRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (isDialog())
                {
                    ArrayList<String> internalNamesSelected = new ArrayList<>();
                    // A list holding one null tells the listener that nothing was picked.
                    internalNamesSelected.add(null);
                    mOnCompleteListener.onImageBrowserBaseComplete(internalNamesSelected, mBundle);
                    dismiss();
                }
                else
                    getActivity().finish();
            }
        });

        Button buttonLeft = mView.findViewById(R.id.buttonOpen);
        // Only Cancel is shown; picking happens by tapping a row.
        buttonLeft.setVisibility(View.GONE);

        if (getDialog() != null)
            getDialog().setTitle(getActivity().getString(R.string.dialog_select_file));

        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) buttonRight.getLayoutParams();
        p.height = buttonHeight;
        buttonRight.setLayoutParams(p);

        // The size is already in pixels, so COMPLEX_UNIT_PX keeps Android from scaling it again as
        // sp.
        buttonRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontHeight);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof Activity)
        {
            Activity activity = (Activity) context;
            try
            {
                // A host that does not implement the interface leaves the listener null.
                mOnCompleteListener = (OnCompleteListener) activity;
            }
            catch (ClassCastException e)
            {
                mOnCompleteListener = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // On first creation this uses the arguments; after recreation it uses the saved-state
        // bundle.
        if (savedInstanceState == null)
            mBundle = args;
        else
            mBundle = savedInstanceState;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Dropped so the fragment keeps no reference to the activity after detaching.
        mOnCompleteListener = null;
    }

    // Container Activity must implement this interface
    public interface OnCompleteListener
    {
        public void onImageBrowserBaseComplete(ArrayList<String> internalNames, Bundle originBundle);
    }
}
