/*
 * Runs a directory browser list that shows either one folder or a set of search results, each with
 * a parent entry, directories sorted before files and a tappable breadcrumb bar of path segments
 * above it. Each refresh ends in the private fill(dir, listener, checkPermissions, checkWritable),
 * which may ask for storage rights, rebuilds the adapter and, in the folder view, stores the shown
 * directory as current in getSettings(). The settings also hold a stack of ScrollbarPosition
 * entries. An entry is pushed when the user descends into a directory and popped when they go up,
 * so each level reopens at its old offset. List clicks, breadcrumb clicks, toolbar buttons and
 * back-key broadcasts all lead to fill, and onResume refills when a shared reload flag is set.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriPermission;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.adapter.OneRowAdapter;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserSortType;
import com.velsarel.android.app.gpxviewer.model.ListItemFile;
import com.velsarel.android.app.gpxviewer.model.ScrollbarPosition;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.wrapper.RequestPermissionsWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds on the base fragment, which supplies mView, mListView, mAdapter, mFilterType,
 * mCheckedFiles and getSettings(). This class adds the navigation, permission and scroll-restoring
 * logic on top.
 */
public class FileBrowserFragment extends FileBrowserBaseFragment {

    private ImageView mImageViewHome = null;

    private ImageView mImageViewSearch = null;

    private ImageView mImageViewPlus = null;

    private LinearLayout mLinearLayoutDirectoryPath = null;

    /**
     * Created eagerly so that the result callback in onRequestPermissionsResult can hand grants
     * back to the listeners passed in fill.
     */
    private RequestPermissionsWrapper mRequestPermissionsWrapper = new RequestPermissionsWrapper();

    /**
     * Stays null when the fragment runs as a dialog; onDestroyView unregisters it only when it was
     * set.
     */
    private BroadcastReceiver mBroadcastReceiver = null;


    /**
     * Called when the fragment should create its view object hierarchy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call must come first, because it inflates mView and mListView, which every
        // lookup below depends on.
        super.onCreateView(inflater, container, savedInstanceState);

        mListView.setOnItemClickListener(mOnClickListener);

        mImageViewHome = (ImageView) mView.findViewById(R.id.imageViewHome);
        mImageViewSearch = (ImageView) mView.findViewById(R.id.imageViewSearch);
        mImageViewPlus = (ImageView) mView.findViewById(R.id.imageViewPlus);
        mLinearLayoutDirectoryPath = (LinearLayout) mView.findViewById(R.id.linearLayoutDirectoryPath);

        mImageViewHome.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
        mImageViewHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clearing the search results switches fill back to the folder view; otherwise
                // fill would keep showing the old hits.
                getSettings().mSearchedItems = null;
                applyHomeDir(FileBrowserFragment.this);
                fill();
            }
        });

        mImageViewSearch.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
        mImageViewSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                File startDir = getSettings().getCurrentDir();
                if (startDir != null) {
                    // The current directory is passed twice, as both the search start and its
                    // reference directory, so a search always begins where the user is standing.
                    showSearchDialog(startDir.getAbsolutePath(), startDir.getAbsolutePath());
                }
            }
        });

        mImageViewPlus.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
        mImageViewPlus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showCreateDirDialog();
            }
        });

        // Toolbar buttons depend on the filter type. File pickers (TRACKS, MARKER_IMAGES) cannot
        // create folders. The three directory pickers cannot search. Every other type loses both
        // buttons.
        if (mFilterType == FileBrowserFilterType.TRACKS || mFilterType == FileBrowserFilterType.MARKER_IMAGES) {
            mImageViewPlus.setVisibility(View.GONE);
        } else if (mFilterType == FileBrowserFilterType.DIRECTORY_TRACKS
                || mFilterType == FileBrowserFilterType.DIRECTORY_SCREENSHOTS
                || mFilterType == FileBrowserFilterType.DIRECTORY_EMPTY) {
            mImageViewSearch.setVisibility(View.GONE);
        } else {
            mImageViewPlus.setVisibility(View.GONE);
            mImageViewSearch.setVisibility(View.GONE);

            // With both buttons hidden, the breadcrumb scroll view loses its right margin so it
            // can use the freed space.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mScrollViewDirectoryPath.getLayoutParams();
            lp.rightMargin = 0;
            mScrollViewDirectoryPath.setLayoutParams(lp);

            // setPadding takes pixels, so the right padding here is a raw 10 px and not 10 dp.
            mScrollViewDirectoryPath.setPadding(mScrollViewDirectoryPath.getPaddingLeft(),
                                                mScrollViewDirectoryPath.getPaddingTop(),
                                                10,
                                                mScrollViewDirectoryPath.getPaddingBottom());
        }

        // When the fragment is opened to show a given file, the browser jumps to that file's
        // folder. The scroll stack and any search results are dropped because they belong to the
        // previous location.
        if (mShowFilePath != null) {
            File fShowFile = new File(mShowFilePath);
            File fShowFileDir = fShowFile.getParentFile();
            if (fShowFileDir != null) {
                getSettings().setCurrentDir(fShowFileDir);
                getSettings().mScrollbarPositions.clear();
                if (getSettings().mSearchedItems != null) {
                    getSettings().mSearchedItems.clear();
                    getSettings().mSearchedItems = null;
                }
            }
        }

        if (getSettings().getCurrentDir() != null) {
            // Walks up from a vanished directory and pops one saved scroll position per level, so
            // the stack still matches the depth. The loop stops once a directory exists, the stack
            // is empty or there is no parent left.
            while (getSettings().getCurrentDir() != null
                    && !getSettings().getCurrentDir().exists()
                    && getSettings().mScrollbarPositions.size() > 0) {
                try {
                    getSettings().setCurrentDir(getSettings().getCurrentDir().getParentFile());
                } catch (Exception e) {
                    // If climbing fails, the stack can no longer be matched to the path, so it is
                    // emptied and the walk ends.
                    getSettings().mScrollbarPositions.clear();
                    break;
                }
                getSettings().mScrollbarPositions.remove(getSettings().mScrollbarPositions.size() - 1);
            }
            // Paths under the two default-directory prefixes are left alone even though they do
            // not exist. On first run fill rewrites them into the real tracks or screenshots
            // directory.
            if (getSettings().getCurrentDir() != null
                    && !getSettings().getCurrentDir().exists()
                    && !getSettings().getCurrentDir().getAbsolutePath().startsWith("/DEFAULT_TRACKS_DIR")
                    && !getSettings().getCurrentDir().getAbsolutePath().startsWith("/DEFAULT_SCREENSHOTS_DIR")) {
                setStartDir();
            }
        } else {
            setStartDir();
        }

        // Saved offsets only make sense for the path they were recorded on. If the fragment comes
        // back at a different directory than the last saved one, the stack is discarded.
        if (getSettings().getLastDir() != null && getSettings().getCurrentDir() != null
                && getSettings().getCurrentDir().compareTo(getSettings().getLastDir()) != 0) {
            getSettings().mScrollbarPositions.clear();
        }

        return mView;
    }

    /**
     * Plain refresh of the current directory, with no scroll handling.
     */
    @Override
    public void fill() {
        fill(null);
    }

