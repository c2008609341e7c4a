/*
 * Holds one WMS map source: the request settings (URL, CRS, layers, styles, format, tile size,
 * transparency), the parsed service and capability details, and a tree of Layer nodes the user can
 * check. generateLayersString and generateStylesString walk that tree and store comma-separated
 * LAYERS and STYLES values in mLayers and mStyles, and isCorrectlySet then tells whether a request
 * can be built. The chainable setters return the instance itself. compareTo orders providers by
 * their service title, ignoring case.
 */
package com.velsarel.android.app.gpxviewer.model;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import java.util.ArrayList;

/**
 * WMS map provider.
 */
public class WMSProvider implements Comparable<WMSProvider> {

    public int mId = -1;
    public String mUrl = "";
    public String mCrs = "";
    public String mLayers = "";
    public String mStyles = "";
    /**
     * Kept as the text "true" or "false", which transparent(boolean) writes, so it can go into a
     * request as it is.
     */
    public String mTransparent = "true";
    public String mFormat = "";
    /**
     * Tile edge in pixels, kept as text; the same value is used for both the width and the height.
     */
    public String mSize = "";
    public Service mService = new Service();
    /**
     * Its mUrl is the base that the WMS tile providers append GetMap parameters to.
     */
    public Capability mCapability = new Capability();
    public ArrayList<Layer> mLayersList = new ArrayList<>();



    //**********************************************************************************************
    // Inner Classes
    //**********************************************************************************************

    public static class Service {
        public String mUrl = "";
        public String mName = "";
        public String mTitle = "";
        public String mDescription = "";

        public String mContactPerson = "";
        public String mContactOrganization = "";
        public String mContactAddress = "";
        public String mContactZip = "";
        public String mContactCity = "";
        public String mContactState = "";
        public String mContactCountry = "";
        public String mContactPhone = "";
        public String mContactEmail = "";

        public String mAccessConstraints = "";
        public String mFees = "";

        public String mMaxWidth = "";
        public String mMaxHeight = "";

        /**
         * The authenticating tile provider passes these to its superclass.
         */
        public String mUsername = "";
        public String mPassword = "";
    }

    public static class Capability {
        public String mUrl = "";
        public ArrayList<String> mFormats = new ArrayList<>();
    }

    public static class Layer {
        public String mName = "";
        public String mTitle = "";
        public String mDescription = "";
        public boolean mTransparent = true;
        public boolean mChecked = false;

        public ArrayList<String> mProjections = new ArrayList<>();
        public ArrayList<Layer> mLayersList = new ArrayList<>();

        /**
         * Returns this layer's name when every sub-layer is checked and the layer either has
         * sub-layers or is itself checked; otherwise it returns the non-empty results of the
         * sub-layers, joined by commas. Example: a group named roads whose children a and b are
         * both checked gives "roads"; if only a is checked it gives "a". A leaf gives its name if
         * it is checked, otherwise "".
         */
        public String getLayersString() {
            String finalString = "";
            boolean allSubLayersChecked = true;

            for (int i = 0; i < mLayersList.size(); i++) {
                if (!mLayersList.get(i).mChecked)
                    allSubLayersChecked = false;

                String subLayerString = mLayersList.get(i).getLayersString();

                if (!subLayerString.equals("")) {
                    if (!finalString.equals("")) {
                        finalString = finalString + "," + subLayerString;
                    }
                    else {
                        finalString = subLayerString;
                    }
                }
            }

            // For a leaf the loop does not run, so allSubLayersChecked stays true and only
            // mChecked decides.
            if (allSubLayersChecked && (mLayersList.size() > 0 || mChecked) && mName != null && !mName.equals("")) {
                return mName;
            }
            return finalString;
        }

        /**
         * Follows the same rules as getLayersString but yields "default" wherever that method
         * yields a name. Both methods skip empty results in the same way, so the styles list has
         * exactly one entry for each entry in the layers list, and the two stay aligned by
         * position.
         */
        public String getStylesString() {
            String finalString = "";

            boolean allSubLayersChecked = true;

            for (int i = 0; i < mLayersList.size(); i++) {
                if (!mLayersList.get(i).mChecked)
                    allSubLayersChecked = false;

                String subLayerString = mLayersList.get(i).getStylesString();

                if (!subLayerString.equals("")) {
                    if (!finalString.equals("")) {
                        finalString = finalString + "," + subLayerString;
                    }
                    else {
                        finalString = subLayerString;
                    }
                }
            }

            if (allSubLayersChecked && (mLayersList.size() > 0 || mChecked) && mName != null && !mName.equals("")) {
                return "default";
            }
            return finalString;
        }

