/*
 * Shows a dialog where the user names a new waypoint, writes a description, picks a symbol icon
 * from the configured symbol map, adds links and, on devices with a camera, takes photos saved as
 * cached files. The location, type, file index, WaypointData and photo file list come from the
 * fragment arguments on first creation or from the saved instance state after recreation, and
 * onSaveInstanceState writes them back. Camera results come back through onActivityResult, which
 * geotags the newest photo, shows a thumbnail and records its path as a link. Pressing OK passes
 * the collected data to the host activity's listener and keeps the photo files, while the negative
 * button deletes them and cancelling or dismissing deletes them unless OK was pressed.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.DiskCacheBase;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AddWaypointDialogFragment extends DialogFragment
{
    public static final String TAG_ADD_WAYPOINT = "TAG_ADD_WAYPOINT";
    /**
     * Keys used both in the fragment arguments and in the saved instance state.
     * onSaveInstanceState copies the arguments first, so a field saved later under the same key
     * replaces the argument value.
     */
    public static final String ARG_LOCATION = "ARG_LOCATION";
    public static final String ARG_TYPE = "ARG_TYPE";
    public static final String ARG_FILE_IDX = "ARG_FILE_IDX";
    public static final String ARG_ORDER = "ARG_ORDER";
    public static final String ARG_NAME = "ARG_NAME";
    public static final String ARG_DESC = "ARG_DESC";
    public static final String ARG_SYMBOL = "ARG_SYMBOL";
    public static final String ARG_LINKS = "ARG_LINKS";
    public static final String ARG_WAYPOINT_PHOTO_FILES = "ARG_WAYPOINT_PHOTO_FILES";

    // Height of the photo thumbnails in dp.
    private static final int WAYPOINT_PHOTO_SMALL_HEIGHT = 50;

    /**
     * Set in onAttach to the host activity when it implements the interface, otherwise null. With
     * a null listener, OK still keeps the photo files but reports nothing.
     */
    private AddWaypointDialogListener mAddWaypointDialogListener = null;
    private Location mLocation = null;
    private Type mType = null;
    /**
     * -1 means no index was given; onSaveInstanceState skips it in that case, so a restore falls
     * back to this default.
     */
    private int mFileIdx = -1;
    /**
     * Filled from the widgets only when OK is pressed, except mLinks, which also gets the path of
     * each photo as it is taken and successfully decoded.
     */
    private WaypointData mWaypointData = new WaypointData();
    /**
     * Cached photo files in the order they were taken. The last entry is the one a pending camera
     * result belongs to.
     */
    private ArrayList<File> mWaypointPhotoFiles = new ArrayList<>();
    /**
     * Cleared only by the OK button, so cancel and dismiss delete the photo files in every other
     * case.
     */
    private boolean mDeleteWaypointPhotoFiles = true;
    /**
     * Stays null when the device has no camera, and then onActivityResult neither geotags nor
     * shows a thumbnail.
     */
    private LinearLayout mLinearLayoutWaypointPhotos = null;

    public interface AddWaypointDialogListener
    {
        /**
         * Receives the location, type and file index given to this dialog, together with the data
         * the user entered.
         */
        void onAddWaypointDialogPositiveClickListener(Location waypointLocation, Type type, int idx, WaypointData waypointData);
    }

    /**
     * Saved and passed as its ordinal and restored with values()[ordinal], so the order of the
     * constants must match on both sides.
     */
    public enum Type
    {
        FILE, TRACKBOOK, RECORDED, CREATED
    }

    public static class WaypointData
    {
        /**
         * -1 until set from the arguments; it is formatted into the default waypoint name.
         */
        public int mOrder = -1;
        public String mName = "";
        public String mDesc = "";
        public String mSymbol = "";
        public ArrayList<String> mLinks = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Saved state takes precedence over the arguments. The arguments only supply location,
        // type, file index and order, so name, description, symbol, links and photos start from
        // their defaults.
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey(ARG_LOCATION))
                mLocation = savedInstanceState.getParcelable(ARG_LOCATION);
            if (savedInstanceState.containsKey(ARG_TYPE))
                mType = Type.values()[savedInstanceState.getInt(ARG_TYPE)];
            if (savedInstanceState.containsKey(ARG_FILE_IDX))
                mFileIdx = savedInstanceState.getInt(ARG_FILE_IDX);
            if (savedInstanceState.containsKey(ARG_ORDER))
                mWaypointData.mOrder = savedInstanceState.getInt(ARG_ORDER);
            if (savedInstanceState.containsKey(ARG_NAME))
                mWaypointData.mName = savedInstanceState.getString(ARG_NAME);
            if (savedInstanceState.containsKey(ARG_DESC))
                mWaypointData.mDesc = savedInstanceState.getString(ARG_DESC);
            if (savedInstanceState.containsKey(ARG_SYMBOL))
                mWaypointData.mSymbol = savedInstanceState.getString(ARG_SYMBOL);
            if (savedInstanceState.containsKey(ARG_LINKS))
                mWaypointData.mLinks = savedInstanceState.getStringArrayList(ARG_LINKS);
            if (savedInstanceState.containsKey(ARG_WAYPOINT_PHOTO_FILES))
                mWaypointPhotoFiles = (ArrayList) savedInstanceState.getSerializable(ARG_WAYPOINT_PHOTO_FILES);
        }
        else
        if (getArguments() != null)
        {
            Bundle args = getArguments();

            if (args.containsKey(ARG_LOCATION))
                mLocation = args.getParcelable(ARG_LOCATION);
            if (args.containsKey(ARG_TYPE))
                mType = Type.values()[args.getInt(ARG_TYPE)];
            if (args.containsKey(ARG_FILE_IDX))
                mFileIdx = args.getInt(ARG_FILE_IDX);
            if (args.containsKey(ARG_ORDER))
                mWaypointData.mOrder = args.getInt(ARG_ORDER);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Skipped after OK so the taken photos outlive the dialog for the listener to use.
        if (mDeleteWaypointPhotoFiles)
            deleteWaypointPhotos();

        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Same check as in onDismiss; both hooks delete the cached photos unless OK was pressed.
        if (mDeleteWaypointPhotoFiles)
            deleteWaypointPhotos();

        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_add_waypoint);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_add_waypoint, null);

        final EditText editTextWaypointName = (EditText) view.findViewById(R.id.editTextWaypointName);
        final EditText editTextWaypointDesc = (EditText) view.findViewById(R.id.editTextWaypointDesc);

        final RelativeLayout relativeLayoutWaypointLinks = (RelativeLayout) view.findViewById(R.id.relativeLayoutWaypointLinks);
        final LinearLayout linearLayoutFileWaypointLinks = (LinearLayout) view.findViewById(R.id.linearLayoutWaypointLinksLinks);
        final TextView textViewWaypointLinks = (TextView) view.findViewById(R.id.textViewWaypointLinks);
        Button buttonAddWaypointLink = (Button) view.findViewById(R.id.buttonAddWaypointLink);

        final RelativeLayout relativeLayoutWaypointIcon = (RelativeLayout) view.findViewById(R.id.relativeLayoutWaypointIcon);
        final ImageView imageViewWaypointIcon = (ImageView) view.findViewById(R.id.imageViewWaypointIcon);
        final TextView textViewWaypointIconSymbolName = (TextView) view.findViewById(R.id.textViewWaypointIconSymbolName);

        ImageView imageViewWaypointTakePhoto = (ImageView) view.findViewById(R.id.imageViewWaypointTakePhoto);

        final HorizontalScrollView horizontalScrollViewWaypointPhotos = (HorizontalScrollView) view.findViewById(R.id.horizontalScrollViewWaypointPhotos);

        final PopupMenu popupMenu = new PopupMenu(getActivity(), imageViewWaypointIcon);
        final Menu menu = popupMenu.getMenu();

        // The default name is the string resource filled with mOrder, e.g. order 3 puts 3 into the
        // resource's format pattern.
        editTextWaypointName.setText(String.format(getString(R.string.default_waypoint_name), mWaypointData.mOrder));
        // Places the cursor after the prefilled name so typing appends to it.
        editTextWaypointName.setSelection(editTextWaypointName.getText().length());

        // The link counter starts at zero and is refreshed each time a link field is added or
        // removed.
        textViewWaypointLinks.setText(String.format(getString(R.string.dialog_links), 0));

        final Resources res = getActivity().getResources();
        // pos is both the item id and the display order. A "default" entry is always added first
        // with id 0, which is how the click listener recognises it.
        int pos = 0;
        if (AppSettings.getInstance().mWaypointSymbolIcons.containsKey("default"))
        {
            String bitmapName = AppSettings.getInstance().mWaypointSymbolIcons.get("default");
            // A "default" key that maps to the bitmap named "default" gets the localized label
            // instead of the raw name.
            String itemName = bitmapName.equals("default") ? getActivity().getString(R.string.other_default) : bitmapName;
            MenuItem menuItem = menu.add(0, pos, pos, itemName);
            Pair<Bitmap, String> pair = Waypoint.getBitmapAndFilePath(getActivity(), res, bitmapName);
            menuItem.setIcon(new BitmapDrawable(res, pair.first));
            pos++;
        }
        // The remaining symbols follow in the key set's iteration order, titled by their symbol
        // key.
        for (String symbolName: AppSettings.getInstance().mWaypointSymbolIcons.keySet())
        {
            if (symbolName.equals("default"))
                    continue;
            String bitmapName = AppSettings.getInstance().mWaypointSymbolIcons.get(symbolName);
            MenuItem menuItem = menu.add(0, pos, pos, symbolName);
            Pair<Bitmap, String> pair = Waypoint.getBitmapAndFilePath(getActivity(), res, bitmapName);
            menuItem.setIcon(new BitmapDrawable(res, pair.first));
            pos++;
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                // The chosen symbol is stored by its menu title, except the first item of a present
                // "default" entry, which is stored by its key.
                mWaypointData.mSymbol = (menuItem.getItemId() == 0 && AppSettings.getInstance().mWaypointSymbolIcons.containsKey("default")) ? "default" : menuItem.getTitle().toString();
                imageViewWaypointIcon.setImageDrawable(menuItem.getIcon());
                textViewWaypointIconSymbolName.setText(menuItem.getTitle());
                return true;
            }
        });

        relativeLayoutWaypointIcon.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
        relativeLayoutWaypointIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Shows the symbol popup through a helper that needs the MenuBuilder type so the
                // item icons are drawn.
                Util.showPopupMenuWithIcons(getActivity(), (MenuBuilder) popupMenu.getMenu(), imageViewWaypointIcon);
            }
        });

        // Without a camera the photo strip is hidden and mLinearLayoutWaypointPhotos stays null.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
        {
            mLinearLayoutWaypointPhotos = (LinearLayout) view.findViewById(R.id.linearLayoutWaypointPhotos);

            imageViewWaypointTakePhoto.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
            imageViewWaypointTakePhoto.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // Does nothing when no installed app can handle image capture.
                    if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null)
                    {
                        // Create file where the photo should go.
                        File photoFile = DiskCacheBase.createCachedWaypointPhotoFile(getActivity());

                        if (photoFile != null)
                        {
                            // Recorded before the camera starts, so onActivityResult finds it as
                            // the last entry and closing the dialog deletes it even if no photo
                            // was saved.
                            mWaypointPhotoFiles.add(photoFile);

                            // A content URI for the cached file, so the camera app can write into
                            // this app's storage.
                            Uri photoURI = FileProvider.getUriForFile(
                                    getActivity(),
                                    "com.velsarel.android.app.gpxviewer.pro",
                                    photoFile);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            // Grant permissions.
                            try
                            {
                                // Grants read and write access on the URI to every activity that
                                // resolves the intent. A SecurityException is ignored, which
                                // leaves only the flags set on the intent.
                                List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                                for (ResolveInfo resolveInfo : resInfoList)
                                {
                                    String packageName = resolveInfo.activityInfo.packageName;
                                    getActivity().grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    getActivity().grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                }
                            }
                            catch (SecurityException ignore) { }

                            // Started from the activity, not the fragment, so the activity must
                            // forward request REQUEST_CODE_TAKE_WAYPOINT_PHOTO back to this fragment for onActivityResult to
                            // run.
                            getActivity().startActivityForResult(takePictureIntent, AppState.REQUEST_CODE_TAKE_WAYPOINT_PHOTO);
                        }
                    }
                }
            });
        }
        else
        {
            // Hides the photo area, so the take-photo button is never shown on devices without a
            // camera.
            horizontalScrollViewWaypointPhotos.setVisibility(View.GONE);
        }

        // Link input fields in display order, shared by the add and remove handlers and by the OK
        // handler.
        final ArrayList<EditText> editTextFileLinks = new ArrayList<>();
        buttonAddWaypointLink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                final View relativeLayoutLink = inflater.inflate(R.layout.layout_embed_link, null);
                final EditText editTextLink = (EditText) relativeLayoutLink.findViewById(R.id.editTextLink);

                Button buttonRemoveLink = (Button) relativeLayoutLink.findViewById(R.id.buttonRemoveLink);
                buttonRemoveLink.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Removes both the field and its row so the counter and the values read on
                        // OK stay in step with what is shown.
                        editTextFileLinks.remove(editTextLink);
                        linearLayoutFileWaypointLinks.removeView(relativeLayoutLink);

                        textViewWaypointLinks.setText(String.format(getString(R.string.dialog_links), editTextFileLinks.size()));
                    }
                });

                editTextFileLinks.add(editTextLink);
                linearLayoutFileWaypointLinks.addView(relativeLayoutLink);

                textViewWaypointLinks.setText(String.format(getString(R.string.dialog_links), editTextFileLinks.size()));
            }
        });

        // Hides the whole links section when the setting is off, and then no link fields can be
        // added.
        if (!AppSettings.getInstance().mTrackRecordingShowOptionsToAddLinks)
            relativeLayoutWaypointLinks.setVisibility(View.GONE);

        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // Set before the listener check, so the photo files are kept on OK even without a
                // listener.
                mDeleteWaypointPhotoFiles = false;
                if (mAddWaypointDialogListener != null)
                {
                    mWaypointData.mName = editTextWaypointName.getText().toString();
                    mWaypointData.mDesc = editTextWaypointDesc.getText().toString();
                    // Typed links are appended after any photo paths already in mLinks, and empty
                    // fields are skipped.
                    for (int i = 0; i < editTextFileLinks.size(); i++)
                    {
                        String link = editTextFileLinks.get(i).getText().toString();
                        if (!link.equals(""))
                            mWaypointData.mLinks.add(link);
                    }

                    mAddWaypointDialogListener.onAddWaypointDialogPositiveClickListener(mLocation, mType, mFileIdx, mWaypointData);
                }
            }
        });

        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // Deletes the photos directly, whatever the flag says.
                deleteWaypointPhotos();
            }
        });

        return builder.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not checked. Whether a photo was taken is judged only by the last
        // file existing and being non-empty.
        if (requestCode == AppState.REQUEST_CODE_TAKE_WAYPOINT_PHOTO)
        {
            if (mWaypointPhotoFiles.size() > 0)
            {
                final File lastWaypointPhotoFile = mWaypointPhotoFiles.get(mWaypointPhotoFiles.size() - 1);
                if (lastWaypointPhotoFile.exists())
                {
                    // A zero-length file means the camera wrote nothing; the else branch then
                    // drops it from the list and deletes it.
                    if (lastWaypointPhotoFile.length() > 0)
                    {
                        if (mLinearLayoutWaypointPhotos != null)
                        {
                            // Put GPS location to the taken image.
                            try
                            {
                                ExifInterface exif = new ExifInterface(lastWaypointPhotoFile.getAbsolutePath());
                                // Latitude and longitude are converted to EXIF form, and the
                                // reference tags come from the sign, e.g. -33.9 gives "S".
                                String latitude = Util.convertLatOrLngToExif(mLocation.getLatitude());
                                String longitude = Util.convertLatOrLngToExif(mLocation.getLongitude());
                                if (latitude != null && longitude != null)
                                {
                                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitude);
                                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, mLocation.getLatitude() < 0 ? "S" : "N");
                                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitude);
                                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, mLocation.getLongitude() < 0 ? "W" : "E");
                                    // Writes the GPS tags back into the file. On IOException the
                                    // photo is still used, just without these tags.
                                    exif.saveAttributes();
                                }
                            }
                            catch (IOException ignore)
                            {

                            }

                            // Thumbnail decode bound of 50 dp, converted to pixels, in both width
                            // and height.
                            int waypointPhotoSmallHeight = Util.dpToPx(Util.getDisplayMetrics(getActivity()), WAYPOINT_PHOTO_SMALL_HEIGHT);
                            Bitmap bitmap = FileSystem.decodeImageFile(lastWaypointPhotoFile.getAbsolutePath(), waypointPhotoSmallHeight, waypointPhotoSmallHeight);
                            if (bitmap != null)
                            {
                                // The path is recorded as a link only when the image decodes, so
                                // an unreadable photo stays in the file list without a link or
                                // thumbnail.
                                mWaypointData.mLinks.add(lastWaypointPhotoFile.getAbsolutePath());

                                DisplayMetrics dm = Util.getDisplayMetrics(getActivity());
                                // The thumbnail keeps the aspect ratio at 50 dp high, e.g. a 4000
                                // by 3000 bitmap gives a ratio of 1.333 and a width of (int)(1.333
                                // * 50) = 66 dp.
                                float ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Util.dpToPx(dm, (int) (ratio * WAYPOINT_PHOTO_SMALL_HEIGHT)), Util.dpToPx(dm, WAYPOINT_PHOTO_SMALL_HEIGHT));
                                layoutParams.leftMargin = Util.dpToPx(dm, 10);
                                layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

                                final ImageView imageViewPhoto = new ImageView(getActivity());
                                imageViewPhoto.setLayoutParams(layoutParams);
                                imageViewPhoto.setImageBitmap(bitmap);
                                imageViewPhoto.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        // The preview is decoded to half the shorter display side,
                                        // e.g. 540 px on a 1080 by 2340 display.
                                        Point displaySize = Util.getDisplaySize(getActivity());
                                        int maxPhotoSize = (displaySize.x < displaySize.y ? displaySize.x : displaySize.y) / 2;
                                        final Bitmap bitmap = FileSystem.decodeImageFile(lastWaypointPhotoFile.getAbsolutePath(), maxPhotoSize, maxPhotoSize);

                                        DisplayMetrics dm = Util.getDisplayMetrics(getActivity());
                                        int shortMarginPx = Util.dpToPx(dm, 10);
                                        int longMarginPx = Util.dpToPx(dm, 30);
                                        ImageView imageViewPhotoLarge = new ImageView(getActivity());
                                        imageViewPhotoLarge.setPadding(longMarginPx, longMarginPx, longMarginPx, shortMarginPx);
                                        imageViewPhotoLarge.setImageBitmap(bitmap);

                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setView(imageViewPhotoLarge);
                                        builder.setPositiveButton(R.string.dialog_button_ok, null);
                                        builder.setNeutralButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                // Deleting a preview removes the file, its
                                                // thumbnail and its path already added to
                                                // mLinks.
                                                mWaypointPhotoFiles.remove(lastWaypointPhotoFile);
                                                mWaypointData.mLinks.remove(lastWaypointPhotoFile.getAbsolutePath());
                                                lastWaypointPhotoFile.delete();
                                                mLinearLayoutWaypointPhotos.removeView(imageViewPhoto);
                                            }
                                        });
                                        builder.show();
                                    }
                                });
                                // Thumbnails are appended in the order the photos are taken.
                                mLinearLayoutWaypointPhotos.addView(imageViewPhoto);
                            }
                        }
                    }
                    else
                    {
                        // An empty file is dropped from the list and deleted so it is not treated
                        // as a photo later.
                        mWaypointPhotoFiles.remove(lastWaypointPhotoFile);
                        lastWaypointPhotoFile.delete();
                    }
                }
            }
        }
        // Passed on for every request code, including the photo request handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Only an Activity host is checked; if it does not implement the listener interface, the
        // cast fails and the listener stays null.
        if (context instanceof Activity)
        {
            Activity activity = (Activity) context;
            try
            {
                mAddWaypointDialogListener = (AddWaypointDialogListener) activity;
            }
            catch (ClassCastException e)
            {
                mAddWaypointDialogListener = null;
            }
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Cleared so no callback reaches an activity the fragment is no longer attached to.
        mAddWaypointDialogListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Copies the arguments first so keys without a current field value still survive; the puts
        // below overwrite the same keys with current values.
        if (getArguments() != null)
            state.putAll(getArguments());

        if (mLocation != null)
            state.putParcelable(ARG_LOCATION, mLocation);
        if (mType != null)
            state.putInt(ARG_TYPE, mType.ordinal());
        // The -1 default is not saved, so a restore keeps -1.
        if (mFileIdx != -1)
            state.putInt(ARG_FILE_IDX, mFileIdx);
        if (mWaypointData != null)
        {
            state.putInt(ARG_ORDER, mWaypointData.mOrder);
            state.putString(ARG_NAME, mWaypointData.mName);
            state.putString(ARG_DESC, mWaypointData.mDesc);
            state.putString(ARG_SYMBOL, mWaypointData.mSymbol);
            state.putStringArrayList(ARG_LINKS, mWaypointData.mLinks);
        }
        // Always saved, even when empty, so onCreate finds the key after recreation.
        state.putSerializable(ARG_WAYPOINT_PHOTO_FILES, mWaypointPhotoFiles);
    }

    /**
     * Deletes each file on disk but leaves the list entries in place.
     */
    private void deleteWaypointPhotos()
    {
        for (File waypointPhotoFile: mWaypointPhotoFiles)
            waypointPhotoFile.delete();
    }
}