    /**
     * Fill (refresh) the list of files from the current directory.
     */
    @Override
    public void fill(final OnFillListener listener) {
        // Both permission and writability checks run on this path.
        fill(getSettings().getCurrentDir(), listener, true, true);
    }

    /**
     * Fill (refresh) the list of files from the dir directory.
     */
    private void fill(final File dir, final OnFillListener listener, boolean checkPermissions, final boolean checkWritable) {
        // On first run, requests storage permissions if necessary
        if (getActivity() != null && checkPermissions) {
            // Runs after storage permission is granted below Android 11. On first run it sets the
            // default directories and resolves a default-prefixed path to the real tracks or
            // screenshots directory, creating it. It then refills with checkPermissions false so
            // that the request is not triggered again in a loop.
            RequestPermissionsWrapper.OnPermissionListener permListener
                    = new RequestPermissionsWrapper.OnPermissionListener() {
                @Override
                public void onPermission() {
                    if (!AppSettings.getInstance().isDirsSet()) { // First run
                        AppSettings.getInstance().setDefaultDirs(true);

                        if (dir.getAbsolutePath().startsWith("/DEFAULT_TRACKS_DIR")
                                || dir.getAbsolutePath().startsWith("/DEFAULT_SCREENSHOTS_DIR")) {
                            if (dir.getAbsolutePath().startsWith("/DEFAULT_TRACKS_DIR")) {
                                // Example: a path of "/DEFAULT_TRACKS_DIR/sub" becomes mTracksDir
                                // + "/sub". replaceFirst affects only the leading occurrence.
                                getSettings().setCurrentDir(new File(dir.getAbsolutePath().replaceFirst("/DEFAULT_TRACKS_DIR",
                                        AppSettings.getInstance().mTracksDir)));
                            } else {
                                getSettings().setCurrentDir(new File(dir.getAbsolutePath().replaceFirst("/DEFAULT_SCREENSHOTS_DIR",
                                        AppSettings.getInstance().mScreenshotsDir)));
                            }
                            createDir(getSettings().getCurrentDir());
                        } else {
                            applyStartDir(FileBrowserFragment.this);
                        }
                    }

                    fillWithListener(FileBrowserFragment.this, getSettings().getCurrentDir(), null, false, true);
                }
            };
            // This listener only sets up default directories on first run; it does not refill. The
            // synchronous fill below continues in every case.
            RequestPermissionsWrapper.OnPermissionListener readWritePermListener
                    = new RequestPermissionsWrapper.OnPermissionListener() {
                @Override
                public void onPermission() {
                    if (!AppSettings.getInstance().isDirsSet()) { // First run
                        AppSettings.getInstance().setDefaultDirs(true);

                        applyStartDir(FileBrowserFragment.this);
                    }
                }
            };

            // From Android 11 no runtime request is made here. The first-run setup runs only if
            // all-files access is already held. Asking for that access is done by the writability
            // check further down.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    readWritePermListener.onPermission();
                }
            } else {
                mRequestPermissionsWrapper.requestReadWriteStoragePermission(this, permListener, null, readWritePermListener);
            }
        }

        // onStart fires before anything changes, which lets callers such as fillAndScroll capture
        // the scroll offset of the list still on screen.
        if (listener != null) {
            listener.onStart();
        }

        if (getSettings().mSearchedItems == null) { // Standard view
            // A missing or null directory falls back first to EXTERNAL_STORAGE_DIR and then to
            // ROOT_DIR. Each step calls fill again with permission checks off. The chain ends
            // because ROOT_DIR is never retried for itself.
            if (dir == null || !dir.exists()) {
                try {
                    if (dir != null && !dir.getAbsolutePath().equalsIgnoreCase(AppSettings.EXTERNAL_STORAGE_DIR)) {
                        fill(new File(AppSettings.EXTERNAL_STORAGE_DIR), null, false, true);
                    } else if (dir == null || !dir.getAbsolutePath().equalsIgnoreCase(AppSettings.ROOT_DIR)) {
                        fill(new File(AppSettings.ROOT_DIR), null, false, true);
                    }
                } catch (Exception e) {
                    if (dir == null || !dir.getAbsolutePath().equalsIgnoreCase(AppSettings.ROOT_DIR)) {
                        fill(new File(AppSettings.ROOT_DIR), null, false, true);
                    }
                }

                // Operator precedence makes this "dir is null, or dir has neither default prefix",
                // so the not-found toast is skipped for the two default prefixes. When dir is
                // null, the message is formatted with an empty name.
                if (dir == null || !dir.getAbsolutePath().startsWith("/DEFAULT_TRACKS_DIR")
                        && !dir.getAbsolutePath().startsWith("/DEFAULT_SCREENSHOTS_DIR")) {
                    Toast.makeText(getActivity(), String.format(getActivity().getString(R.string.dialog_directory_doesnt_exist),
                                                                dir != null ? "\"" + dir.getAbsolutePath() + "\" " : ""),
                            Toast.LENGTH_SHORT)
                         .show();
                }
            } else {
                File[] dirEntries = null;
                try {
                    // A failing or unreadable listing leaves dirEntries null, which produces a
                    // list with only the synthetic entries.
                    dirEntries = dir.listFiles();
                } catch (Exception e) {
                    // Intentionally left blank
                }

                generateDirectoryButtons(dir);

                ArrayList<ListItemFile> fileList = new ArrayList<>();

                ArrayList<ListItemFile> directoryList = new ArrayList<>();

                // These counters are reset before the loop because they describe only the entries
                // shown now. updateSelectedFiles reads them at the end of fill.
                mSelectedFilesInCurrentDir = 0;
                mOpenedFilesInCurrentDir = 0;

                try {
                    if (dirEntries != null) {
                        for (File file : dirEntries) {
                            ListItemFile item = getListItem(file);
                            // getListItem returns null for entries the current filter rejects, so
                            // those are neither shown nor counted.
                            if (item == null) {
                                continue;
                            }

                            if (file.isDirectory()) {
                                directoryList.add(item);
                            } else {
                                if (mCheckedFiles.contains(file.getAbsolutePath())) {
                                    mSelectedFilesInCurrentDir++;
                                }

                                // Counts files already opened elsewhere; this relies on the
                                // activity held in AppState being set.
                                if (AppState.getInstance().mFileBrowserActivity.isFileOpened(file.getAbsolutePath())) {
                                    mOpenedFilesInCurrentDir++;
                                }

                                fileList.add(item);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Intentionally left blank
                }

                // Fix the appearance of the internal storage directory
                File internalStorageDirFile = new File(AppSettings.EXTERNAL_STORAGE_DIR);

                // When showing the parent of the internal storage directory, that directory is
                // added if the listing did not include it. This keeps the storage reachable even
                // when its parent cannot be listed.
                if (dir.equals(internalStorageDirFile.getParentFile())) {
                    boolean found = false;

                    for (ListItemFile dirItem : directoryList) {
                        if (dirItem.getFile().equals(internalStorageDirFile)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        directoryList.add(getListItem(internalStorageDirFile));
                    }
                }


                // Fix the appearance of the external storage directories
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        && dir.equals(new File("/storage/"))) {
                    File[] externalStoragesDirsFiles = ContextCompat.getExternalFilesDirs(getActivity(), null);
                    for (File externalStorageDirFile : externalStoragesDirsFiles) {
                        if (externalStorageDirFile != null
                                && externalStorageDirFile.getAbsolutePath().startsWith("/storage/")) {
                            String path = externalStorageDirFile.getAbsolutePath();
                            // Index 9 is just past "/storage/", so this finds the slash that ends
                            // the volume name. Example: "/storage/sd1/Android/data/x/files" gives
                            // index 12 and root "/storage/sd1".
                            int index = path.indexOf("/", 9);
                            if (index > -1) {
                                File externalStorageRoot = new File(path.substring(0, index));

                                if (dir.equals(externalStorageRoot.getParentFile())) {
                                    boolean found = false;

                                    for (ListItemFile dirItem : directoryList) {
                                        if (dirItem.getFile().equals(externalStorageRoot)) {
                                            found = true;
                                            break;
                                        }
                                    }

                                    if (!found) {
                                        directoryList.add(getListItem(externalStorageRoot));
                                    }
                                }
                            }
                        }
                    }
                }

                // Sort the file list
                if (mFilterType == FileBrowserFilterType.TRACKS) {
                    Collections.sort(directoryList, new ListItemFile.ListItemFileComparator());
                    Collections.sort(fileList, new ListItemFile.ListItemFileComparator());
                } else {
                    Collections.sort(directoryList);
                    Collections.sort(fileList);
                }

                directoryList.addAll(fileList);

                // Set the list of files to the adapter
                if (!dir.getAbsolutePath().equalsIgnoreCase(AppSettings.ROOT_DIR)) {
                    directoryList.add(0, new ListItemFile(this,
                                                          getActivity(),
                                                          dir.getParentFile(),
                                                          getActivity().getString(R.string.other_parent_directory),
                                                          getActivity().getString(R.string.file_browser_parent_directory),
                                                          "",
                                                          dir.getParent(),
                                                          "directory_up",
                                                          mItemLayoutResId));
                }

                ArrayList values = new ArrayList<>(directoryList);
                // getHiglighted picks which row the adapter marks with a background; -1 means
                // none, and it also drives the jump to mShowFilePath below.
                int highlighted = getHiglighted(values);
                mAdapter = new ListItemArrayAdapter(getActivity(),
                                                    values,
                                                    highlighted,
                                                    ListItemArrayAdapter.HIGLIGHT_MODE_BACKGROUND);
                mListView.setAdapter(mAdapter);

                // The directory becomes current only after a successful listing. Together with the
                // fallbacks above, this means current is always a directory that existed when it
                // was shown.
                getSettings().setCurrentDir(dir);
                // Clears the reload flag of the fragment registered in AppState, so onResume will
                // not refill again for this change.
                AppState.getInstance().mFileBrowserFragment.mNeedsReload = false;

                mAllFilesInCurrentDir = fileList.size();

                // The jump to a requested file happens once: after scrolling to its highlighted
                // row, mShowFilePath is cleared so that later refills keep their saved offsets.
                if (mShowFilePath != null) {
                    if (highlighted > -1) {
                        mListView.setSelectionFromTop(highlighted, 0);
                    }

                    mShowFilePath = null;
                }

                // Check permissions and write ability to the selected directory
                if (checkWritable && canTryWriteFile(dir) && !FileSystem.canWriteFile(dir)) {
                    // On Android 7 to 9, this asks for access to the whole volume that holds the
                    // directory through the scoped access intent, with persistable write rights.
                    // Request code REQUEST_CODE_GRANT_WRITE_URI_PERMISSION is shared with the document-tree picker below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N // Request SD card permission
                            && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                        StorageManager sm = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
                        StorageVolume sv = sm.getStorageVolume(dir);
                        if (sv != null) {
                            Intent intent = sv.createAccessIntent(null);
                            if (intent != null) {
                                try {
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                                    startActivityForResult(intent, AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION);
                                } catch (Exception e) {
                                    // Intentionally left blank
                                }
                            }
                        }
                    } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q
                            || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { // Request SD card permission on Android 10 or earlier
                        ContentResolver cr = getActivity().getContentResolver();

                        // Skip the request if a persisted write permission already covers the directory
                        boolean hasWritePermission = false;
                        List<UriPermission> uriPermissions = cr.getPersistedUriPermissions();
                        for (UriPermission uriPermission : uriPermissions) {
                            if (uriPermission.isWritePermission()
                                    && FileSystem.createDocumentFileDir(getActivity(), uriPermission.getUri(), dir) != null) {
                                hasWritePermission = true;
                                break;
                            }
                        }

                        if (!hasWritePermission) {
                            try {
                                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION);
                            } catch (Exception e) {
                                // Intentionally left blank
                            }
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R // Request "Manage External Storage" permission
                            && !Environment.isExternalStorageManager()) {
                        final SimpleCallback manageExternalStorageCallback = new SimpleCallback() {

                            @Override
                            public void call() {
                                try {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                    intent.setData(Uri.fromParts("package",
                                                                 "com.velsarel.android.app.gpxviewer.pro",
                                                                 null));
                                    startActivityForResult(intent, AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                } catch (Exception e) {
                                    // Intentionally left blank
                                }
                            }
                        };

                        DisplayMetrics dm = Util.getDisplayMetrics(getActivity());
                        float scaleDensity = dm.scaledDensity;

                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.dialog_webview,
                                                     (ViewGroup) getActivity().findViewById(R.id.relativeLayout));
                        WebView webView = (WebView) view.findViewById(R.id.webView);
                        webView.setBackgroundColor(AppSettings.getInstance().getColor(R.attr.default_dialog_background));
                        webView.clearCache(true);
                        webView.clearHistory();
                        // The drawable base URL lets the HTML in the string resource refer to app
                        // drawables by relative name. The format arguments are the primary text
                        // color and two sizes divided by scaledDensity. For example, with
                        // scaledDensity 2.0 they become 32 and 15.
                        webView.loadDataWithBaseURL("file:///android_res/drawable/",
                                                    String.format(getString(R.string.dialog_storage_permission_info),
                                                                  Util.color2rgb(AppSettings.getInstance().getColor(R.attr.default_text_primary)),
                                                                  (int) (65 / scaleDensity),
                                                                  (int) (30 / scaleDensity)),
                                                    "text/html",
                                                    "utf-8",
                                                    null);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // The dialog cannot be cancelled, so the only way out is OK, which
                        // launches the settings screen.
                        builder.setCancelable(false);
                        builder.setView(view);
                        builder.setTitle(getString(R.string.dialog_important_information));
                        builder.setPositiveButton(getString(R.string.dialog_button_ok),
                                                  new DialogInterface.OnClickListener() {

                                                      @Override
                                                      public void onClick(DialogInterface dialog, int which) {
                                                          manageExternalStorageCallback.call();
                                                      }
                                                  });
                        builder.show();
                    }
                }
            }
        } else { // Search results
            // Search view: the breadcrumb shows the searched directory plus a trailing "Search
            // results" label.
            generateDirectoryButtons(getSettings().getSearchedDir(), true);

            mSelectedFilesInCurrentDir = 0;
            mOpenedFilesInCurrentDir = 0;

            ArrayList<ListItemFile> fileList = new ArrayList<>();
            // Stored hits that are now directories are skipped, so only files are listed. The
            // selected and opened counters are updated before the filter check, so they also
            // include hits the filter later drops.
            for (int i = 0; i < getSettings().mSearchedItems.size(); i++) {
                File file = new File(getSettings().mSearchedItems.get(i));
                if (file.isDirectory()) {
                    continue;
                }

                if (mCheckedFiles.contains(file.getAbsolutePath())) {
                    mSelectedFilesInCurrentDir++;
                }

                if (AppState.getInstance().mFileBrowserActivity.isFileOpened(file.getAbsolutePath())) {
                    mOpenedFilesInCurrentDir++;
                }

                ListItemFile item = getListItem(file);
                if (item == null) {
                    continue;
                }

                fileList.add(item);
            }

            // The total is the raw number of stored hits, not the number of rows shown.
            mAllFilesInCurrentDir = getSettings().mSearchedItems.size();

            // Sort the file list
            if (mFilterType == FileBrowserFilterType.TRACKS) {
                Collections.sort(fileList, new ListItemFile.ListItemFileComparator());
            } else {
                Collections.sort(fileList);
            }

            // The parent entry here leads to searchedDirParent and not to the searched directory.
            // It is added only when the searched directory is not the root and a parent is
            // recorded.
            if (getSettings().getSearchedDir() != null
                    && !getSettings().getSearchedDir().getAbsolutePath().equalsIgnoreCase(AppSettings.ROOT_DIR)
                    && getSettings().getSearchedDirParent() != null) {
                fileList.add(0, new ListItemFile(this,
                                                 getActivity(),
                                                 getSettings().getSearchedDir().getParentFile(),
                                                 getActivity().getString(R.string.other_parent_directory),
                                                 getActivity().getString(R.string.file_browser_parent_directory),
                                                 "",
                                                 getSettings().getSearchedDirParent().getAbsolutePath(),
                                                 "directory_up",
                                                 mItemLayoutResId));
            }


            ArrayList values = new ArrayList<>(fileList);
            int highlighted = getHiglighted(values);
            mAdapter = new ListItemArrayAdapter(getActivity(),
                                                values,
                                                highlighted,
                                                ListItemArrayAdapter.HIGLIGHT_MODE_BACKGROUND);
            mListView.setAdapter(mAdapter);
        }

        // Runs in both views, after the counters have been rebuilt.
        updateSelectedFiles();

        if (listener != null) {
            listener.onEnd();
        }
    }

    /**
     * Fill (refresh) the list of files from the current directory.
     * <p>
     * On start: Save scroll bar position
     * On end: Restore scroll bar position or jump to file
     */
    @Override
    public void fillAndScroll() {
        // The offset is saved in onStart and popped in onEnd, so a plain refresh puts the user
        // back where they were. Both steps are skipped when a file jump is pending, since the jump
        // sets the position itself.
        fill(new OnFillListener(mShowFilePath) {

            @Override
            public void onStart() {
                if (mShowFilePath == null) {
                    saveScrollbarPosition();
                }
            }

            @Override
            public void onEnd() {
                if (mShowFilePath == null) {
                    loadScrollbarPosition(); // restore the scroll bar position
                }
            }
        });
    }

    /**
     * Fill (refresh) the list of files from the current directory.
     */
    @Override
    public void fill(boolean restoreScrollbarPosition) {
        // Delegates with the current directory; true means the top saved offset is popped and
        // applied after the list is rebuilt.
        fill(getSettings().getCurrentDir(), restoreScrollbarPosition);
    }

    /**
     * Fill (refresh) the list of files from the dir directory.
     * <p>
     * On end: Restore scroll bar position or jump to file
     */
    private void fill(File dir, boolean restoreScrollbarPosition) {
        if (restoreScrollbarPosition) {
            // Only onEnd is used: the caller is expected to have pushed the position beforehand,
            // for example when a parent entry was clicked.
            fill(dir, new OnFillListener(mShowFilePath) {

                @Override
                public void onStart() {

                }

                @Override
                public void onEnd() {
                    if (mShowFilePath == null) {
                        loadScrollbarPosition();
                    }
                }
            }, true, true);
        } else {
            fill(dir, null, true, true);
        }
    }

    /**
     * Fill (refresh) the list of files from the dir directory (do not ask for writing rights).
     */
    @Override
    public void fillDontCheckWrite() {
        // Still asks for storage permission but skips the per-directory write request, so
        // refreshing does not reopen a grant dialog.
        fill(getSettings().getCurrentDir(), null, true, false);
    }

    /**
     * Set the home directory.
     */
    private void setHomeDir() {
        // An explicit non-empty mHomeDir wins. Otherwise the home directory follows the filter:
        // tracks pickers use mTracksDir, the screenshots picker uses mScreenshotsDir, and all
        // others use EXTERNAL_STORAGE_DIR.
        if (mHomeDir != null && !mHomeDir.equals("")) { // Set the current (now home) directory if it is set
            getSettings().setCurrentDir(new File(mHomeDir));
        } else {
            if (mFilterType == FileBrowserFilterType.TRACKS
                    || mFilterType == FileBrowserFilterType.DIRECTORY_TRACKS) {
                getSettings().setCurrentDir(new File(AppSettings.getInstance().mTracksDir));
            } else if (mFilterType == FileBrowserFilterType.DIRECTORY_SCREENSHOTS) {
                getSettings().setCurrentDir(new File(AppSettings.getInstance().mScreenshotsDir));
            } else {
                getSettings().setCurrentDir(new File(AppSettings.EXTERNAL_STORAGE_DIR));
            }
        }

        // A home directory that does not exist is created. If creation fails, the code falls back
        // to external storage and then to the root.
        if (!getSettings().getCurrentDir().exists()) {
            if (!FileSystem.mkDirs(getActivity(), getSettings().getCurrentDir())) {
                getSettings().setCurrentDir(new File(AppSettings.EXTERNAL_STORAGE_DIR));

                if (!getSettings().getCurrentDir().exists()) {
                    getSettings().setCurrentDir(new File(AppSettings.ROOT_DIR));
                }
            }
        }
    }

    /**
     * Static entry point so that code holding only the fragment instance can reset to the home
     * directory.
     */
    public static void applyHomeDir(FileBrowserFragment fragment) {
        fragment.setHomeDir();
    }

    /**
     * Set the start directory according to the settings.
     */
    private void setStartDir() {
        // When the last directory should be reopened, the stored start dir is used. If none is
        // stored, pickers for images or directories start in external storage and the others start
        // in the tracks directory. Otherwise the home directory applies.
        if (AppSettings.getInstance().mOpenLastDirectory) {
            if (AppSettings.getInstance().mFileBrowserStartDir != null) {
                getSettings().setCurrentDir(new File(AppSettings.getInstance().mFileBrowserStartDir));
            } else {
                if (mFilterType == FileBrowserFilterType.MARKER_IMAGES
                        || mFilterType == FileBrowserFilterType.DIRECTORY_TRACKS
                        || mFilterType == FileBrowserFilterType.DIRECTORY_SCREENSHOTS
                        || mFilterType == FileBrowserFilterType.DIRECTORY_EMPTY) {
                    getSettings().setCurrentDir(new File(AppSettings.EXTERNAL_STORAGE_DIR));
                } else {
                    getSettings().setCurrentDir(new File(AppSettings.getInstance().mTracksDir));
                }
            }
        } else {
            setHomeDir();
        }
    }

    /**
     * Static entry point used by the permission listeners in fill to apply the start directory on
     * first run.
     */
    public static void applyStartDir(FileBrowserFragment fragment) {
        fragment.setStartDir();
    }

    /**
     * Generate directory buttons to navigate the file system.
     */
    public void generateDirectoryButtons(File current) {
        generateDirectoryButtons(current, false);
    }

    /**
     * Generate directory buttons to navigate the file system.
     */
    @Override
    public void generateDirectoryButtons(File current, boolean searchResults) {
        // Leading and trailing slashes are stripped before splitting, so no empty segments appear;
        // for example "/storage/emulated/0" becomes ["storage","emulated","0"]. The root path
        // itself is left as is.
        String rootDir = current != null ? current.getAbsolutePath() : AppSettings.ROOT_DIR;
        if (!rootDir.equalsIgnoreCase(AppSettings.ROOT_DIR)) {
            rootDir = current.getAbsolutePath();
            rootDir = Text.deleteLastSlash(rootDir);
            rootDir = Text.deleteFirstSlash(rootDir);
        }

        // The bar is rebuilt from scratch on every fill, so old segment buttons never remain.
        mLinearLayoutDirectoryPath.removeAllViews();

        String currentPath = File.separator;
        String[] fileDirs = rootDir.split(currentPath);

        int fDirsLength = fileDirs.length;
        // fDirsLength counts segments without the root, so fRemaining tells how many directory
        // levels the button is above the current one. For the three-segment example, "/" gets 3,
        // "storage" 2, "emulated" 1 and "0" itself 0.
        fileDirs = addRootElement(fileDirs);

        for (int i = 0; i < fileDirs.length + (searchResults ? 1 : 0); i++) {
            if (i > 0 && i < fileDirs.length) {
                // currentPath grows one segment per step, so each button targets the path from the
                // root down to its own segment.
                currentPath = currentPath + File.separator + fileDirs[i];
            }

            final String fCurrentPath = currentPath;
            final int fRemaining = fDirsLength - i;

            // Each segment gets up to two views: a separator, then the segment button. The first
            // two steps (the root "/" and the first segment) add only the button, because a
            // separator there would repeat the root slash.
            for (int j = 0; j < 2; j++) {
                TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                                                                               TableLayout.LayoutParams.WRAP_CONTENT,
                                                                               1f);

                int padding = Util.dpToPx(Util.getDisplayMetrics(getActivity()), 10, false);

                TextView tv = new TextView(getActivity());
                tv.setLayoutParams(params);
                tv.setPadding(padding, padding, padding, padding);
                tv.setTextSize(14);
                tv.setTextColor(AppSettings.getInstance().getColor(R.attr.default_text_primary_darker));
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                tv.setBackgroundColor(0x00000000);

                if (j == 0 && i > 1) { // path separator
                    tv.setText(File.separator);
                } else if (searchResults && i == fileDirs.length) { // "Search results" text
                    tv.setText(getActivity().getString(R.string.file_browser_search_results));
                } else { // directory
                    tv.setText(fileDirs[i]);
                    tv.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
                    tv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // A breadcrumb click leaves search mode and opens that ancestor. On
                            // end, fRemaining saved offsets are popped at once, so the ancestor
                            // reopens at the offset recorded when it was left.
                            getSettings().mSearchedItems = null;
                            fillWithListener(FileBrowserFragment.this, new File(fCurrentPath), new OnFillListener() {

                                         @Override
                                         public void onStart() {

                                         }

                                         @Override
                                         public void onEnd() {
                                             restoreScrollbarPosition(FileBrowserFragment.this, fRemaining);
                                         }
                                     },
                                     true,
                                     true);
                        }
                    });
                }

                mLinearLayoutDirectoryPath.addView(tv);

                if (i <= 1) {
                    break;
                }
            }
        }

        // Posted so the scroll runs after layout, when the new width is known, keeping the deepest
        // segment visible.
        mScrollViewDirectoryPath.post(new Runnable() { // Scroll to the right side

            @Override
            public void run() {
                mScrollViewDirectoryPath.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Prepend the root directory element.
     */
    private String[] addRootElement(String[] fileDirs) {
        // The root separator is put in front, giving a new array one longer than the input.
        String[] tmpFileDir = new String[fileDirs.length + 1];
        tmpFileDir[0] = File.separator;
        System.arraycopy(fileDirs, 0, tmpFileDir, 1, fileDirs.length);
        return tmpFileDir;
    }

    /**
     * Check if it is possible to try to write to the file.
     */
    private boolean canTryWriteFile(File file) {
        // Only real folders below /storage/ qualify. /storage and /storage/emulated themselves,
        // with or without a trailing slash, are excluded, since those are containers rather than
        // volumes.
        return file.getAbsolutePath().startsWith("/storage/") && !file.getAbsolutePath().equalsIgnoreCase("/storage")
                && !file.getAbsolutePath().equalsIgnoreCase("/storage/")
                && !file.getAbsolutePath().equalsIgnoreCase("/storage/emulated") && !file.getAbsolutePath().equalsIgnoreCase("/storage/emulated/");
    }

    /**
     * Save the position of the scroll bar.
     */
    @Override
    public void saveScrollbarPosition() {
        // Records the first visible row and the pixel offset of its top. The offset is 0 for an
        // empty list. The current directory is stored as last dir so that onCreateView can tell
        // whether the stack still fits.
        int index = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        getSettings().mScrollbarPositions.add(new ScrollbarPosition(index, top));
        getSettings().setLastDir(getSettings().getCurrentDir());
    }

    /**
     * Load the position of the scroll bar.
     */
    private void loadScrollbarPosition(int count) {
        // Takes the entry count positions from the top and removes the top count entries,
        // including that one. Example: size 5 and count 2 restore entry 3 and leave size 3. If
        // count is larger than the stack, nothing happens.
        if (getSettings().mScrollbarPositions.size() > 0) {
            if (count > 0 && getSettings().mScrollbarPositions.size() - count >= 0) {
                ScrollbarPosition position = getSettings().mScrollbarPositions.get(
                        getSettings().mScrollbarPositions.size() - count);
                int last = getSettings().mScrollbarPositions.size() - 1;
                for (int i = last;
                     i > last - count
                             && getSettings().mScrollbarPositions.size() > 0;
                     i--) {
                    getSettings().mScrollbarPositions.remove(i);
                }
                mListView.setSelectionFromTop(position.mIndex, position.mTop);
            }
        }
    }

    /**
     * Load the position of the scroll bar.
     */
    @Override
    public void loadScrollbarPosition() {
        // One level up: pops and applies the most recent offset.
        loadScrollbarPosition(1);
    }


    /**
     * Routes list taps: files go to onFileClick, while directories and the parent entry trigger a
     * refill. Every navigation click leaves search mode.
     */
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final ListItemFile item = (ListItemFile) mAdapter.getItem(position);

            // Rows with no description have no target path, for example a parent entry whose
            // parent is null, so the tap is ignored.
            if (item.getDescription() == null || item.getDescription().equals("")) {
                return;
            }

            if (!item.getImageRes().startsWith("directory_icon") && !item.getImageRes().equals("directory_up")) { // a file was clicked
                onFileClick(item);
            } else { // directory was clicked
                // Only a descent pushes a position, and only "directory_up" pops one. This keeps
                // the stack depth in step with how far the user has gone below where it started.
                if (item.getImageRes().startsWith("directory_icon")) {
                    saveScrollbarPosition();
                }

                getSettings().mSearchedItems = null;

                File fCurDir = new File(item.getDescription());
                boolean restoreScrollbarPosition = item.getImageRes().equals("directory_up");
                fillDirectory(FileBrowserFragment.this, fCurDir, restoreScrollbarPosition);
            }
        }
    };

    /**
     * Static wrappers let listeners and other code reach the private fill and restore methods
     * through an instance.
     */
    public static void fillDirectory(FileBrowserFragment fragment, File dir, boolean restoreScrollbarPosition) {
        fragment.fill(dir, restoreScrollbarPosition);
    }

    public static void fillWithListener(FileBrowserFragment fragment,
                                        File dir,
                                        OnFillListener listener,
                                        boolean checkPermissions,
                                        boolean checkWritable) {
        fragment.fill(dir, listener, checkPermissions, checkWritable);
    }

    public static void restoreScrollbarPosition(FileBrowserFragment fragment, int count) {
        fragment.loadScrollbarPosition(count);
    }

    /**
     * Handle the return key.
     */
    public void onBackPressed() {
        if (getActivity() == null) {
            return;
        }

        // Without a complete search context, back goes up one level and restores its offset, or
        // closes the activity at the root or when there is no parent. In search mode, back leaves
        // the results and opens the searched directory's parent.
        if (getSettings().mSearchedItems == null
                || getSettings().getSearchedDir() == null
                || getSettings().getSearchedDirParent() == null) {
            if (getSettings().getCurrentDir() == null
                    || getSettings().getCurrentDir().getAbsolutePath().equalsIgnoreCase(AppSettings.ROOT_DIR)
                    || getSettings().getCurrentDir().getParent() == null) {
                getActivity().finish();
            } else {
                getSettings().mSearchedItems = null;
                fill(new File(getSettings().getCurrentDir().getParent()), true);
            }
        } else {
            getSettings().mSearchedItems = null;
            fill(new File(getSettings().getSearchedDirParent().getAbsolutePath()), true);
        }
    }

    /**
     * Return the results of the permission requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The wrapper gets the result first so that its grant listeners from fill run before the
        // base handling.
        mRequestPermissionsWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Refresh all data.
     */
    @Override
    public void onResume() {
        super.onResume();

        // mViewCreated blocks a second fill during first creation, because onViewCreated has
        // already filled.
        if (mViewCreated && AppState.getInstance().mFileBrowserFragment.mNeedsReload) {
            fillAndScroll();
        }
    }

    /**
     * Called immediately after onCreateView(LayoutInflater, ViewGroup, Bundle)
     * has returned, but before any saved state has been restored in to the view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The first fill restores the top saved offset, so a recreated browser reopens where it
        // was.
        fill(getSettings().getCurrentDir(), true);

        if (!isDialog()) {
            // The back key reaches this fragment as a local broadcast, which is used only when the
            // fragment is not a dialog.
            mBroadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("FILE_BROWSER_ACTION_BACK_PRESSED")) {
                        FileBrowserFragment.this.onBackPressed();
                    }
                }
            };
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver,
                                                                              new IntentFilter(
                                                                                      "FILE_BROWSER_ACTION_BACK_PRESSED"));
        }

        // Set last, so onResume cannot refill until the first fill and the receiver registration
        // are done.
        mViewCreated = true;
    }

    /**
     * Destroys views previously created by onCreateView()
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mViewCreated = false;

        // A retained dialog drops its dismiss message so it is not sent after the view is gone.
        // Otherwise the current offset is pushed so the next onViewCreated can pop it.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        } else {
            saveScrollbarPosition();
        }

        if (mBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        }
    }

    @Override
    public void sort() {
        // Rows come from the file_sort array and are mapped to FileBrowserSortType by ordinal in
        // both directions, so the array must list the entries in the same order as the enum.
        final String[] sortArray = getResources().getStringArray(R.array.file_sort);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_sort, null);
        dialog.setView(view);

        dialog.setTitle(getActivity().getString(R.string.file_browser_menu_sort));

        final ListView list = (ListView) view.findViewById(android.R.id.list);
        final CheckBox checkbox = (CheckBox) view.findViewById(R.id.reverse_order);
        checkbox.setChecked(AppSettings.getInstance().mFileBrowserReverseSorting);

        final OneRowAdapter adapter = new OneRowAdapter(getActivity(),
                                                        sortArray,
                                                        AppSettings.getInstance().mFileBrowserSort.ordinal(),
                                                        R.layout.row_one_row);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping a row only moves the highlight; nothing is saved until OK.
                adapter.setHighlighted(i);
                adapter.notifyDataSetChanged();
            }
        });
        list.setDivider(null);

        dialog.setNegativeButton(R.string.dialog_button_cancel, null);
        dialog.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface d, int which) {
                // OK stores the chosen sort type and the reverse flag in the shared settings and
                // marks the favorites browser for reload. It then refills this list so the new
                // order shows.
                AppSettings.getInstance().mFileBrowserSort = FileBrowserSortType.values()[adapter.getHighlighted()];
                AppSettings.getInstance().mFileBrowserReverseSorting = checkbox.isChecked();
                AppState.getInstance().mFavoritesBrowserFragment.mNeedsReload = true;

                d.dismiss();

                fill();
            }
        });

        dialog.show();
    }
}