        /**
         * Flattens all descendants depth-first, each parent before its children, keeping only
         * named layers; the layer it is called on is not included. Unnamed layers are left out,
         * but their named descendants are still collected.
         */
        public ArrayList<Layer> getRequestableLayersList() {
            ArrayList<Layer> finalList = new ArrayList<>();

            for (int i = 0; i < mLayersList.size(); i++) {
                // Add this layer if it has a name that can be requested.
                if (!mLayersList.get(i).mName.equals("")) {
                    finalList.add(mLayersList.get(i));
                }
                // Add the sub layers.
                finalList.addAll(mLayersList.get(i).getRequestableLayersList());
            }
            return finalList;
        }
    }


    //**********************************************************************************************
    // Parent Methods
    //**********************************************************************************************

    /**
     * Compares this object to the specified object to determine their relative
     * order.
     *
     * @param another the object to compare to this instance.
     * @return a negative integer if this instance is less than {@code another};
     * a positive integer if this instance is greater than
     * {@code another}; 0 if this instance has the same order as
     * {@code another}.
     * <p>
     * Compare alphabetically service title.
     */
    @Override
    public int compareTo(WMSProvider another) {
        // Titles default to "", so providers without a title sort first.
        return mService.mTitle.toLowerCase(AppSettings.LOCALE).compareTo(another.mService.mTitle.toLowerCase(AppSettings.LOCALE));
    }


    //**********************************************************************************************
    // Public Methods
    //**********************************************************************************************

    public void clear() {
        // Resets every field to its initializer value; Service, Capability and the layer list are
        // replaced with new objects, so any reference to the old ones still holds the old
        // contents.
        mId = -1;
        mUrl = "";
        mCrs = "";
        mLayers = "";
        mStyles = "";
        mTransparent = "true";
        mFormat = "";
        mSize = "";
        mService = new Service();
        mCapability = new Capability();
        mLayersList = new ArrayList<>();
    }

    /**
     * Each setter returns this, so calls can be chained, such as
     * url(u).crs(c).format(f).size(256).
     */
    public WMSProvider crs(String crs) {
        this.mCrs = crs;
        return this;
    }

    public WMSProvider format(String format) {
        this.mFormat = format;
        return this;
    }

    /**
     * Rebuilds mLayers from the checked state of the top-level layers; an empty tree or one with
     * nothing checked leaves it "".
     */
    public void generateLayersString() {
        mLayers = "";

        for (int i = 0; i < mLayersList.size(); i++) {
            String layerString = mLayersList.get(i).getLayersString();

            if (!layerString.equals("")) {
                if (!mLayers.equals("")) {
                    mLayers = mLayers + "," + layerString;
                }
                else {
                    mLayers = layerString;
                }
            }
        }
    }

    /**
     * Must run over the same tree as generateLayersString so that each style lines up with its
     * layer.
     */
    public void generateStylesString() {
        mStyles = "";

        for (int i = 0; i < mLayersList.size(); i++) {
            String layerString = mLayersList.get(i).getStylesString();
            if (!layerString.equals("")) {
                if (!mStyles.equals("")) {
                    mStyles = mStyles + "," + layerString;
                }
                else {
                    mStyles = layerString;
                }
            }
        }
    }

    public ArrayList<Layer> getRequestableLayersList() {
        ArrayList<Layer> finalList = new ArrayList<>();

        for (int i = 0; i < mLayersList.size(); i++) {
            // Add this layer if it has a name that can be requested.
            if (!mLayersList.get(i).mName.equals("")) {
                finalList.add(mLayersList.get(i));
            }
            // Add the sub layers.
            finalList.addAll(mLayersList.get(i).getRequestableLayersList());
        }
        return finalList;
    }

    public boolean hasRequestableTransparentLayer() {
        boolean transparent = false;
        ArrayList<Layer> layersList = getRequestableLayersList();

        // Stops at the first transparent one; with no named layers the result is false.
        for (int i = 0; i < layersList.size(); i++) {
            if (layersList.get(i).mTransparent) {
                transparent = true;
                break;
            }
        }

        return transparent;
    }

    public boolean isCorrectlySet() {
        // mStyles is not checked, because an empty styles value is still allowed in a request.
        return !mLayers.equals("") && !mFormat.equals("") && !mSize.equals("");
    }

    public WMSProvider layers(String layers) {
        this.mLayers = layers;
        return this;
    }

    public WMSProvider size(int size) {
        // For example, 256 is stored as "256".
        this.mSize = Integer.toString(size);
        return this;
    }

    public WMSProvider styles(String styles) {
        this.mStyles = styles;
        return this;
    }

    public WMSProvider transparent(boolean transparent) {
        this.mTransparent = Boolean.toString(transparent);
        return this;
    }

    public WMSProvider url(String url) {
        this.mUrl = url;
        return this;
    }
}
