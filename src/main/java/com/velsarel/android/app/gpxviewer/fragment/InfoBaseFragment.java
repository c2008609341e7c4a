/*
 * Shared base for the info screens that show a loaded tracks file. A subclass inflates its layout
 * through the four-argument onCreateView, which caches the widgets; the fill methods then populate
 * the file-information rows from a TracksFile and run an ImageLoaderTask whose callbacks feed
 * thumbnails into a horizontal strip. Screenshots of the info layout are saved as JPEG or shared.
 * The tracks file is exported through ExportTracksFileTask. When storage is not directly writable,
 * the save and export paths launch a system access screen with a request code, and
 * onActivityResult resumes the interrupted operation; mSaveScreenshotFile carries a pending
 * screenshot target across that round trip.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.activity.ImageGalleryActivity;
import com.velsarel.android.app.gpxviewer.enumeration.ExportTracksFileType;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.enumeration.TimeZoneType;
import com.velsarel.android.app.gpxviewer.enumeration.TrackFileType;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.worker.ExportTracksFileTask;
import com.velsarel.android.app.gpxviewer.worker.ImageLoaderTask;
import com.velsarel.android.app.gpxviewer.worker.UploadToTrackbookTask;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

//==============================================================
// InfoBaseFragment
//==============================================================
public abstract class InfoBaseFragment extends Fragment implements
        ExportTracksFileTask.OnCompleteListener,
        ExportTracksFileTask.OnFailureListener {

    public static final String FAB_STATE_UPLOAD             = "FAB_STATE_UPLOAD";
    public static final String FAB_STATE_EXPORT             = "FAB_STATE_EXPORT";

    /**
     * Key of the action extra in the result Intent handed back to the hosting activity just before
     * it finishes. The value is one of the VALUE_EXTRA_ACTION_* ints; addImage sends 0 and
     * showFileBrowser sends 1.
     */
    public static final String EXTRA_ACTION                 = "EXTRA_ACTION";
    public static final int VALUE_EXTRA_ACTION_SHOW_PANORAMIO_PHOTO = 0;
    public static final int VALUE_EXTRA_ACTION_SHOW_FILE_BROWSER     = 1;
    public static final int VALUE_EXTRA_ACTION_CLOSE_FILES           = 2;

    // extras for VALUE_EXTRA_ACTION_SHOW_PANORAMIO_PHOTO
    public static final String EXTRA_PANORAMIO_PHOTO_TITLE  = "EXTRA_PANORAMIO_PHOTO_TITLE";
    /**
     * Latitude and longitude are stored as doubles with putExtra, so the receiver must read them
     * with getDoubleExtra.
     */
    public static final String EXTRA_PANORAMIO_PHOTO_LAT    = "EXTRA_PANORAMIO_PHOTO_LAT";
    public static final String EXTRA_PANORAMIO_PHOTO_LNG    = "EXTRA_PANORAMIO_PHOTO_LNG";

    // extras for VALUE_EXTRA_ACTION_SHOW_FILE_BROWSER
    public static final String EXTRA_FILE_PATH              = "EXTRA_FILE_PATH";

    /**
     * Thumbnail height in dp. It sets the fixed row height of the image strip and, converted to
     * pixels, bounds both sides of the decode of on-disk images in addImage.
     */
    public static final int IMAGE_HEIGHT                    = 150;

    /**
     * Null until the four-argument onCreateView runs, like every cached view below; the other
     * methods dereference them without checks, so that call must come first.
     */
    protected View mView                                    = null;
    protected ScrollView mScrollViewInfo                    = null;
    protected RelativeLayout mRelativeLayoutInfo            = null;

    /**
     * Row containers of the file-information section. showTrackFileInformation only ever sets
     * these rows to GONE, and nothing in this class sets them back to VISIBLE, so a view that has
     * shown a GPX layout keeps its hidden rows if refilled with another type.
     */
    private LinearLayout mLinearLayoutFileInformationSection;
    private LinearLayout mLinearLayoutTrackFileInformationName;
    private LinearLayout mLinearLayoutTrackFileInformationDescription;
    private LinearLayout mLinearLayoutTrackFileInformationCreator;
    private LinearLayout mLinearLayoutTrackFileInformationAuthor;
    private LinearLayout mLinearLayoutTrackFileInformationCopyright;
    private LinearLayout mLinearLayoutTrackFileInformationUtcTime;
    private LinearLayout mLinearLayoutTrackFileInformationKeywords;
    private LinearLayout mLinearLayoutTrackFileInformationLinks;
    /**
     * Labels whose text is switched per file type or time-zone setting; the other value views only
     * receive data.
     */
    private TextView mTextViewTrackFileInformationCreatorLabel;
    private TextView mTextViewTrackFileInformationUtcTimeLabel;
    private TextView mTextViewTrackFileInformationFileNameValue;
    private TextView mTextViewTrackFileInformationFilePathValue;
    private TextView mTextViewTrackFileInformationXmlSchemaVersionValue;
    private TextView mTextViewTrackFileInformationNameValue;
    /**
     * A WebView rather than a TextView because the description is rendered as HTML with clickable
     * links.
     */
    private WebView mWebViewTrackFileInformationDescriptionValue;
    private TextView mTextViewTrackFileInformationCreatorValue;
    private TextView mTextViewTrackFileInformationAuthorValue;
    private TextView mTextViewTrackFileInformationCopyrightValue;
    private TextView mTextViewTrackFileInformationUtcTimeValue;
    private TextView mTextViewTrackFileInformationKeywordsValue;
    private TextView mTextViewTrackFileInformationLinksValue;

    /**
     * Image-strip widgets. mProgressBarImages doubles as a "still loading" flag: thumbnail clicks
     * are ignored while it is visible.
     */
    private ImageView mImageViewMenu                        = null;
    private RelativeLayout mRelativeLayoutImages            = null;
    private HorizontalScrollView mScrollViewImages          = null;
    private LinearLayout mLinearLayoutImagesContainer       = null;
    private ProgressBar mProgressBarImages                  = null;
    /**
     * Four parallel lists in which index i of each describes the same thumbnail. addImage appends
     * to all four together on the UI thread and showImages clears all four together, so any change
     * must keep them the same length and order.
     */
    private ArrayList<String> mLinks                        = new ArrayList<String>();
    private ArrayList<String> mOriginalLinks                = new ArrayList<String>();
    private ArrayList<String> mLinksMetadata                = new ArrayList<String>();
    /**
     * Bitmaps owned by this fragment; they are recycled in onDestroyView and before each new image
     * load.
     */
    private ArrayList<Bitmap> mImageBitmaps                 = new ArrayList<Bitmap>();

    /**
     * True between onResume and onPause.
     */
    protected boolean mIsApplicationInForeground            = false;
    /**
     * Target of a screenshot whose save is waiting on a system access screen; set just before
     * launching that screen and read back in onActivityResult.
     */
    protected File mSaveScreenshotFile                      = null;

    /**
     * Background tasks; onDestroyView cancels each of them. mExportTracksFileTask is also checked
     * so that a second export is not started while one is running.
     */
    private ImageLoaderTask mImageLoaderTask                = null;
    protected ExportTracksFileTask mExportTracksFileTask    = null;
    protected UploadToTrackbookTask mUploadToTrackbookTask  = null;

    /**
     * Routes runtime-permission results to the listeners registered by
     * requestReadWriteStoragePermission.
     */
    protected RequestPermissionsWrapper mRequestPermissionsWrapper = new RequestPermissionsWrapper();

    /**
     * Two alternating row background colours read from the theme once, at construction;
     * updateItemsBackgroundColors cycles through them.
     */
    protected int[] mItemBackgroundColors                   = new int[] { AppSettings.getInstance().getColor(R.attr.section_background_first),
                                                                          AppSettings.getInstance().getColor(R.attr.section_background_second) };

    //==============================================================
    public Bitmap drawViewToBitmap(View view) { return Util.drawViewToBitmap(view); }
    /**
     * Called with the menu icon as anchor when that icon is tapped; each subclass builds its own
     * options menu.
     */
    public abstract void showOptionsContextMenu(View anchor);

    //==============================================================
    public TracksFile getTracksFile() {
        // Default has no file, so exportTracksFile finds nothing to export and shows its failure
        // dialog; subclasses that can export return their file here.
        return null;
    }

    //==============================================================
    @Override
    public void onDestroyView() {
        // Runs after the views are gone, so the thumbnails can no longer be displayed and their
        // memory can be released.
        super.onDestroyView();

        // Recycle before clear: once the list is cleared the bitmaps can no longer be reached to
        // recycle them.
        for (int i=0; i<mImageBitmaps.size(); i++) {
            mImageBitmaps.get(i).recycle();
        }
        mImageBitmaps.clear();

        // Each task is cancelled with true, so none keeps working or calling back for a destroyed
        // view.
        if (mImageLoaderTask != null)
            mImageLoaderTask.cancel(true);

        if (mExportTracksFileTask != null)
            mExportTracksFileTask.cancel(true);

        if (mUploadToTrackbookTask != null)
            mUploadToTrackbookTask.cancel(true);
    }

    //==============================================================
    @Override
    public void onPause() {
        super.onPause();
        mIsApplicationInForeground = false;
    }

    //==============================================================
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        // The wrapper runs first so the listener for this request code fires before the default
        // fragment handling.
        mRequestPermissionsWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //==============================================================
    @Override
    public void onResume() {
        super.onResume();
        mIsApplicationInForeground = true;
    }

    //==============================================================
    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Each case resumes the operation that was suspended when a system access screen was
        // launched.
        switch (requestCode) {
            // Returning from a volume-access or document-tree screen for an export. Only the read
            // and write grant bits are kept before taking the persistable permission; for example
            // flags 0x43 (read 0x1, write 0x2, persistable 0x40) masked with 0x3 leave 0x3.
            // exportTracksFile is then retried, and its getDocumentFileDir lookup can now find the
            // granted folder.
            case AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_EXPORT_TRACK:
                if (data != null && resultCode == Activity.RESULT_OK) {
                    if (getActivity() != null) {
                        Uri fileUri = data.getData();
                        int takeFlags = data.getFlags();
                        takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getActivity().getContentResolver().takePersistableUriPermission(fileUri, takeFlags);

                        exportTracksFile();
                    }
                } else {
                    // Denied, or no data returned: the export is abandoned with a message.
                    if (getActivity() != null) {
                        Dialog.showOkDialog(getActivity(), R.string.dialog_cannot_create_export_file);
                    }
                }
                break;
            // Same grant handling for a pending screenshot: a document folder is built under the
            // granted tree for the target's parent directory, then the screenshot is written
            // through the content resolver.
            case AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_SAVE_SCREENSHOT:
                if (data != null && resultCode == Activity.RESULT_OK) {
                    Uri directoryUri = data.getData();
                    int takeFlags = data.getFlags();
                    takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    getActivity().getContentResolver().takePersistableUriPermission(directoryUri, takeFlags);

                    if (mSaveScreenshotFile != null) {
                        DocumentFile directoryDocFile = FileSystem.createDocumentFileDir(
                                getActivity(),
                                directoryUri,
                                mSaveScreenshotFile.getParentFile());

                        if (directoryDocFile != null) {
                            DocumentFile docFile;
                            // An existing file is looked up as a document so it is overwritten,
                            // instead of asking the folder to create a second document with the
                            // same name.
                            if (mSaveScreenshotFile.exists()) {
                                docFile = FileSystem.getDocumentFile(
                                        getActivity(),
                                        mSaveScreenshotFile);
                            } else {
                                docFile = directoryDocFile.createFile(
                                        "", mSaveScreenshotFile.getName());
                            }

                            // Covers failures opening the document stream and anything thrown
                            // before screenshotImageSave reaches its own try block; write failures
                            // inside it are reported by that method.
                            try {
                                screenshotImageSave(
                                        mSaveScreenshotFile.getAbsolutePath(),
                                        getActivity().getContentResolver().openOutputStream(docFile.getUri()));
                            } catch (Exception e) {
                                Dialog.showOkDialog(getActivity(), R.string.dialog_failure_take_screenshot);
                            }
                        }
                    }
                }
                break;
            // Returning from the all-files-access settings screen. OK and CANCELED are treated
            // alike, and the export is simply retried on Android R and later; if writing is still
            // impossible, exportTracksFile shows its own failure dialog. The plain request code
            // comes from the entry point of exportTracksFileAskPermission, so this path skips the
            // canWriteFile check.
            case AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION:
            case AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_EXPORT_TRACK:
                if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getActivity() != null) {
                        exportTracksFile();
                    }
                } else {
                    if (getActivity() != null) {
                        Dialog.showOkDialog(getActivity(), R.string.dialog_cannot_create_export_file);
                    }
                }
                break;
            // Screenshot after the all-files-access screen: parent directories are created, then
            // the file is written directly. The return on success skips the failure dialog, which
            // is shown when the stream cannot be opened or the save throws.
            case AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_SAVE_SCREENSHOT:
                if ((resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED)
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mSaveScreenshotFile != null) {
                    FileSystem.mkDirs(getActivity(), mSaveScreenshotFile.getParentFile());
                    FileOutputStream outputStream = null;
                    try { outputStream = new FileOutputStream(mSaveScreenshotFile); } catch (Exception e) {}
                    if (outputStream != null) {
                        try {
                            screenshotImageSave(
                                    mSaveScreenshotFile.getAbsolutePath(),
                                    outputStream);
                            return;
                        } catch (Exception e) {}
                    }
                    Dialog.showOkDialog(getActivity(), R.string.dialog_failure_take_screenshot);
                }
                break;
        }
    }

    //==============================================================
    public void exportTracksFileAskPermission(final TracksFile tracksFile) {
        // Decision ladder run once storage permission is available. A directly writable file is
        // exported at once. Otherwise the branch depends on the API level: N to P request volume
        // access; R and later reuse an existing folder grant, else open the all-files-access
        // settings; below N and exactly Q reuse a persisted tree grant, else open the tree picker.
        // Every launched screen returns early, and any path that falls through ends in the "cannot
        // create" dialog.
        RequestPermissionsWrapper.OnPermissionListener exportTracksFileListener = new RequestPermissionsWrapper.OnPermissionListener() {
            @Override
            public void onPermission() {
                if (getActivity() != null && tracksFile != null) {
                    // The export is written next to the original, so writability is tested on the
                    // original file's path.
                    File file = new File(tracksFile.mFilePath);
                    if (FileSystem.canWriteFile(file)) {
                        exportTracksFile();
                    } else {
                        // Scoped directory access for the volume holding the file; a null
                        // directory name asks for the whole volume rather than one standard
                        // folder.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                            StorageManager sm = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
                            StorageVolume sv = sm.getStorageVolume(file);
                            if (sv != null) {
                                Intent intent = sv.createAccessIntent(null);
                                if (intent != null) {
                                    try {
                                        // setFlags replaces any flags the intent already had with
                                        // this set of grant flags.
                                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                                        startActivityForResult(intent, AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_EXPORT_TRACK);
                                        return;
                                    } catch (Exception e) {}
                                }
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) {
                            // Reached only on R and later, because N to P took the branch above
                            // and Q goes to the final else.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                // Check if directory access was already granted
                                DocumentFile docFile = FileSystem.getDocumentFileDir(getActivity(), file);
                                // A folder grant already exists, so the export is tried directly.
                                // The method returns only if the export started; otherwise the
                                // settings screen below is opened.
                                if (docFile != null) {
                                    if (exportTracksFile())
                                        return;
                                }

                                try {
                                    // The result arrives in onActivityResult under the
                                    // EXPORT_TRACK code, which retries the export on return.
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                    intent.setData(Uri.fromParts("package", "com.velsarel.android.app.gpxviewer.pro", null));
                                    startActivityForResult(intent, AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_EXPORT_TRACK);
                                    return;
                                } catch (Exception e) {}
                            }
                        } else {
                            // Check if granted directory/file creation permission
                            DocumentFile docFile = FileSystem.getDocumentFileDir(getActivity(), file);
                            if (docFile != null) {
                                if (exportTracksFile())
                                    return;
                            }

                            try {
                                // The user picks a folder; the result is handled by the
                                // GRANT_WRITE_URI_PERMISSION_EXPORT_TRACK case of
                                // onActivityResult.
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                startActivityForResult(intent, AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_EXPORT_TRACK);
                                return;
                            } catch (Exception e) {}
                        }
                        // Reached when no access screen could be launched, or when the volume
                        // offered no access intent.
                        if (getActivity() != null) {
                            Dialog.showOkDialog(getActivity(), R.string.dialog_cannot_create_export_file);
                        }
                    }
                }
            }
        };

        // Used as the denial listener, so refusing the runtime permission ends with the same
        // message as any other failure.
        RequestPermissionsWrapper.OnPermissionListener cannotCreateFile = new RequestPermissionsWrapper.OnPermissionListener() {
            @Override
            public void onPermission() {
                if (getActivity() != null) {
                    Dialog.showOkDialog(getActivity(), R.string.dialog_cannot_create_export_file);
                }
            }
        };

        // On R and later, access is decided by the all-files-access setting rather than by runtime
        // permissions: without it the settings screen is opened and the export resumes in
        // onActivityResult; with it the ladder runs at once. Earlier versions ask for read/write
        // storage permission and pass the ladder as both the first and third listener.
        if (getActivity() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!Environment.isExternalStorageManager()) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.setData(Uri.fromParts("package", "com.velsarel.android.app.gpxviewer.pro", null));
                        startActivityForResult(intent, AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    } catch (Exception e) {}
                } else {
                    exportTracksFileListener.onPermission();
                }
            } else {
                mRequestPermissionsWrapper.requestReadWriteStoragePermission(
                        getActivity(),
                        exportTracksFileListener,
                        cannotCreateFile,
                        exportTracksFileListener);
            }
        }
    }

    //==============================================================
    public boolean exportTracksFile() {
        // Starts an export of getTracksFile and reports whether the task was started; the ladder
        // above uses that result to decide whether to fall back to an access screen. Every path
        // that does not start the task ends in the failure dialog.
        boolean exportStarted = false;

        TracksFile tracksFile = getTracksFile();
        if (tracksFile != null) {
            File origFile = new File(tracksFile.mFilePath);

            // The export goes into a temporary file named "tmp" plus the extension from
            // FileSystem.getFileExtension, in the original's folder; the original's path is passed
            // to the task separately.
            File tmpFile = new File(origFile.getParentFile(), "tmp" + FileSystem.getFileExtension(tracksFile.mFilePath));

            try {
                DocumentFile outputFileDir = null;
                DocumentFile outputFile = null;
                OutputStream outputStream = null;

                // When a document-tree grant covers the folder, the temporary file is created as a
                // document and opened through the content resolver. Otherwise all three stay null
                // and the plain-path task constructor is used.
                outputFileDir = FileSystem.getDocumentFileDir(getActivity(), origFile);
                if (outputFileDir != null) {
                    outputFile = outputFileDir.createFile("", tmpFile.getName());
                }
                if (outputFile != null) {
                    outputStream = getActivity().getContentResolver().openOutputStream(outputFile.getUri());
                }

                // Derived from the file type plus whether the file is zipped; null means this
                // combination cannot be exported, which leads to the failure dialog.
                ExportTracksFileType exportType = ExportTracksFileType.convertTracksFileType(
                        tracksFile.mFileType,
                        FileSystem.isTracksFileZipped(tracksFile.mFilePath));

                if (exportType != null) {
                    if (getActivity() != null) {
                        // While a previous export is still RUNNING, no new task is created; that
                        // counts as "not started" and shows the failure dialog.
                        if (mExportTracksFileTask == null || mExportTracksFileTask.getStatus() != AsyncTask.Status.RUNNING) {
                            // Document route only when the folder, the document and its stream
                            // were all obtained; any missing piece falls back to the path-based
                            // constructor.
                            if (outputFile != null && outputFileDir != null && outputStream != null) {
                                mExportTracksFileTask = new ExportTracksFileTask(
                                        getActivity(),
                                        tracksFile,
                                        tmpFile.getAbsolutePath(),
                                        outputFileDir,
                                        outputFile,
                                        outputStream,
                                        exportType,
                                        null,
                                        null,
                                        false,
                                        false,
                                        origFile.getAbsolutePath(),
                                        this,
                                        this);
                            } else {
                                mExportTracksFileTask = new ExportTracksFileTask(
                                        getActivity(),
                                        tracksFile,
                                        tmpFile.getAbsolutePath(),
                                        exportType,
                                        null,
                                        null,
                                        false,
                                        false,
                                        origFile.getAbsolutePath(),
                                        this,
                                        this);
                            }
                            mExportTracksFileTask.execute();
                            exportStarted = true;
                        }
                    }
                }
                // Once the task is created it receives the stream; when no task was started, the
                // stream is closed here so it does not stay open.
                if (!exportStarted && outputStream != null) {
                    try { outputStream.close(); } catch (Exception e) {}
                }
            } catch (final Exception e) {}
        }

        // Dismissing the dialog, by button or by cancel, calls the same failure callback the task
        // uses, so listeners see one failure path.
        if (!exportStarted) {
            if (getActivity() != null) {
                Dialog.showOkDialog(
                        getActivity(),
                        R.string.dialog_failure_while_exporting,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onExportTracksFileFailure(null, null, null);
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                onExportTracksFileFailure(null, null, null);
                            }
                        });
            }
        }

        return exportStarted;
    }

    //==============================================================
    public void addImage(
        final Activity activity,
        final String tracksFilePath,
        final String link,
        final String originalLink,
        final String metadata,
        final String filePath) {

        // Builds the view for one thumbnail wherever it is called, and only touches the shared
        // lists and layout inside runOnUiThread, so the image loader's callbacks may call it off
        // the UI thread.
        try {
            Bitmap bitmap = null;
            DisplayMetrics dm = Util.getDisplayMetrics(activity);
            // Margins around each thumbnail: 5 dp on the left and right, 10 dp above and below.
            int horizontalMargin = Util.dpToPx(dm, 5);
            int verticalMargin = Util.dpToPx(dm, 10);

            if (filePath != null) {
                InputStream is = null;
                // For a zipped tracks file, filePath names an entry inside the archive, and that
                // entry is decoded at full size.
                if (FileSystem.isTracksFileZipped(tracksFilePath)) {
                    is = FileSystem.getInputStreamForPathInZipFile(tracksFilePath, filePath);
                }
                // No zip stream means a plain path, or an entry that was not found; in both cases
                // the path is tried as a file on disk.
                if (is != null) {
                    try {
                        bitmap = BitmapFactory.decodeStream(is);
                    } finally {
                        try { is.close(); } catch (Exception e) {}
                    }
                } else {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // On-disk images are decoded with both bounds equal to IMAGE_HEIGHT in
                        // pixels.
                        int size = Util.dpToPx(Util.getDisplayMetrics(activity), IMAGE_HEIGHT);
                        bitmap = FileSystem.decodeImageFile(file.getAbsolutePath(), size, size);
                    }
                }
                if (bitmap != null) {
                    final Bitmap loadedBitmap = bitmap;

                    // Width follows the aspect ratio at a fixed 150 dp height: a 400x300 bitmap
                    // gives 1.333, so 150*1.333 = 199.99, truncated by the int cast to 199 dp wide
                    // and 150 dp tall.
                    final float aspectRatio = ((float) bitmap.getWidth() / bitmap.getHeight());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            Util.dpToPx(dm, (int) (IMAGE_HEIGHT * aspectRatio)),
                            Util.dpToPx(dm, IMAGE_HEIGHT));
                    params.rightMargin = horizontalMargin;
                    params.leftMargin = horizontalMargin;
                    params.bottomMargin = verticalMargin;
                    params.topMargin = verticalMargin;
                    params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

                    final ImageView imageView = new ImageView(activity);
                    imageView.setLayoutParams(params);
                    imageView.setImageBitmap(bitmap);
                    imageView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // Clicks are ignored until the loader finishes and hides the progress
                            // bar.
                            if (mProgressBarImages.getVisibility() != View.VISIBLE) {
                                // Metadata must split into exactly six newline-separated fields:
                                // index 2 is the title and indexes 4 and 5 are latitude and
                                // longitude. For example "a\nb\nPeak\nc\n45.5\n9.2" gives title
                                // "Peak", lat 45.5, lng 9.2. An unparsable coordinate stays NaN
                                // and the long press does nothing.
                                String [] metadataSplit = metadata.split("\n");
                                if (metadataSplit.length == 6) {
                                    String title = metadataSplit[2];

                                    double lat = Double.NaN;
                                    try { lat = Double.parseDouble(metadataSplit[4]); } catch (NumberFormatException ignored) {}

                                    double lng = Double.NaN;
                                    try { lng = Double.parseDouble(metadataSplit[5]); } catch (NumberFormatException ignored) {}

                                    if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
                                        Intent data = new Intent();
                                        data.putExtra(EXTRA_ACTION, VALUE_EXTRA_ACTION_SHOW_PANORAMIO_PHOTO);
                                        data.putExtra(EXTRA_PANORAMIO_PHOTO_TITLE, title);
                                        data.putExtra(EXTRA_PANORAMIO_PHOTO_LAT, lat);
                                        data.putExtra(EXTRA_PANORAMIO_PHOTO_LNG, lng);
                                        // The photo position goes back to the calling activity as
                                        // the result, and this screen closes.
                                        getActivity().setResult(Activity.RESULT_OK, data);
                                        getActivity().finish();
                                    }
                                }
                            }
                            // Always consumes the long press, so a normal click does not also
                            // fire.
                            return true;
                        }
                    });
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mProgressBarImages.getVisibility() != View.VISIBLE) {
                                // The gallery gets all thumbnails' data and the position of the
                                // tapped one. indexOf returns the first match, so a duplicated
                                // link opens at its first occurrence.
                                Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
                                intent.putExtra("EXTRA_TRACKS_FILE_PATH", tracksFilePath);
                                intent.putStringArrayListExtra("EXTRA_LINKS_ARRAY", mOriginalLinks);
                                intent.putStringArrayListExtra("EXTRA_LINKS_METADATA_ARRAY", mLinksMetadata);
                                intent.putExtra("EXTRA_SHOW_LINK", mLinks.indexOf(link));
                                startActivity(intent);
                            }
                        }
                    });
                    // All four lists grow in the same order on the UI thread, which keeps their
                    // indexes aligned; the strip is made visible when the first thumbnail arrives.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mImageBitmaps.add(loadedBitmap);
                            mLinks.add(link);
                            mOriginalLinks.add(originalLink);
                            mLinksMetadata.add(metadata);
                            mLinearLayoutImagesContainer.addView(imageView);
                            if (mRelativeLayoutImages.getVisibility() != View.VISIBLE) {
                                mRelativeLayoutImages.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        } catch (OutOfMemoryError e) {}
    }

    //==============================================================
    public Bitmap drawViewToBitmap() {
        // The fading edge and the menu icon are turned off just for the capture, so neither
        // appears in the screenshot. The fading edge is re-enabled only if it was on before.
        boolean fadingEdgePrevValue = mRelativeLayoutInfo.isVerticalFadingEdgeEnabled();
        if (fadingEdgePrevValue)
            mRelativeLayoutInfo.setVerticalFadingEdgeEnabled(false);

        mImageViewMenu.setVisibility(View.INVISIBLE);
        Bitmap bitmap = drawViewToBitmap(mRelativeLayoutInfo);
        mImageViewMenu.setVisibility(View.VISIBLE);

        if (fadingEdgePrevValue)
            mRelativeLayoutInfo.setVerticalFadingEdgeEnabled(true);

        return bitmap;
    }

    //==============================================================
    public void screenshotImageSaveTo() {
        // Shows a directory-picker dialog for choosing where screenshots go. A dialog already
        // shown under the same tag is removed first so two never stack.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DIRECTORY");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Nothing is shown while the activity is finishing; the transaction built above is then
        // never committed.
        if (!getActivity().isFinishing()) {
            FileBrowserFragment fileBrowserDialog = new FileBrowserFragment();
            // The shared browser state in AppState is pointed at the configured screenshots folder
            // before the dialog opens.
            AppState.getInstance().mFileBrowserFragment.setCurrentDir(FileBrowserFilterType.DIRECTORY_SCREENSHOTS,
                    AppSettings.getInstance().mScreenshotsDir);

            Bundle args = new Bundle();
            // The filter type is passed as an ordinal, so the receiver must map it back through
            // the enum's values() in the same order.
            args.putInt("ARG_FILTER_TYPE", FileBrowserFilterType.DIRECTORY_SCREENSHOTS.ordinal());
            args.putBoolean("ARG_MULTISELECTION", false);
            args.putString("ARG_DIRECTORY", "VALUE_ARG_DIRECTORY_MAP_SCREENSHOTS");
            fileBrowserDialog.setArguments(args);
            fileBrowserDialog.setRetainInstance(true);
            fileBrowserDialog.show(ft, "TAG_DIALOG_DIRECTORY");
        }
    }

    //==============================================================
    public void screenshotImageSave(String filePath) {
        // Tries the simplest route first: a direct FileOutputStream on the path. Only if that
        // cannot be opened does it pick an access route by API level, storing the target in
        // mSaveScreenshotFile before launching any screen so onActivityResult can finish the save.
        // Every route that neither writes nor launches a screen falls through to the failure
        // dialog.
        File outputFile = new File(filePath);
        FileOutputStream outputStream = null;
        try { outputStream = new FileOutputStream(outputFile); } catch (Exception e) {}

        if (outputStream != null) {
            try {
                screenshotImageSave(filePath, outputStream);
                return;
            } catch (Exception e) {}
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            StorageManager sm = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
            StorageVolume sv = sm.getStorageVolume(outputFile);
            if (sv != null) {
                Intent intent = sv.createAccessIntent(null);
                if (intent != null) {
                    mSaveScreenshotFile = outputFile;
                    try {
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                        startActivityForResult(intent, AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_SAVE_SCREENSHOT);
                        return;
                    } catch (Exception e) {}
                }
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            // Check if granted directory/file creation permission
            List<UriPermission> list = getActivity().getContentResolver().getPersistedUriPermissions();
            // Each persisted write grant is tried in turn; the first tree under which the target
            // folder can be built and the file opened is used to write the screenshot.
            for (UriPermission uriPermission : list) {
                if (uriPermission.isWritePermission()) {
                    DocumentFile directoryDocFile = FileSystem.createDocumentFileDir(getActivity(), uriPermission.getUri(), outputFile.getParentFile());
                    if (directoryDocFile != null) {
                        DocumentFile docFile;
                        if (outputFile.exists()) {
                            docFile = FileSystem.getDocumentFile(getActivity(), outputFile);
                        } else {
                            docFile = directoryDocFile.createFile("", outputFile.getName());
                        }

                        if (docFile != null) {
                            try {
                                screenshotImageSave(filePath, getActivity().getContentResolver().openOutputStream(docFile.getUri()));
                                return;
                            } catch (Exception e) {}
                        }
                    }
                }
            }

            // No usable grant: the user is asked to pick a folder, and the save completes in
            // onActivityResult.
            try {
                mSaveScreenshotFile = outputFile;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_SAVE_SCREENSHOT);
                return;
            } catch (Exception e) {}
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mSaveScreenshotFile = outputFile;
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.fromParts("package", "com.velsarel.android.app.gpxviewer.pro", null));
                startActivityForResult(intent, AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_SAVE_SCREENSHOT);
                return;
            } catch (Exception e) {}
        }

        Dialog.showOkDialog(getActivity(), R.string.dialog_failure_take_screenshot);
    }

    //==============================================================
    public void screenshotImageSave(
            final String filePath,
            OutputStream outputStream) {

        // Writes the captured info layout as JPEG at quality 85 to the given stream. The method
        // owns the stream: it is flushed and closed in the finally block on both success and
        // failure.
        Bitmap bitmap = drawViewToBitmap();
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
            // Called with the plain path even when the data went through a document stream.
            FileSystem.refreshFile(new File(filePath));

            // Feedback is posted with runOnUiThread, which runs immediately when already on the UI
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), String.format(getString(R.string.dialog_screenshot_saved_to), filePath), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dialog.showOkDialog(getActivity(), R.string.dialog_failure_take_screenshot);
                }
            });
        } finally {
            if (outputStream != null) {
                try { outputStream.flush(); outputStream.close(); } catch (Exception e) {}
            }
        }
    }

    //==============================================================
    public void screenshotShare(
        final String dirPath,
        final String filePath) {

        Bitmap bitmap = drawViewToBitmap();

        FileOutputStream outputStream = null;
        try {
            File dir = new File(dirPath);
            FileSystem.mkDirs(getActivity(), dir);

            // This stream is closed only in the finally block; the share dialog is posted to the
            // UI thread before that close runs.
            outputStream = new FileOutputStream(dirPath + File.separator + filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
            outputStream.flush();

            final File file = new File(dirPath, filePath);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dialog.showShareFileDialog(getActivity(), file, "image/*");
                }
            });
        } catch (Exception e) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dialog.showOkDialog(getActivity(), R.string.dialog_failure_take_screenshot);
                }
            });
        } finally {
            if (outputStream != null) {
                try { outputStream.flush(); outputStream.close(); } catch (Exception e) {}
            }
        }
    }

    //==============================================================
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState,
            int layout) {

        // An overload taking the layout id, not the framework callback; subclasses call it from
        // their own onCreateView. Views missing from a layout come back null, and only the section
        // container and the time label are null-checked later.
        mView = inflater.inflate(layout, container, false);

        mScrollViewInfo = mView.findViewById(R.id.scrollViewInfo);
        mRelativeLayoutInfo = mView.findViewById(R.id.relativeLayoutInfo);
        mLinearLayoutFileInformationSection = mView.findViewById(R.id.linearLayoutFileInformationSection);
        mLinearLayoutTrackFileInformationName = mView.findViewById(R.id.linearLayoutTrackFileInformationName);
        mLinearLayoutTrackFileInformationDescription = mView.findViewById(R.id.linearLayoutTrackFileInformationDescription);
        mLinearLayoutTrackFileInformationCreator = mView.findViewById(R.id.linearLayoutTrackFileInformationCreator);
        mLinearLayoutTrackFileInformationAuthor = mView.findViewById(R.id.linearLayoutTrackFileInformationAuthor);
        mLinearLayoutTrackFileInformationCopyright = mView.findViewById(R.id.linearLayoutTrackFileInformationCopyright);
        mLinearLayoutTrackFileInformationUtcTime = mView.findViewById(R.id.linearLayoutTrackFileInformationUtcTime);
        mLinearLayoutTrackFileInformationKeywords = mView.findViewById(R.id.linearLayoutTrackFileInformationKeywords);
        mLinearLayoutTrackFileInformationLinks = mView.findViewById(R.id.linearLayoutTrackFileInformationLinks);

        mTextViewTrackFileInformationCreatorLabel = mView.findViewById(R.id.textViewTrackFileInformationCreatorLabel);
        mTextViewTrackFileInformationUtcTimeLabel = mView.findViewById(R.id.textViewTrackFileInformationUtcTimeLabel);

        mTextViewTrackFileInformationFileNameValue = mView.findViewById(R.id.textViewTrackFileInformationFileNameValue);
        mTextViewTrackFileInformationFilePathValue = mView.findViewById(R.id.textViewTrackFileInformationFilePathValue);
        mTextViewTrackFileInformationXmlSchemaVersionValue = mView.findViewById(R.id.textViewTrackFileInformationXmlSchemaVersionValue);
        mTextViewTrackFileInformationNameValue = mView.findViewById(R.id.textViewTrackFileInformationNameValue);
        mWebViewTrackFileInformationDescriptionValue = mView.findViewById(R.id.webViewTrackFileInformationDescriptionValue);
        mTextViewTrackFileInformationCreatorValue = mView.findViewById(R.id.textViewTrackFileInformationCreatorValue);
        mTextViewTrackFileInformationAuthorValue = mView.findViewById(R.id.textViewTrackFileInformationAuthorValue);
        mTextViewTrackFileInformationCopyrightValue = mView.findViewById(R.id.textViewTrackFileInformationCopyrightValue);
        mTextViewTrackFileInformationUtcTimeValue = mView.findViewById(R.id.textViewTrackFileInformationUtcTimeValue);
        mTextViewTrackFileInformationKeywordsValue = mView.findViewById(R.id.textViewTrackFileInformationKeywordsValue);
        mTextViewTrackFileInformationLinksValue = mView.findViewById(R.id.textViewTrackFileInformationLinksValue);

        mImageViewMenu = mView.findViewById(R.id.imageViewMenu);
        mRelativeLayoutImages = mView.findViewById(R.id.relativeLayoutImages);
        mScrollViewImages = mView.findViewById(R.id.scrollViewImages);
        mLinearLayoutImagesContainer = mView.findViewById(R.id.linearLayoutImagesContainer);
        mProgressBarImages = mView.findViewById(R.id.progressBarImages);

        // The menu icon gets the theme's ripple background and opens the subclass's options menu.
        mImageViewMenu.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
        mImageViewMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionsContextMenu(view);
            }
        });
        mScrollViewInfo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Ignore scroll view on touch -> allow to scroll parent only
                mScrollViewInfo.requestDisallowInterceptTouchEvent(false);
                // performClick on ACTION_UP keeps click handling and accessibility working.
                // Returning false otherwise leaves the event to the scroll view's normal handling.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    return view.performClick();
                }
                return false;
            }
        });
        mScrollViewImages.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Ignore parent scroll view on touch -> allow to scroll only scroll view of images
                mScrollViewInfo.requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    return view.performClick();
                }
                return false;
            }
        });

        return mView;
    }

    //==============================================================
    public void showFileBrowser(String filePath) {
        // Returns the file-browser action and the file path to the calling activity, then closes
        // this screen.
        Intent data = new Intent();
        data.putExtra(EXTRA_ACTION, VALUE_EXTRA_ACTION_SHOW_FILE_BROWSER);
        data.putExtra(EXTRA_FILE_PATH, filePath);
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    //==============================================================
    public void showImages(
            TracksFile tracksFile,
            Track track) {

        // The loader gets the track and its file, and image paths are resolved against the tracks
        // file path.
        showImages(new ImageLoaderTask(getActivity(), track, tracksFile), tracksFile.mFilePath);
    }

    //==============================================================
    public void showImages(
            TracksFile tracksFile,
            Waypoint waypoint) {

        showImages(new ImageLoaderTask(getActivity(), waypoint, tracksFile), tracksFile.mFilePath);
    }

    //==============================================================
    private void showImages(
        final ImageLoaderTask imageLoaderTask,
        final String tracksFilePath) {

        // Resets the strip before a new load: old views removed, progress shown, bitmaps recycled
        // and all four parallel lists emptied, so the new thumbnails start at index 0.
        mLinearLayoutImagesContainer.removeAllViews();
        mProgressBarImages.setVisibility(View.VISIBLE);
        mRelativeLayoutImages.setVisibility(View.VISIBLE);

        for (int i=0; i<mImageBitmaps.size(); i++) {
            mImageBitmaps.get(i).recycle();
        }
        mImageBitmaps.clear();
        mLinks.clear();
        mOriginalLinks.clear();
        mLinksMetadata.clear();

        // Only the reference is replaced here; cancelling happens in onDestroyView.
        mImageLoaderTask = imageLoaderTask;
        mImageLoaderTask.setOnCacheReadyListener(new ImageLoaderTask.OnCacheReadyListener() {
            @Override
            public void onCacheReady(
                String link,
                String originalLink,
                String metadata,
                String filePath) {
                // Each image the loader makes ready becomes one thumbnail through addImage.
                addImage(getActivity(), tracksFilePath, link, originalLink, metadata, filePath);
            }
        });
        mImageLoaderTask.setOnFinishListener(new ImageLoaderTask.OnFinishListener() {
            @Override
            public void onFinish() {
                // When loading ends, the progress bar goes away; the whole strip is hidden again
                // if no thumbnail was added, for example when every decode failed.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBarImages.setVisibility(View.GONE);
                        if (mLinearLayoutImagesContainer.getChildCount() == 0) {
                            mRelativeLayoutImages.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        mImageLoaderTask.execute();
    }

    //==============================================================
    public void setTrackFileInformationVisibility(boolean visible) {
        // Null-safe because a subclass layout may not contain this section.
        if (mLinearLayoutFileInformationSection != null) {
            if (visible) {
                mLinearLayoutFileInformationSection.setVisibility(View.VISIBLE);
            } else {
                mLinearLayoutFileInformationSection.setVisibility(View.GONE);
            }
        }
    }

    //==============================================================
    public void showTrackFileInformation(final TracksFile tracksFile) {
        // Local copy of the row colours; the first one is passed as the description HTML's
        // background, converted by color2rgb.
        final int[] itemBackgroundColors = new int[] { AppSettings.getInstance().getColor(R.attr.section_background_first),
                                                       AppSettings.getInstance().getColor(R.attr.section_background_second) };
        TrackFileType fileType = tracksFile.mFileType;

        final File file = new File(tracksFile.mFilePath);

        // The time row is labelled "UTC time" only when the time-zone setting is UTC.
        if (mTextViewTrackFileInformationUtcTimeLabel != null) {
            if (AppSettings.getInstance().mTimeZoneType == TimeZoneType.UTC) {
                mTextViewTrackFileInformationUtcTimeLabel.setText(getActivity().getString(R.string.track_file_info_utc_time));
            } else {
                mTextViewTrackFileInformationUtcTimeLabel.setText(getActivity().getString(R.string.track_file_info_time));
            }
        }

        mTextViewTrackFileInformationFileNameValue.setText(file.getName());

        // The whole path is shown underlined in the theme's link colour, so it reads as tappable.
        SpannableString filePathSpan = new SpannableString(file.getAbsolutePath());
        filePathSpan.setSpan(new UnderlineSpan(), 0, filePathSpan.length(), 0);
        filePathSpan.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text)), 0, filePathSpan.length(), 0);
        mTextViewTrackFileInformationFilePathValue.setText(filePathSpan);

        // Tapping the path opens a two-item dialog: item 0 opens the file browser at the file's
        // folder (by finishing with the file-browser result), item 1 shares the file.
        View.OnClickListener showFileOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CharSequence[] items = new CharSequence[] { getActivity().getString(R.string.dialog_show_in_file_browser),
                                                            getActivity().getString(R.string.dialog_button_share) };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getActivity().getString(R.string.dialog_options));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                File dir = file.getParentFile();
                                // getParentFile is null for a path without a folder part, in which
                                // case nothing happens.
                                if (dir != null) {
                                    AppState.getInstance().mFileBrowserFragment.setCurrentDir(
                                            FileBrowserFilterType.TRACKS, dir);
                                    showFileBrowser(file.getAbsolutePath());
                                }
                                break;
                            case 1:
                                Dialog.showShareFileDialog(getActivity(),
                                                           new File(file.getAbsolutePath()));
                                break;
                        }
                    }
                });
                builder.show();
            }
        };
        mTextViewTrackFileInformationFilePathValue.setOnClickListener(showFileOnClickListener);

        mTextViewTrackFileInformationXmlSchemaVersionValue.setText(Text.formatValue(getActivity(), tracksFile.mXMLSchemaVersion));

        mTextViewTrackFileInformationNameValue.setText(Text.formatValue(getActivity(), tracksFile.mName));

        String description = tracksFile.mDesc;
        // Unescaped twice, so doubly escaped markup is restored: "&amp;lt;" becomes "&lt;" after
        // the first pass and "<" after the second. Links are then turned into HTML anchors before
        // formatting.
        description = Text.createHTMLLinks(StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeHtml4(description)));
        description = Text.formatHTMLValue(getActivity(), description, Util.color2rgb(itemBackgroundColors[0]));
        // The base URL is the file's own location, so relative references in the description
        // resolve against the tracks file.
        mWebViewTrackFileInformationDescriptionValue.loadDataWithBaseURL(
                "file://" + tracksFile.mFilePath,
                description, "text/html; charset=UTF-8", "UTF-8", null);
        // Links are taken from the raw description, and a click handler is attached only when
        // there are any.
        ArrayList<String> links = Text.extractLinks(tracksFile.mDesc);
        if (links.size() > 0) {
            Text.setLinksOnClickListener(getActivity(), mWebViewTrackFileInformationDescriptionValue, links);
        }

        mWebViewTrackFileInformationDescriptionValue.setWebViewClient(new WebViewClient() {
            // Both overloads are overridden because devices below N only call the String variant.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Never navigate inside the description view
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Never navigate inside the description view
                return true;
            }
        });

        // Creator is shown for GPX and LOC. The value is formatted first, then unescaped twice
        // like the description, then made into clickable spans.
        if (fileType == TrackFileType.GPX || fileType == TrackFileType.LOC) {
            String creator = tracksFile.mCreator;
            creator = StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeHtml4(Text.formatValue(getActivity(), creator)));
            mTextViewTrackFileInformationCreatorValue.setText(Text.createSpannedLinks(creator));

            links = Text.extractLinks(tracksFile.mCreator);
            if (links.size() > 0) {
                Text.setLinksOnClickListener(getActivity(), mTextViewTrackFileInformationCreatorValue, links);
            }
        }

        // For GPX and KML, local links are resolved against the tracks file path and joined with
        // newlines and no trailing one: ["a","b"] gives "a\nb". The whole text carries a single
        // underline and colour span.
        if (fileType == TrackFileType.GPX || fileType == TrackFileType.KML) {
            links = Text.resolveLocalLinks(tracksFile.mFilePath, tracksFile.mLinks);
            String linksStr = "";
            for (int i=0; i<links.size(); i++) {
                linksStr += (links.get(i) + (i<links.size()-1 ? "\n" : ""));
            }

            if (links.size() > 0) {
                Text.setLinksOnClickListener(getActivity(), mTextViewTrackFileInformationLinksValue, links);

                SpannableString s = new SpannableString(linksStr);
                s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
                s.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text)), 0, s.length(), 0);
                mTextViewTrackFileInformationLinksValue.setText(s);
            } else {
                mTextViewTrackFileInformationLinksValue.setText(getString(R.string.other_not_available));
            }
        }

        if (fileType == TrackFileType.GPX) {
            String author = tracksFile.getAuthor();
            author = StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeHtml4(Text.formatValue(getActivity(), author)));
            mTextViewTrackFileInformationAuthorValue.setText(Text.createSpannedLinks(author));

            links = Text.extractLinks(tracksFile.getAuthor());
            if (links.size() > 0) {
                Text.setLinksOnClickListener(getActivity(), mTextViewTrackFileInformationAuthorValue, links);
            }

            mTextViewTrackFileInformationCopyrightValue.setText(Text.formatValue(getActivity(), tracksFile.getCopyright()));
            mTextViewTrackFileInformationUtcTimeValue.setText(Text.formatValue(getActivity(), tracksFile.formatTime(getActivity())));
            mTextViewTrackFileInformationKeywordsValue.setText(Text.formatValue(getActivity(), tracksFile.mKeywords));
        } else if (fileType == TrackFileType.LOC) {
            mLinearLayoutTrackFileInformationName.setVisibility(View.GONE);
            mLinearLayoutTrackFileInformationDescription.setVisibility(View.GONE);
            mLinearLayoutTrackFileInformationAuthor.setVisibility(View.GONE);
            mLinearLayoutTrackFileInformationCopyright.setVisibility(View.GONE);
            mLinearLayoutTrackFileInformationUtcTime.setVisibility(View.GONE);
            mLinearLayoutTrackFileInformationKeywords.setVisibility(View.GONE);
            mLinearLayoutTrackFileInformationLinks.setVisibility(View.GONE);

            mTextViewTrackFileInformationCreatorLabel.setText(getString(R.string.waypoints_info_waypoint_source));
        } else {
            mLinearLayoutTrackFileInformationCreator.setVisibility(View.GONE);
            mLinearLayoutTrackFileInformationAuthor.setVisibility(View.GONE);
            mLinearLayoutTrackFileInformationCopyright.setVisibility(View.GONE);
            mLinearLayoutTrackFileInformationUtcTime.setVisibility(View.GONE);
            mLinearLayoutTrackFileInformationKeywords.setVisibility(View.GONE);
            if (tracksFile.mFileType == TrackFileType.LOC_SIMPLE) {
                mLinearLayoutTrackFileInformationName.setVisibility(View.GONE);
                mLinearLayoutTrackFileInformationDescription.setVisibility(View.GONE);
            }
        }
    }

    //==============================================================
    public void updateItemsBackgroundColors(LinearLayout[] itemsLayout) {
        // Stripes only the visible rows, starting from the second colour, and hidden rows do not
        // advance the index, so visible stripes always alternate. For rows visible, hidden,
        // visible, visible the colours are [1], none, [0], [1].
        int i = 1;
        for (LinearLayout linearLayout : itemsLayout) {
            if (linearLayout.getVisibility() == View.VISIBLE) {
                linearLayout.setBackgroundColor(mItemBackgroundColors[i]);
                i = (i + 1) % mItemBackgroundColors.length;
            }
        }
    }
}
