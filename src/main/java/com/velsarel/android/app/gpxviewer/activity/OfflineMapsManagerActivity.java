/*
 * Lists the offline maps on the device and, in a second mode, a remote catalogue of containers and
 * maps that can be downloaded. Row taps, menu entries and the add button turn into download,
 * update, delete or cancel requests that all feed one OfflineMapsWorkerTask, which drains its
 * queues in the background while the affected rows show progress. fill() rebuilds the adapter from
 * mOfflineMapsDownloaded, mOfflineMapsRemote and the worker queues, and a separate thread then
 * fetches row icons. Changing the storage directory goes through setOfflineMapsDir, an optional
 * storage access request handled in onActivityResult, and MoveOfflineMapsDirTask. Mode, container
 * and catalogue survive recreation through the saved instance state, while scroll positions are
 * kept as a stack in AppState.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParamReturn;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.enumeration.OfflineMapDataType;
import com.velsarel.android.app.gpxviewer.enumeration.OfflineMapsManagerShowMode;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserBaseFragment;
import com.velsarel.android.app.gpxviewer.fragment.FileBrowserFragment;
import com.velsarel.android.app.gpxviewer.model.ListItemOfflineMap;
import com.velsarel.android.app.gpxviewer.model.OfflineMapsDownloaded;
import com.velsarel.android.app.gpxviewer.model.OfflineMapsRemote;
import com.velsarel.android.app.gpxviewer.model.ScrollbarPosition;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Connectivity;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.DiskCache;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.FileSystemBase;
import com.velsarel.android.app.gpxviewer.util.Network;
import com.velsarel.android.app.gpxviewer.util.Text;
import com.velsarel.android.app.gpxviewer.util.Util;
import com.velsarel.android.app.gpxviewer.worker.OfflineMapsRemoteLoaderTask;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Receives the directory chosen in the picker fragment through onFileBrowserBaseComplete. Every
 * list row is a ListItemOfflineMap whose id is matched against mOfflineMapsDownloaded,
 * mOfflineMapsRemote and the worker queues, so one id must mean the same map in the downloaded and
 * the remote model.
 */
public class OfflineMapsManagerActivity extends AppCompatActivity
        implements FileBrowserBaseFragment.OnCompleteListener {
    
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate: ARG_MODE holds the
     * ordinal of mShowMode, ARG_CURRENT_CONTAINER the container id and ARG_OFFLINE_MAPS the
     * compressed JSON of the remote catalogue.
     */
    public static final String ARG_MODE = "ARG_MODE";
    public static final String ARG_CURRENT_CONTAINER = "ARG_CURRENT_CONTAINER";
    public static final String ARG_OFFLINE_MAPS = "ARG_OFFLINE_MAPS";
    
    public Toolbar mToolbarActionbar = null;
    public ListView mListView = null;
    public ListItemArrayAdapter mAdapter = null;
    public ProgressBar mProgressBarStorageSpace = null;
    public TextView mTextViewStorageSpace = null;
    /**
     * Stays null until onCreateOptionsMenu runs, so fill checks it before toggling the update-all
     * item.
     */
    public Menu mMenu = null;
    public FloatingActionButton mFab = null;
    
    /**
     * True between onResume and onPause; the remote loader's failure listener shows its error
     * dialog only while this is set, so an error arriving while paused is dropped.
     */
    public boolean mIsApplicationInForeground = false;
    
    /**
     * Background work owned by the activity; onDestroy marks each of these tasks as destroyed,
     * cancels it and nulls the field.
     */
    public OfflineMapsRemoteLoaderTask mOfflineMapsRemoteLoaderTask = null;
    public MoveOfflineMapsDirTask mMoveOfflineMapsDirTask = null;
    public OfflineMapsWorkerTask mOfflineMapsWorkerTask = null;
    /**
     * Replaced on every call to downloadAndShowIcons, which first interrupts the previous thread
     * so only the newest list gets its icons.
     */
    public Thread mDownloadAndShowIconsThread = null;
    
    /**
     * Destination of a directory move that first needs the user to grant storage access;
     * setOfflineMapsDir stores it before launching the request and onActivityResult reads it when
     * the grant comes back.
     */
    public File mOfflineMapsDir = null;
    
    /**
     * DOWNLOADED lists maps on the device plus queued downloads; REMOTE browses the catalogue one
     * container level at a time.
     */
    public OfflineMapsManagerShowMode mShowMode = OfflineMapsManagerShowMode.DOWNLOADED;
    /**
     * Container whose children are listed in REMOTE mode; -1 stands for the catalogue root and is
     * the value at which onBack leaves REMOTE mode.
     */
    public int mCurrentContainerId = -1;
    
    /**
     * Null until the remote loader succeeds or onCreate restores it from saved state; DOWNLOADED
     * mode works without it, only without catalogue counterparts for update detection.
     */
    public OfflineMapsRemote mOfflineMapsRemote = null;
    /**
     * Replaced wholesale by loadOfflineMapsDownloaded, so map objects fetched from an earlier
     * instance keep the data they had when fetched.
     */
    public OfflineMapsDownloaded mOfflineMapsDownloaded = new OfflineMapsDownloaded();
    
    /**
     * Ties the storage access result in onActivityResult to a pending directory move.
     */
    public static final int REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_CHANGE_OFFLINE_MAPS_DIR = 5005;
    
    /**
     * Row taps. In DOWNLOADED mode a row may stand for a downloaded map, a queued download with no
     * local copy, or both; in REMOTE mode a row is either a container to open or a catalogue map
     * to fetch.
     */
    public AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListItemOfflineMap item = (ListItemOfflineMap) mAdapter.getItem(position);
            if (mShowMode == OfflineMapsManagerShowMode.DOWNLOADED) {
                final OfflineMapsDownloaded.OfflineMap offlineMapDownloaded =
                        mOfflineMapsDownloaded.getOfflineMapById(item.getId());
                // The catalogue counterpart is optional because the catalogue may not be loaded.
                final OfflineMapsRemote.OfflineMap offlineMapRemote;
                if (mOfflineMapsRemote != null) {
                    offlineMapRemote = mOfflineMapsRemote.getOfflineMapById(item.getId());
                }
                else {
                    offlineMapRemote = null;
                }
                
                // Queue membership only counts while the worker is running; a finished or never
                // started task is treated as having empty queues.
                boolean isInDownloadQueue = false;
                if (mOfflineMapsWorkerTask != null
                        && mOfflineMapsWorkerTask.getStatus() == AsyncTask.Status.RUNNING) {
                    if (offlineMapRemote != null) {
                        isInDownloadQueue = mOfflineMapsWorkerTask.isInDownloadQueue(offlineMapRemote.mId);
                    }
                }
                boolean isInDeleteQueue = false;
                if (mOfflineMapsWorkerTask != null
                        && mOfflineMapsWorkerTask.getStatus() == AsyncTask.Status.RUNNING) {
                    if (offlineMapDownloaded != null) {
                        isInDeleteQueue = mOfflineMapsWorkerTask.isInDeleteQueue(offlineMapDownloaded.mId);
                    }
                }
                
                // A map waiting in either queue gets no menu: tapping it withdraws it from that
                // queue instead, so the row works as a toggle.
                if (offlineMapDownloaded != null) {
                    if (!isInDownloadQueue && !isInDeleteQueue) {
                        CharSequence[] options;
                        // The update entry is offered only when a catalogue entry exists and
                        // isOfflineMapUpdateAvailable reports true for the pair; otherwise delete
                        // is the only option.
                        if (offlineMapRemote != null
                                && OfflineMapsDownloaded.isOfflineMapUpdateAvailable(offlineMapDownloaded, offlineMapRemote)) {
                            options = new CharSequence[] {
                                    getString(R.string.offline_maps_manager_menu_update_offline_map),
                                    getString(R.string.offline_maps_manager_menu_delete_offline_map)
                            };
                        }
                        else {
                            options = new CharSequence[] {getString(R.string.offline_maps_manager_menu_delete_offline_map)};
                        }
                        
                        AlertDialog.Builder builder = new AlertDialog.Builder(OfflineMapsManagerActivity.this);
                        builder.setTitle(item.getName())
                                .setItems(options, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The tapped index is read against the option count. With
                                        // two options 0 means update and 1 delete; with one option
                                        // 0 means delete. For example, length 1 and which 0 fails
                                        // the first test and reaches the delete branch through
                                        // which == 0.
                                        if (options.length == 2 && which == 0) {
                                            downloadOrUpdateOfflineMap(offlineMapRemote);
                                        }
                                        else if ((options.length == 2 && which == 1)
                                                || which == 0) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(OfflineMapsManagerActivity.this);
                                            builder.setMessage(String.format(getString(
                                                    R.string.dialog_confirm_delete_offline_map), offlineMapDownloaded.mName));
                                            // Deletion starts only after this second confirmation;
                                            // answering no leaves everything as it was.
                                            builder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    deleteOfflineMap(offlineMapDownloaded);
                                                }
                                            });
                                            builder.setNegativeButton(getString(R.string.dialog_button_no), null);
                                            builder.show();
                                        }
                                    }
                                });
                        builder.show();
                    }
                    else {
                        if (isInDownloadQueue) {
                            if (offlineMapRemote != null) {
                                cancelDownloadOrUpdateOfflineMap(offlineMapRemote);
                            }
                        }
                        else if (isInDeleteQueue) {
                            cancelDeleteOfflineMap(offlineMapDownloaded);
                        }
                    }
                }
                else if (offlineMapRemote != null) {
                    if (isInDownloadQueue) {
                        cancelDownloadOrUpdateOfflineMap(offlineMapRemote);
                    }
                }
            }
            else {
                // The id is tried as a container first and only then as a map, so the first lookup
                // decides whether the tap navigates or acts on a map.
                OfflineMapsRemote.Container container = mOfflineMapsRemote.getContainerById(item.getId());
                if (container != null) {
                    // The scroll position is pushed before the list is replaced so onBack can pop
                    // it when coming back to this level.
                    saveScrollbarPosition();
                    mCurrentContainerId = container.mId;
                    fill();
                }
                else {
                    final OfflineMapsRemote.OfflineMap offlineMapRemote = mOfflineMapsRemote.getOfflineMapById(item.getId());
                    if (offlineMapRemote != null) {
                        // A map larger than the free space in the offline maps directory is
                        // refused up front. For example, 300 MB free against a total size of 450
                        // MB shows the not-enough-space dialog and queues nothing.
                        if (FileSystem.getFreeStorage(AppSettings.getInstance().getOfflineMapsDir().getAbsolutePath())
                                < offlineMapRemote.getTotalSize()) {
                            Dialog.showOkDialog(OfflineMapsManagerActivity.this,
                                    R.string.dialog_failure_download_offline_map_not_enough_space);
                        }
                        else {
                            final OfflineMapsDownloaded.OfflineMap offlineMapDownloaded =
                                    mOfflineMapsDownloaded.getOfflineMapById(item.getId());
                            
                            boolean isInDownloadQueue = false;
                            if (mOfflineMapsWorkerTask != null
                                    && mOfflineMapsWorkerTask.getStatus() == AsyncTask.Status.RUNNING) {
                                isInDownloadQueue = mOfflineMapsWorkerTask.isInDownloadQueue(offlineMapRemote.mId);
                            }
                            
                            // When an update is available the tap toggles: a map not yet queued is
                            // queued for update, a queued one is cancelled.
                            if (OfflineMapsDownloaded.isOfflineMapUpdateAvailable(offlineMapDownloaded, offlineMapRemote)) {
                                if (!isInDownloadQueue) {
                                    downloadOrUpdateOfflineMap(offlineMapRemote);
                                }
                                else {
                                    cancelDownloadOrUpdateOfflineMap(offlineMapRemote);
                                }
                            }
                            else {
                                // A current local copy is not fetched again; the tap either
                                // withdraws a pending delete of it or tells the user it is already
                                // present.
                                if (mOfflineMapsDownloaded.isOfflineMapDownloaded(offlineMapRemote)) {
                                    if (mOfflineMapsWorkerTask != null
                                            && mOfflineMapsWorkerTask.getStatus() == AsyncTask.Status.RUNNING
                                            && mOfflineMapsWorkerTask.isInDeleteQueue(offlineMapRemote.mId)) {
                                        cancelDeleteOfflineMap(offlineMapDownloaded);
                                    }
                                    else {
                                        Dialog.showOkDialog(OfflineMapsManagerActivity.this,
                                                String.format(getString(R.string.dialog_offline_map_already_downloaded),
                                                        offlineMapRemote.mName));
                                    }
                                }
                                else {
                                    // Never downloaded: the tap queues the download or, if it is
                                    // already queued, cancels it.
                                    if (!isInDownloadQueue) {
                                        downloadOrUpdateOfflineMap(offlineMapRemote);
                                    }
                                    else {
                                        cancelDownloadOrUpdateOfflineMap(offlineMapRemote);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };
    
    /**
     * Switches to the catalogue view, loading the catalogue first when it is missing. Nothing else
     * happens while the mHasOldOfflineMaps dialog is shown, and without a connection only an error
     * dialog appears.
     */
    private void addNewOfflineMap() {
        if (!showDialogAboutOldOfflineMaps()) {
            if (mOfflineMapsRemote == null) {
                if (Connectivity.isConnected(OfflineMapsManagerActivity.this)) {
                    loadOfflineMapsRemote(new SimpleCallback() {
                        @Override
                        public void call() {
                            setRemoteMode();
                        }
                    });
                }
                else {
                    Dialog.showOkDialog(OfflineMapsManagerActivity.this,
                            R.string.dialog_not_connected_to_internet);
                }
            }
            else {
                setRemoteMode();
            }
        }
    }
    
    /**
     * Withdraws a queued delete; when the worker is not running there is no queue, so nothing is
     * done.
     */
    private void cancelDeleteOfflineMap(OfflineMapsDownloaded.OfflineMap offlineMapDownloaded) {
        if (mOfflineMapsWorkerTask != null
                && mOfflineMapsWorkerTask.getStatus() == AsyncTask.Status.RUNNING) {
            mOfflineMapsWorkerTask.removeFromDeleteQueue(offlineMapDownloaded);
        }
    }
    
    /**
     * Withdraws a queued download or signals cancellation of the one in progress; a stopped worker
     * is left alone.
     */
    private void cancelDownloadOrUpdateOfflineMap(OfflineMapsRemote.OfflineMap offlineMapRemote) {
        if (mOfflineMapsWorkerTask != null
                && mOfflineMapsWorkerTask.getStatus() == AsyncTask.Status.RUNNING) {
            mOfflineMapsWorkerTask.removeFromDownloadQueue(offlineMapRemote);
        }
    }
    
    /**
     * Queues every downloaded map for deletion. When the delete queue becomes as long as the list
     * of downloaded maps, the worker wipes the directories in one pass instead of deleting map by
     * map.
     */
    private void deleteAllOfflineMaps() {
        if (!showDialogAboutOldOfflineMaps()) {
            if (mOfflineMapsWorkerTask != null
                    && mOfflineMapsWorkerTask.getStatus() == AsyncTask.Status.RUNNING) {
                for (OfflineMapsDownloaded.OfflineMap offlineMap: mOfflineMapsDownloaded.mOfflineMaps) {
                    mOfflineMapsWorkerTask.addToDeleteQueue(offlineMap);
                }
            }
            else {
                // An AsyncTask instance can only be executed once, so a finished worker is
                // replaced by a new one rather than restarted.
                mOfflineMapsWorkerTask = new OfflineMapsWorkerTask();
                for (OfflineMapsDownloaded.OfflineMap offlineMap: mOfflineMapsDownloaded.mOfflineMaps) {
                    mOfflineMapsWorkerTask.addToDeleteQueue(offlineMap);
                }
                mOfflineMapsWorkerTask.execute();
            }
        }
    }
    
    /**
     * Adds to the running worker's queue or starts a new worker holding just this map;
     * addToDeleteQueue ignores maps already queued.
     */
    private void deleteOfflineMap(OfflineMapsDownloaded.OfflineMap offlineMapDownloaded) {
        if (mOfflineMapsWorkerTask != null
                && mOfflineMapsWorkerTask.getStatus() == AsyncTask.Status.RUNNING) {
            mOfflineMapsWorkerTask.addToDeleteQueue(offlineMapDownloaded);
        }
        else {
            mOfflineMapsWorkerTask = new OfflineMapsWorkerTask();
            mOfflineMapsWorkerTask.addToDeleteQueue(offlineMapDownloaded);
            mOfflineMapsWorkerTask.execute();
        }
    }
    
    /**
     * Fetches icons for the rows currently in mAdapter on a separate thread and applies each one
     * on the UI thread. Icons already present in the disk cache are not downloaded again.
     */
    private void downloadAndShowIcons() {
        if (mDownloadAndShowIconsThread != null) {
            mDownloadAndShowIconsThread.interrupt();
        }
        mDownloadAndShowIconsThread = new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    // Interruption is only checked between rows, so a row whose icon is being
                    // fetched is finished before the old thread stops.
                    if (isInterrupted())
                        return;
                    
                    final int finalIndex = i;
                    final ListItemOfflineMap item = (ListItemOfflineMap) mAdapter.getItem(i);
                    if (item != null) {
                        // The model behind a row is chosen by the row's own show mode: downloaded
                        // rows use the downloaded map, remote rows try a container first and then
                        // a map with the same id.
                        Object data = null;
                        if (item.getShowMode() == OfflineMapsManagerShowMode.DOWNLOADED) {
                            data = mOfflineMapsDownloaded.getOfflineMapById(item.getId());
                        }
                        else if (item.getShowMode() == OfflineMapsManagerShowMode.REMOTE) {
                            if (mOfflineMapsRemote != null) {
                                data = mOfflineMapsRemote.getContainerById(item.getId());
                            }
                            
                            if (data == null) {
                                if (mOfflineMapsRemote != null) {
                                    data = mOfflineMapsRemote.getOfflineMapById(item.getId());
                                }
                            }
                        }
                        
                        if (data != null) {
                            String iconUrl;
                            if (data instanceof OfflineMapsDownloaded.OfflineMap) {
                                iconUrl = ((OfflineMapsDownloaded.OfflineMap) data).mIconUrl;
                            }
                            else if (data instanceof OfflineMapsRemote.Container) {
                                iconUrl = ((OfflineMapsRemote.Container) data).mIconUrl;
                            }
                            else if (data instanceof OfflineMapsRemote.OfflineMap) {
                                iconUrl = ((OfflineMapsRemote.OfflineMap) data).mIconUrl;
                            }
                            else {
                                iconUrl = "";
                            }
                            
                            // An empty icon URL leaves filePath null and the row keeps its default
                            // icon.
                            String filePath = null;
                            if (!iconUrl.equals("")) {
                                filePath = DiskCache.getImageCachePathForLink(OfflineMapsManagerActivity.this, iconUrl, true);
                            }
                            
                            if (filePath != null) {
                                // The download is attempted only when the cache file is missing;
                                // the UI is touched only when the file exists or was saved.
                                if (new File(filePath).exists() || Network.saveImageToFile(iconUrl, filePath)) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // fill may have replaced the adapter since the thread
                                            // started, so the index is checked against the current
                                            // count and the row id must still match before the
                                            // icon is set.
                                            if (finalIndex < mAdapter.getCount()) {
                                                ListItemOfflineMap currentItem = (ListItemOfflineMap) mAdapter.getItem(finalIndex);
                                                if (currentItem != null && item.getId() == currentItem.getId()) {
                                                    Drawable icon = getIcon(iconUrl);
                                                    if (icon != null) {
                                                        currentItem.setIcon(icon);
                                                        mAdapter.notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
        };
        mDownloadAndShowIconsThread.start();
    }
    
    /**
     * Queues a download or update. On a mobile connection the user confirms first and declining
     * queues nothing; otherwise the callback runs at once.
     */
    private void downloadOrUpdateOfflineMap(OfflineMapsRemote.OfflineMap offlineMapRemote) {
        // Shared by both branches so the enqueue step exists once; it reuses a running worker or
        // starts a new one.
        final SimpleCallback callback = new SimpleCallback() {
            @Override
            public void call() {
                if (mOfflineMapsWorkerTask != null
                        && mOfflineMapsWorkerTask.getStatus() == AsyncTask.Status.RUNNING) {
                    mOfflineMapsWorkerTask.addToDownloadQueue(offlineMapRemote);
                }
                else {
                    mOfflineMapsWorkerTask = new OfflineMapsWorkerTask();
                    mOfflineMapsWorkerTask.addToDownloadQueue(offlineMapRemote);
                    mOfflineMapsWorkerTask.execute();
                }
            }
        };
        
        if (Connectivity.isMobileConnection(OfflineMapsManagerActivity.this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(OfflineMapsManagerActivity.this);
            builder.setMessage(R.string.dialog_confirm_download_offline_map_mobile_connection);
            builder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.call();
                }
            });
            builder.setNegativeButton(getString(R.string.dialog_button_no), null);
            builder.show();
        }
        else {
            callback.call();
        }
    }
    
    /**
     * Rebuilds the list for the current mode and swaps in a new adapter. Shared icons are tinted
     * with the theme's primary text colour. DOWNLOADED mode lists the downloaded maps plus
     * placeholders for queued downloads with no local copy; REMOTE mode lists the containers, then
     * the maps, of mCurrentContainerId. The update-all menu item is shown only when some listed
     * map has an update.
     */
    private void fill() {
        List items = new ArrayList<>();
        
        Drawable mapIcon = ContextCompat.getDrawable(OfflineMapsManagerActivity.this, R.drawable.map);
        mapIcon.setColorFilter(AppSettings.getInstance().getColor(R.attr.default_text_primary), PorterDuff.Mode.SRC_IN);
        
        Drawable updateIcon = ContextCompat.getDrawable(OfflineMapsManagerActivity.this, R.drawable.update);
        updateIcon.setColorFilter(AppSettings.getInstance().getColor(R.attr.default_text_primary), PorterDuff.Mode.SRC_IN);
        
        Drawable downloadIcon = ContextCompat.getDrawable(OfflineMapsManagerActivity.this, R.drawable.download);
        downloadIcon.setColorFilter(AppSettings.getInstance().getColor(R.attr.default_text_primary), PorterDuff.Mode.SRC_IN);
        
        boolean updateAvailable = false;
        if (mShowMode == OfflineMapsManagerShowMode.DOWNLOADED) {
            List<ListItemOfflineMap> offlineMaps = new ArrayList<>();
            for (OfflineMapsDownloaded.OfflineMap offlineMapDownloaded: mOfflineMapsDownloaded.getOfflineMapsSorted()) {
                OfflineMapsRemote.OfflineMap offlineMapRemote = null;
                if (mOfflineMapsRemote != null) {
                    offlineMapRemote = mOfflineMapsRemote.getOfflineMapById(offlineMapDownloaded.mId);
                }
                
                offlineMaps.add(getListItemOfflineMapDownloaded(offlineMapDownloaded, offlineMapRemote, mapIcon, updateIcon));
                if (OfflineMapsDownloaded.isOfflineMapUpdateAvailable(offlineMapDownloaded, offlineMapRemote))
                    updateAvailable = true;
            }
            
            // Queued downloads are merged in so a map being fetched for the first time appears
            // with its progress in the local list.
            if (mOfflineMapsWorkerTask != null
                    && mOfflineMapsWorkerTask.getStatus() == AsyncTask.Status.RUNNING) {
                for (OfflineMapsRemote.OfflineMap offlineMapRemoteDownloadQueue: mOfflineMapsWorkerTask.getDownloadQueueSorted()) {
                    boolean isInList = false;
                    // An update for a map already listed shares that row; only ids not yet present
                    // get a placeholder row.
                    for (ListItemOfflineMap listItemOfflineMap: offlineMaps) {
                        if (listItemOfflineMap.getId() == offlineMapRemoteDownloadQueue.mId) {
                            isInList = true;
                        }
                    }
                    if (!isInList) {
                        offlineMaps.add(getListItemOfflineMapRemote(offlineMapRemoteDownloadQueue, null, mapIcon, updateIcon, downloadIcon));
                    }
                }
            }
            
            // Local maps and placeholders are sorted together, so placeholders take their sorted
            // place rather than sitting at the end.
            Collections.sort(offlineMaps);
            items.addAll(offlineMaps);
        }
        else {
            Drawable directoryIcon = ContextCompat.getDrawable(OfflineMapsManagerActivity.this, R.drawable.directory);
            directoryIcon.setColorFilter(AppSettings.getInstance().getColor(R.attr.default_text_primary), PorterDuff.Mode.SRC_IN);
            
            ArrayList<OfflineMapsRemote.Container> containers = mOfflineMapsRemote.getContainers(mCurrentContainerId);
            ArrayList<OfflineMapsRemote.OfflineMap> offlineMaps = mOfflineMapsRemote.getOfflineMapsSorted(mCurrentContainerId);
            
            // Containers come before maps, in the order getContainers returns them.
            for (OfflineMapsRemote.Container container: containers) {
                items.add(getListItemContainer(container, directoryIcon, null));
            }
            
            for (OfflineMapsRemote.OfflineMap offlineMapRemote: offlineMaps) {
                OfflineMapsDownloaded.OfflineMap offlineDownloadedMap = mOfflineMapsDownloaded.getOfflineMapById(offlineMapRemote.mId);
                
                items.add(getListItemOfflineMapRemote(offlineMapRemote, offlineDownloadedMap, mapIcon, updateIcon, downloadIcon));
                // The flag turns true as soon as any listed map has an update and drives the menu
                // item below.
                if (OfflineMapsDownloaded.isOfflineMapUpdateAvailable(offlineDownloadedMap, offlineMapRemote))
                    updateAvailable = true;
            }
        }
        
        // A new adapter means new row objects, so a row reference held by the worker is stale
        // until updateListItems rebinds it.
        mAdapter = new ListItemArrayAdapter(this, items);
        mListView.setAdapter(mAdapter);
        
        if (mMenu != null) {
            MenuItem menuItem = mMenu.findItem(R.id.menu_update_all_offline_maps);
            if (menuItem != null) {
                menuItem.setVisible(updateAvailable);
            }
        }
        
        // Rows of queued maps get their progress look back and the worker rebinds its current row
        // to the new adapter.
        if (mOfflineMapsWorkerTask != null
                && mOfflineMapsWorkerTask.getStatus() == AsyncTask.Status.RUNNING) {
            mOfflineMapsWorkerTask.updateListItems();
        }
        
        // Icons arrive later from a background thread, so the list is usable at once with default
        // icons.
        downloadAndShowIcons();
    }
    
    /**
     * Decodes the cached icon file for a URL with 128 dp, converted to pixels, as both size
     * arguments, and returns null when no bitmap results so callers keep their default icon.
     */
    private Drawable getIcon(String url) {
        String filePath = DiskCache.getImageCachePathForLink(OfflineMapsManagerActivity.this, url, true);
        DisplayMetrics displayMetrics = Util.getDisplayMetrics(OfflineMapsManagerActivity.this);
        int sizeInPx = Util.dpToPx(displayMetrics, 128);
        Bitmap bmp = FileSystem.decodeImageFile(filePath, sizeInPx, sizeInPx);
        if (bmp != null) {
            return new BitmapDrawable(getResources(), bmp);
        }
        else {
            return null;
        }
    }
    
    /**
     * Builds a container row whose description counts its direct children. For example, a
     * container holding 2 sub-containers and 5 maps shows 7.
     */
    private ListItemOfflineMap getListItemContainer(OfflineMapsRemote.Container container, Drawable icon,
                                                    Drawable action) {
        int subItemsCount = mOfflineMapsRemote.getContainers(container.mId).size()
                + mOfflineMapsRemote.getOfflineMapsSorted(container.mId).size();
        
        // A decodable cached icon replaces the passed-in default; otherwise the default stays.
        if (!container.mIconUrl.equals("")) {
            Drawable iconTemp = getIcon(container.mIconUrl);
            if (iconTemp != null) {
                icon = iconTemp;
            }
        }

        ListItemOfflineMap item = new ListItemOfflineMap(OfflineMapsManagerActivity.this, container.mName,
                String.format(getString(R.string.offline_maps_manager_container_description), subItemsCount),
                icon, action, mShowMode, null);
        item.setId(container.mId);
        return item;
    }
    
    /**
     * Creates its own tinted icons for building one row; showProgress uses it to read back the
     * normal description and action when a row leaves the progress state.
     */
    private ListItemOfflineMap getListItemOfflineMapDownloaded(OfflineMapsDownloaded.OfflineMap offlineMapDownloaded,
                                                       OfflineMapsRemote.OfflineMap offlineMapRemote) {
        Drawable mapIcon = ContextCompat.getDrawable(OfflineMapsManagerActivity.this, R.drawable.map);
        mapIcon.setColorFilter(AppSettings.getInstance().getColor(R.attr.default_text_primary), PorterDuff.Mode.SRC_IN);
        Drawable updateIcon = ContextCompat.getDrawable(OfflineMapsManagerActivity.this, R.drawable.update);
        updateIcon.setColorFilter(AppSettings.getInstance().getColor(R.attr.default_text_primary), PorterDuff.Mode.SRC_IN);
    
        return getListItemOfflineMapDownloaded(offlineMapDownloaded, offlineMapRemote, mapIcon, updateIcon);
    }
    
    /**
     * The action is the update icon only when an update is available; otherwise the row has no
     * action. The description shows the size of the local copy.
     */
    private ListItemOfflineMap getListItemOfflineMapDownloaded(OfflineMapsDownloaded.OfflineMap offlineMapDownloaded,
                                                               OfflineMapsRemote.OfflineMap offlineMapRemote,
                                                               Drawable icon, Drawable updateIcon) {
        Drawable action = null;
        if (OfflineMapsDownloaded.isOfflineMapUpdateAvailable(offlineMapDownloaded, offlineMapRemote)) {
            action = updateIcon;
        }
        
        if (!offlineMapDownloaded.mIconUrl.equals("")) {
            Drawable iconTemp = getIcon(offlineMapDownloaded.mIconUrl);
            if (iconTemp != null) {
                icon = iconTemp;
            }
        }
    
        ListItemOfflineMap item = new ListItemOfflineMap(OfflineMapsManagerActivity.this, offlineMapDownloaded.mName,
                String.format(getString(R.string.offline_maps_manager_offline_map_description),
                        Unit.formatFileSize(offlineMapDownloaded.getTotalSize())),
                icon, action, mShowMode, null);
        item.setId(offlineMapDownloaded.mId);
        return item;
    }
    
    private ListItemOfflineMap getListItemOfflineMapRemote(OfflineMapsRemote.OfflineMap offlineMapRemote,
                                                           OfflineMapsDownloaded.OfflineMap offlineMapDownloaded) {
        Drawable mapIcon = ContextCompat.getDrawable(OfflineMapsManagerActivity.this, R.drawable.map);
        mapIcon.setColorFilter(AppSettings.getInstance().getColor(R.attr.default_text_primary), PorterDuff.Mode.SRC_IN);
        Drawable updateIcon = ContextCompat.getDrawable(OfflineMapsManagerActivity.this, R.drawable.update);
        updateIcon.setColorFilter(AppSettings.getInstance().getColor(R.attr.default_text_primary), PorterDuff.Mode.SRC_IN);
        Drawable downloadIcon = ContextCompat.getDrawable(OfflineMapsManagerActivity.this, R.drawable.download);
        downloadIcon.setColorFilter(AppSettings.getInstance().getColor(R.attr.default_text_primary), PorterDuff.Mode.SRC_IN);
    
        return getListItemOfflineMapRemote(offlineMapRemote, offlineMapDownloaded, mapIcon, updateIcon, downloadIcon);
    }
    
    /**
     * Action precedence: update when a newer version exists, else download when there is no local
     * copy, else none for a current local copy. The description shows the catalogue size.
     */
    private ListItemOfflineMap getListItemOfflineMapRemote(OfflineMapsRemote.OfflineMap offlineMapRemote,
                                                           OfflineMapsDownloaded.OfflineMap offlineMapDownloaded,
                                                           Drawable icon, Drawable updateIcon, Drawable downloadIcon) {
        Drawable action = null;
        if (OfflineMapsDownloaded.isOfflineMapUpdateAvailable(offlineMapDownloaded, offlineMapRemote)) {
            action = updateIcon;
        }
        else {
            if (!mOfflineMapsDownloaded.isOfflineMapDownloaded(offlineMapRemote)) {
                action = downloadIcon;
            }
        }
    
        if (!offlineMapRemote.mIconUrl.equals("")) {
            Drawable iconTmp = getIcon(offlineMapRemote.mIconUrl);
            if (iconTmp != null) {
                icon = iconTmp;
            }
        }
    
        ListItemOfflineMap item = new ListItemOfflineMap(OfflineMapsManagerActivity.this, offlineMapRemote.mName,
                String.format(getString(R.string.offline_maps_manager_offline_map_description),
                        Unit.formatFileSize(offlineMapRemote.getTotalSize())),
                icon, action, mShowMode, null);
        item.setId(offlineMapRemote.mId);
        return item;
    }
    
    /**
     * Builds a fresh model and loads it from the device instead of clearing the existing one.
     */
    private void loadOfflineMapsDownloaded() {
        mOfflineMapsDownloaded = new OfflineMapsDownloaded();
        mOfflineMapsDownloaded.load(OfflineMapsManagerActivity.this);
    }
    
    /**
     * Starts a fresh catalogue load. On success the result is stored and the callback runs, both
     * on the UI thread, so the callback always sees mOfflineMapsRemote set; on failure the
     * callback never runs and an error dialog appears only while the activity is in the
     * foreground.
     */
    private void loadOfflineMapsRemote(final SimpleCallback onSuccessCallback) {
        mOfflineMapsRemoteLoaderTask = new OfflineMapsRemoteLoaderTask(OfflineMapsManagerActivity.this, true);
        mOfflineMapsRemoteLoaderTask.setOnSuccessListener(new OfflineMapsRemoteLoaderTask.OnSuccessListener() {
            @Override
            public void onSuccess(final OfflineMapsRemote offlineMapsRemote) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mOfflineMapsRemote = offlineMapsRemote;
                        onSuccessCallback.call();
                    }
                });
            }
        });
        mOfflineMapsRemoteLoaderTask.setOnFailureListener(new OfflineMapsRemoteLoaderTask.OnFailureListener() {
            @Override
            public void onFailure(final String error) {
                if (mIsApplicationInForeground) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Dialog.showOkDialog(OfflineMapsManagerActivity.this, error);
                        }
                    });
                }
            }
        });
        mOfflineMapsRemoteLoaderTask.execute();
    }
    
    /**
     * Pops the most recently pushed scroll position and applies it; an empty stack leaves the list
     * where it is. Each pop relies on an earlier saveScrollbarPosition.
     */
    private void loadScrollbarPosition() {
        if (AppState.getInstance().mOfflineMapsManagerActivity.mState.mScrollbarPositions.size() > 0) {
            ScrollbarPosition scrollbarPosition = AppState.getInstance()
                    .mOfflineMapsManagerActivity.mState.mScrollbarPositions.get(
                    AppState.getInstance().mOfflineMapsManagerActivity.mState.mScrollbarPositions.size() - 1);
            AppState.getInstance().mOfflineMapsManagerActivity.mState.mScrollbarPositions.remove(
                    AppState.getInstance().mOfflineMapsManagerActivity.mState.mScrollbarPositions.size() - 1);
            mListView.setSelectionFromTop(scrollbarPosition.mIndex, scrollbarPosition.mTop);
        }
    }
    
    /**
     * In DOWNLOADED mode the activity finishes, after a confirmation if the worker is still busy,
     * and onDestroy then stops the worker. In REMOTE mode it climbs one container level, or leaves
     * the catalogue from the root, then restores the scroll position pushed on the way in.
     */
    private void onBack() {
        if (mShowMode == OfflineMapsManagerShowMode.DOWNLOADED) {
            final SimpleCallback callbackFinish = new SimpleCallback() {
                @Override
                public void call() {
                    finish();
                }
            };
            if (mOfflineMapsWorkerTask != null
                    && mOfflineMapsWorkerTask.getStatus() == AsyncTask.Status.RUNNING) {
                AlertDialog.Builder builder = new AlertDialog.Builder(OfflineMapsManagerActivity.this);
                builder.setMessage(R.string.dialog_confirm_cancel_processing_offline_maps)
                        .setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callbackFinish.call();
                            }
                        })
                        .setNegativeButton(getString(R.string.dialog_button_no), null)
                        .show();
            }
            else {
                callbackFinish.call();
            }
        }
        else {
            if (mCurrentContainerId == -1) {
                setDownloadedMode();
            }
            else {
                // mCurrentContainerId takes the parent's id; once it is -1, the next back press
                // returns to DOWNLOADED mode.
                OfflineMapsRemote.Container container = mOfflineMapsRemote.getContainerById(mCurrentContainerId);
                mCurrentContainerId = container.mParentId;
                
                fill();
            }
            
            loadScrollbarPosition();
        }
    }
    
    /**
     * Pushes the first visible index and the pixel offset of its top edge; with no visible child
     * the offset is 0.
     */
    private void saveScrollbarPosition() {
        int firstVisibleItemPosition = mListView.getFirstVisiblePosition();
        View childView = mListView.getChildAt(0);
        int top = (childView != null ? childView.getTop() : 0);
        AppState.getInstance().mOfflineMapsManagerActivity.mState.mScrollbarPositions
                .add(new ScrollbarPosition(firstVisibleItemPosition, top));
    }
    
    /**
     * Returns to the local list and shows the add button, which is offered only in this mode.
     */
    private void setDownloadedMode() {
        mShowMode = OfflineMapsManagerShowMode.DOWNLOADED;
        mCurrentContainerId = -1;
        
        fill();
        
        mFab.show();
    }
    
    /**
     * Opens the catalogue root and hides the add button; its only caller reaches it with a loaded
     * catalogue.
     */
    private void setRemoteMode() {
        mShowMode = OfflineMapsManagerShowMode.REMOTE;
        mCurrentContainerId = -1;
        
        fill();
    
        mFab.hide();
    }
    
    /**
     * Returns true when mHasOldOfflineMaps is set, after showing a dialog, so callers skip their
     * own action. Confirming cleans the current offline maps directory and, if different, the
     * default one, flags the map for reload and clears mHasOldOfflineMaps; declining changes
     * nothing, so the dialog returns on the next attempt.
     */
    private boolean showDialogAboutOldOfflineMaps() {
        if (AppSettings.getInstance().mHasOldOfflineMaps) {
            AlertDialog.Builder builder = new AlertDialog.Builder(OfflineMapsManagerActivity.this);
            builder.setMessage(R.string.dialog_incompatible_offline_maps);
            builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    File offlineMapsDefaultDir = FileSystemBase.getOfflineMapsDefaultDir(OfflineMapsManagerActivity.this);
                    File offlineMapsDir = AppSettings.getInstance().getOfflineMapsDir();
                    if (offlineMapsDir != null) {
                        FileSystem.cleanDir(offlineMapsDir.getAbsolutePath(), true);
                        AppState.getInstance().mOfflineMapsManagerActivity.mOfflineMapChanged = true;
                        AppState.getInstance().mMainActivity.mReloadOfflineMap = true;
                    }
        
                    if (!offlineMapsDefaultDir.equals(offlineMapsDir)) {
                        FileSystem.cleanDir(offlineMapsDefaultDir.getAbsolutePath(), true);
                    }
                    
                    AppSettings.getInstance().mHasOldOfflineMaps = false;
                }
            });
            builder.setNegativeButton(R.string.dialog_button_no, null);
            
            builder.show();
            
            return true;
        }
    
        return false;
    }
    
    /**
     * Shows how full the storage holding the offline maps directory is. The bar gets the used
     * share as a truncated percentage: 30 GB free of 120 GB gives (1 - 0.25) * 100 = 75. Any
     * exception, such as a null directory, resets the bar to 0 and clears the text.
     */
    private void showFreeStorage() {
        try {
            File offlineMapsDir = AppSettings.getInstance().getOfflineMapsDir();
            long freeStorage = FileSystem.getFreeStorage(offlineMapsDir.getAbsolutePath());
            long totalStorage = FileSystem.getTotalStorage(offlineMapsDir.getAbsolutePath());
            mProgressBarStorageSpace.setProgress(
                    (int) ((1 - (double) freeStorage / (double) totalStorage) * 100)
            );
            mTextViewStorageSpace.setText(String.format(
                    getString(R.string.offline_maps_manager_free_storage),
                    Unit.formatFileSize(freeStorage, "%.1f"),
                    Unit.formatFileSize(totalStorage, "%.1f")));
        }
        catch (Exception ex) {
            mProgressBarStorageSpace.setProgress(0);
            mTextViewStorageSpace.setText("");
        }
    }
    
    /**
     * Queues every row of the current list that has an update, reusing a running worker or
     * creating one, and starts the worker only when it is not already running. Only rows in the
     * current list count, and nothing happens without a loaded catalogue.
     */
    private void updateAllOfflineMaps() {
        if (mOfflineMapsRemote != null) {
            if (mOfflineMapsWorkerTask == null
                    || mOfflineMapsWorkerTask.getStatus() != AsyncTask.Status.RUNNING) {
                mOfflineMapsWorkerTask = new OfflineMapsWorkerTask();
            }
            
            for (int i = 0; i < mAdapter.getCount(); i++) {
                final ListItemOfflineMap item = (ListItemOfflineMap) mAdapter.getItem(i);
                
                OfflineMapsDownloaded.OfflineMap offlineMapDownloaded = mOfflineMapsDownloaded
                        .getOfflineMapById(item.getId());
                OfflineMapsRemote.OfflineMap offlineMapRemote = mOfflineMapsRemote
                        .getOfflineMapById(item.getId());
                
                // Rows with no match in one of the models pass null here; whether they are queued
                // is left to isOfflineMapUpdateAvailable.
                if (OfflineMapsDownloaded.isOfflineMapUpdateAvailable(offlineMapDownloaded, offlineMapRemote)) {
                    mOfflineMapsWorkerTask.addToDownloadQueue(offlineMapRemote);
                }
            }
            
            if (mOfflineMapsWorkerTask.getStatus() != AsyncTask.Status.RUNNING) {
                mOfflineMapsWorkerTask.execute();
            }
        }
    }
    
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    
        // Change app language according to app settings
        MainApplication.setLanguage(this, newBase);
    }
    
    /**
     * Completes a directory move after the user granted access to a document tree. The grant is
     * persisted, both directories are resolved inside the tree, falling back to DocumentFile.fromFile on
     * the plain File when that gives null, and the move runs with DocumentFile access.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        
        if (requestCode == REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_CHANGE_OFFLINE_MAPS_DIR
                && returnIntent != null) {
            if (resultCode == RESULT_OK) {
                Uri treeUri = returnIntent.getData();
    
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (treeUri != null) {
                        getContentResolver().takePersistableUriPermission(treeUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        
                        // mOfflineMapsDir is the destination stored by setOfflineMapsDir before
                        // the request; without it there is nothing to move.
                        if (mOfflineMapsDir != null) {
                            File srcDir = AppSettings.getInstance().getOfflineMapsDir();
                            File dstDir = mOfflineMapsDir;
                            
                            DocumentFile srcDirDoc = FileSystem.createDocumentFileDir(OfflineMapsManagerActivity.this, treeUri, srcDir);
                            DocumentFile dstDirDoc = FileSystem.createDocumentFileDir(OfflineMapsManagerActivity.this, treeUri, dstDir);
                            
                            if (srcDirDoc == null) {
                                srcDirDoc = DocumentFile.fromFile(srcDir);
                            }
                            if (dstDirDoc == null) {
                                dstDirDoc = DocumentFile.fromFile(dstDir);
                            }
                            
                            // The space check applies only across storages; a move within one
                            // storage starts without it. For example, 1 GB free on another storage
                            // against 2 GB of maps shows the not-enough-space dialog.
                            long freeStorage = FileSystem.getFreeStorage(dstDir.getAbsolutePath());
                            if (!FileSystem.isOnSameStorage(srcDir, dstDir) &&
                                    freeStorage < AppSettings.getInstance().getOfflineMapsSize()) {
                                Dialog.showOkDialog(OfflineMapsManagerActivity.this, R.string.dialog_failure_select_directory_not_enough_space);
                            } else {
                                mMoveOfflineMapsDirTask = new MoveOfflineMapsDirTask(srcDir, dstDir, srcDirDoc, dstDirDoc);
                                mMoveOfflineMapsDirTask.execute();
                            }
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        onBack();
    }
    
    /**
     * Reapplies the app language from settings after each configuration change, as
     * attachBaseContext does at creation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        MainApplication.setLanguage(this, getBaseContext());
    }
    
    /**
     * Sets the theme before inflating, wires the views, restores mode, container and catalogue
     * from saved state, then loads the local maps and starts a fresh catalogue load whose success
     * rebuilds the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));
        setContentView(R.layout.activity_offline_maps_manager);
        
        // Actionbar toolbar
        mToolbarActionbar = findViewById(R.id.toolbarActionbar);
        setSupportActionBar(mToolbarActionbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Util.refreshAppCompatActivityLabel(this);
    
        mListView = findViewById(android.R.id.list);
        mListView.setOnItemClickListener(mOnClickListener);
        
        mProgressBarStorageSpace = findViewById(R.id.progressBarStorageSpace);
        mTextViewStorageSpace = findViewById(R.id.textViewStorageSpace);
        
        mFab = findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewOfflineMap();
            }
        });
        
        if (savedInstanceState != null) {
            Gson gson = new GsonBuilder().create();
            // The saved ordinal indexes values(), so the enum order must be the same at save and
            // restore.
            mShowMode = OfflineMapsManagerShowMode.values()[savedInstanceState.getInt(ARG_MODE)];
            mCurrentContainerId = savedInstanceState.getInt(ARG_CURRENT_CONTAINER);
            byte[] offlineMapsRemoteCompressed = savedInstanceState.getByteArray(ARG_OFFLINE_MAPS);
            if (offlineMapsRemoteCompressed != null) {
                Type offlineMapsType = new TypeToken<OfflineMapsRemote>(){}.getType();
                // Malformed JSON is ignored and leaves the catalogue null until the load below
                // succeeds.
                try {
                    mOfflineMapsRemote = gson.fromJson(Text.decompressText(offlineMapsRemoteCompressed), offlineMapsType);
                } catch (JsonSyntaxException ignored) {}
            }
    
            // The add button is set to match the restored mode, since setRemoteMode and
            // setDownloadedMode are not called on restore.
            if (mShowMode == OfflineMapsManagerShowMode.REMOTE) {
                mFab.hide();
            }
            else {
                mFab.show();
            }
        }
        
        loadOfflineMapsDownloaded();
        // The catalogue is reloaded even when it was restored, and fill runs again with the fresh
        // data once the load succeeds.
        loadOfflineMapsRemote(new SimpleCallback() {
            @Override
            public void call() {
                fill();
            }
        });
        
        // Shown on every creation while mHasOldOfflineMaps is set; the return value is not needed
        // here.
        showDialogAboutOldOfflineMaps();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.offline_maps_manager, menu);
        // Kept so fill can toggle the update-all item later.
        mMenu = menu;
        return true;
    }
    
    /**
     * Each task is marked destroyed before being cancelled so its UI callbacks stop touching the
     * activity; the worker also raises both cancel flags, so a running download callback returns
     * false.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    
        if (mOfflineMapsRemoteLoaderTask != null) {
            mOfflineMapsRemoteLoaderTask.setActivityDestroyed(true);
            mOfflineMapsRemoteLoaderTask.cancel(true);
            mOfflineMapsRemoteLoaderTask = null;
        }
        if (mMoveOfflineMapsDirTask != null) {
            mMoveOfflineMapsDirTask.setActivityDestroyed(true);
            mMoveOfflineMapsDirTask.cancel(true);
            mMoveOfflineMapsDirTask = null;
        }
        if (mOfflineMapsWorkerTask != null) {
            mOfflineMapsWorkerTask.setActivityDestroyed(true);
            mOfflineMapsWorkerTask.cancel(true);
            mOfflineMapsWorkerTask.cancelDownload();
            mOfflineMapsWorkerTask.cancelDelete();
            mOfflineMapsWorkerTask = null;
        }
    }
    
    /**
     * Only results carrying the VALUE_ARG_DIRECTORY_NON_SPECIFIC marker are used; the first
     * selected entry is the new directory, and AppSettings.ROOT_DIR, compared ignoring case, is
     * refused with an error dialog.
     */
    @Override
    public void onFileBrowserBaseComplete(ArrayList<String> selectedFiles, Bundle args) {
        if (selectedFiles.size() > 0) {
            if (args != null) {
                String directoryParam = args.getString("ARG_DIRECTORY");
                if (directoryParam != null && directoryParam.equals("VALUE_ARG_DIRECTORY_NON_SPECIFIC")) {
                    if (selectedFiles.get(0) != null) {
                        String selectedDir = selectedFiles.get(0);
                        if (!selectedDir.equalsIgnoreCase(AppSettings.ROOT_DIR)) {
                            File srcDir = AppSettings.getInstance().getOfflineMapsDir();
                            File dstDir = new File(selectedDir);
                            setOfflineMapsDir(srcDir, dstDir);
                        } else {
                            Dialog.showOkDialog(OfflineMapsManagerActivity.this, R.string.dialog_failure_select_directory);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBack();
                return true;
            case R.id.menu_add_new_offline_map:
                addNewOfflineMap();
                return true;
            case R.id.menu_change_offline_maps_directory:
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                Fragment prevFragment = getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DIRECTORY");
                // An earlier picker under the same tag is handed to the transaction before the new
                // one is shown under that tag.
                if (prevFragment != null) {
                    fragmentTransaction.remove(prevFragment);
                }
                fragmentTransaction.addToBackStack(null);
    
                // The picker starts in the current offline maps directory, shows directories only,
                // allows a single choice, and carries the marker argument that
                // onFileBrowserBaseComplete checks.
                FileBrowserFragment fileBrowserFragment = new FileBrowserFragment();
                AppState.getInstance().mFileBrowserFragment.setCurrentDir(FileBrowserFilterType.DIRECTORY_EMPTY,
                        AppSettings.getInstance().getOfflineMapsDir());
    
                Bundle fileBrowserFragmentArgs = new Bundle();
                fileBrowserFragmentArgs.putInt("ARG_FILTER_TYPE",
                        FileBrowserFilterType.DIRECTORY_EMPTY.ordinal());
                fileBrowserFragmentArgs.putBoolean("ARG_MULTISELECTION", false);
                fileBrowserFragmentArgs.putString("ARG_HOME_DIRECTORY",
                        AppSettings.getInstance().getOfflineMapsDir().getAbsolutePath());
                fileBrowserFragmentArgs.putString("ARG_DIRECTORY",
                        "VALUE_ARG_DIRECTORY_NON_SPECIFIC");
                fileBrowserFragment.setArguments(fileBrowserFragmentArgs);
    
                // Retaining the fragment keeps the picker across configuration changes.
                fileBrowserFragment.setRetainInstance(true);
                fileBrowserFragment.show(fragmentTransaction, "TAG_DIALOG_DIRECTORY");
                return true;
            // Deleting all maps needs confirmation; the worker then wipes the directories because
            // every map is queued.
            case R.id.menu_delete_all_offline_maps:
                AlertDialog.Builder builder = new AlertDialog.Builder(OfflineMapsManagerActivity.this);
                builder.setMessage(R.string.dialog_confirm_delete_all_offline_maps)
                        .setPositiveButton(getString(R.string.dialog_button_yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteAllOfflineMaps();
                                    }
                                })
                        .setNegativeButton(getString(R.string.dialog_button_no), null)
                        .show();
                return true;
            // Resetting uses the same move path as choosing a directory, with the default
            // directory as destination; when that is already the current one, setOfflineMapsDir
            // does nothing.
            case R.id.menu_reset_to_default_offline_maps_directory:
                builder = new AlertDialog.Builder(OfflineMapsManagerActivity.this);
                builder.setMessage(R.string.dialog_confirm_reset_reset_to_default_offline_maps_directory)
                        .setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                File srcDir = AppSettings.getInstance().getOfflineMapsDir();
                                File dstDir = FileSystemBase.getOfflineMapsDefaultDir(OfflineMapsManagerActivity.this);
                                setOfflineMapsDir(srcDir, dstDir);
                            }
                        })
                        .setNegativeButton(getString(R.string.dialog_button_no), null)
                        .show();
                return true;
            case R.id.menu_update_all_offline_maps:
                updateAllOfflineMaps();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        mIsApplicationInForeground = false;
    }
    
    /**
     * The push, fill, pop sequence keeps the scroll position across the rebuild, and free storage
     * is refreshed each time the screen returns.
     */
    @Override
    public void onResume() {
        super.onResume();

        Util.setWindowMode(OfflineMapsManagerActivity.this);
        
        saveScrollbarPosition();
        fill();
        loadScrollbarPosition();
        
        showFreeStorage();
    
        mIsApplicationInForeground = true;
    }

    /**
     * Saves the mode ordinal, the container id and the catalogue as compressed JSON; a null
     * catalogue becomes the JSON null, which Gson reads back as null.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        Gson gson = new GsonBuilder().create();
        savedInstanceState.putInt(ARG_MODE, mShowMode.ordinal());
        savedInstanceState.putInt(ARG_CURRENT_CONTAINER, mCurrentContainerId);
        savedInstanceState.putByteArray(ARG_OFFLINE_MAPS, Text.compressText(gson.toJson(mOfflineMapsRemote)));
    }
    
    /**
     * Per-screen state kept in AppState; mScrollbarPositions is a stack with one entry pushed per
     * container opened and per resume.
     */
    public static class State {
        public ArrayList<ScrollbarPosition> mScrollbarPositions = new ArrayList<>();
    }

    /**
     * Moves the offline map folders from srcDir to dstDir. When both are writable as plain files,
     * a rename-based move starts after a space check. Otherwise storage access is obtained first:
     * from Build.VERSION_CODES.N through a volume access request, from LOLLIPOP through an
     * existing persisted tree grant or the tree picker. Requests finish in onActivityResult, and
     * an error dialog appears when no route could be taken.
     */
    public void setOfflineMapsDir(File srcDir, File dstDir) {
        if (!srcDir.equals(dstDir)) {
            if (FileSystem.canWriteFile(srcDir) && FileSystem.canWriteFile(dstDir)) {
                long freeStorage = FileSystem.getFreeStorage(dstDir.getAbsolutePath());
                // Same-storage moves skip the space check; across storages the free space must
                // reach the total size of the offline maps.
                if (!FileSystem.isOnSameStorage(srcDir, dstDir) &&
                        freeStorage < AppSettings.getInstance().getOfflineMapsSize()) {
                    Dialog.showOkDialog(OfflineMapsManagerActivity.this, R.string.dialog_failure_select_directory_not_enough_space);
                } else {
                    mMoveOfflineMapsDirTask = new MoveOfflineMapsDirTask(srcDir, dstDir);
                    mMoveOfflineMapsDirTask.execute();
                }
            }
            else {
                boolean isSuccess = false;
    
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
                    StorageVolume storageVolume = null;
                    // The volume requested is the destination's when it cannot be written,
                    // otherwise the source's, since one of the two lacked write access.
                    if (!dstDir.canWrite()) {
                        storageVolume = sm.getStorageVolume(dstDir);
                    } else {
                        storageVolume = sm.getStorageVolume(srcDir);
                    }
        
                    if (storageVolume != null) {
                        Intent intent = storageVolume.createAccessIntent(null);
                        if (intent != null) {
                            // The destination is stored before launching so onActivityResult knows
                            // where to move; a failed launch leaves isSuccess false and ends in
                            // the error dialog.
                            mOfflineMapsDir = dstDir;
                            try {
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                startActivityForResult(intent, REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_CHANGE_OFFLINE_MAPS_DIR);
                                isSuccess = true;
                            }
                            catch (Exception ex) {}
                        }
                    }
    
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    UriPermission srcPermission = null;
                    UriPermission dstPermission = null;
        
                    // Every persisted write grant is tried for both directories; for each side the
                    // last grant that resolves it wins.
                    for (UriPermission uriPermission: getContentResolver().getPersistedUriPermissions()) {
                        if (uriPermission.isWritePermission()) {
                            DocumentFile srcDirDocTmp = FileSystem.createDocumentFileDir(OfflineMapsManagerActivity.this, uriPermission.getUri(), srcDir);
                            DocumentFile dstDirDocTmp = FileSystem.createDocumentFileDir(OfflineMapsManagerActivity.this, uriPermission.getUri(), dstDir);
                
                            if (dstDirDocTmp != null) {
                                dstPermission = uriPermission;
                            }
                            if (srcDirDocTmp != null) {
                                srcPermission = uriPermission;
                            }
                        }
                    }
        
                    // With grants for both sides no prompt is needed and the move starts at once
                    // with DocumentFile access.
                    if (srcPermission != null && dstPermission != null) {
                        DocumentFile srcDirDocFinal = FileSystem.createDocumentFileDir(OfflineMapsManagerActivity.this, srcPermission.getUri(), srcDir);
                        DocumentFile dstDirDocFinal = FileSystem.createDocumentFileDir(OfflineMapsManagerActivity.this, dstPermission.getUri(), dstDir);
            
                        if (srcDirDocFinal == null) {
                            srcDirDocFinal = DocumentFile.fromFile(srcDir);
                        }
                        if (dstDirDocFinal == null) {
                            dstDirDocFinal = DocumentFile.fromFile(dstDir);
                        }
    
                        long freeStorage = FileSystem.getFreeStorage(dstDir.getAbsolutePath());
                        if (!FileSystem.isOnSameStorage(srcDir, dstDir) &&
                                freeStorage < AppSettings.getInstance().getOfflineMapsSize()) {
                            Dialog.showOkDialog(OfflineMapsManagerActivity.this, R.string.dialog_failure_select_directory_not_enough_space);
                        } else {
                            mMoveOfflineMapsDirTask = new MoveOfflineMapsDirTask(srcDir, dstDir, srcDirDocFinal, dstDirDocFinal);
                            mMoveOfflineMapsDirTask.execute();
                        }
                        // Set even when the space dialog was shown, so the generic failure dialog
                        // is not stacked on top.
                        isSuccess = true;
                    } else {
                        mOfflineMapsDir = dstDir;
                        try {
                            // Without a usable grant the user is asked to pick a document tree;
                            // the answer returns through onActivityResult under the same request
                            // code.
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            startActivityForResult(intent, REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_CHANGE_OFFLINE_MAPS_DIR);
                            isSuccess = true;
                        }
                        catch (Exception ex) {}
                    }
                }
    
                if (!isSuccess) {
                    Dialog.showOkDialog(OfflineMapsManagerActivity.this, R.string.dialog_failure_select_directory);
                }
            }
        }
    }
    
    /**
     * Moves the "vector" and "normal" folders in the background while a progress dialog is shown.
     * The DocumentFile route copies child streams into matching destination entries; the plain
     * route renames the folders. On success the setting is switched to the destination and other
     * screens are told to reload the map; on failure an error dialog is shown.
     */
    private class MoveOfflineMapsDirTask extends AsyncTask<Void, Void, Void> {
        
        public File mSrc = null;
        public File mDst = null;
        public DocumentFile mDocumentFileSrc = null;
        public DocumentFile mDocumentFileDst = null;
        /**
         * Set by onDestroy; every UI step checks it together with isCancelled and isFinishing.
         */
        public boolean mActivityDestroyed = false;
        public ProgressDialog mProgressDialog = null;
        
        /**
         * Plain-file mode: with no DocumentFile pair, doInBackground uses File.renameTo.
         */
        public MoveOfflineMapsDirTask(File src, File dst) {
            mSrc = src;
            mDst = dst;
            mDocumentFileSrc = null;
            mDocumentFileDst = null;
        }
    
        /**
         * DocumentFile mode, used when access comes from a document tree grant.
         */
        public MoveOfflineMapsDirTask(File src, File dst, DocumentFile documentFileSrc, DocumentFile documentFileDst) {
            this(src, dst);
            mDocumentFileSrc = documentFileSrc;
            mDocumentFileDst = documentFileDst;
        }
        
        /**
         * Posts the dismissal to the UI thread; it is skipped once the activity is gone and any
         * exception is swallowed.
         */
        private void cancelProgressDialog() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!isCancelled() && !isFinishing() && !mActivityDestroyed) {
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.cancel();
                            }
                        }
                    } catch (Exception ignored) {}
                }
            });
        }
        
        @Override
        public Void doInBackground(Void... params) {
            // Nothing is done when the task was cancelled or the activity is finishing before the
            // work starts.
            if (!isCancelled() && !isFinishing() && !mActivityDestroyed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCancelled() && !isFinishing() && !mActivityDestroyed) {
                            // Created on the UI thread and kept in mProgressDialog so
                            // cancelProgressDialog can dismiss it later.
                            mProgressDialog = ProgressDialog.show(OfflineMapsManagerActivity.this,
                                    OfflineMapsManagerActivity.this.getString(R.string.dialog_please_wait),
                                    OfflineMapsManagerActivity.this.getString(R.string.dialog_moving), true);
                        }
                    }
                });
    
                boolean isSuccess = true;
                if (mDocumentFileSrc != null && mDocumentFileDst != null) {
                    DocumentFile[] list = mDocumentFileSrc.listFiles();
                    if (list != null) {
                        for (DocumentFile item: list) {
                            // Only directories named "vector" or "normal" are handled; the
                            // matching destination directory is looked up with findFile and made
                            // with createDirectory when absent, and a null result fails the move.
                            if (item != null && item.isDirectory()
                                    && (item.getName().equals("vector")
                                    || item.getName().equals("normal"))) {
                                DocumentFile dstDirDoc = mDocumentFileDst.findFile(item.getName());
                                if (dstDirDoc == null)
                                    dstDirDoc = mDocumentFileDst.createDirectory(item.getName());
                
                                if (dstDirDoc != null) {
                                    DocumentFile[] moveList = item.listFiles();
                                    if (moveList != null) {
                                        for (DocumentFile moveItem: moveList) {
                                            DocumentFile dst = dstDirDoc.findFile(moveItem.getName());
                                            if (dst == null)
                                                dst = dstDirDoc.createFile("", moveItem.getName());
                            
                                            // Each child is copied stream to stream; the first
                                            // exception marks failure and stops copying within
                                            // that folder.
                                            try {
                                                FileSystem.copyStream(getContentResolver().openInputStream(moveItem.getUri()),
                                                        getContentResolver().openOutputStream(dst.getUri()));
                                            } catch (Exception ex) {
                                                isSuccess = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                                else {
                                    isSuccess = false;
                                    break;
                                }
                            }
                        }
        
                        // After copying, the matched entries of one side only are deleted:
                        // the source after success, the destination after failure.
                        if (isSuccess) {
                            for (DocumentFile item: list) {
                                if (item != null && item.isDirectory()
                                        && (item.getName().equals("vector")
                                        || item.getName().equals("normal"))) {
                                    item.delete();
                                }
                            }
                        }
                        else {
                            list = mDocumentFileDst.listFiles();
                            for (DocumentFile item: list) {
                                if (item != null && item.isDirectory()
                                        && (item.getName().equals("vector")
                                        || item.getName().equals("normal"))) {
                                    item.delete();
                                }
                            }
                        }
                    }
                }
                else {
                    // Each matching folder is renamed into dstDir under its own name; the first
                    // failed rename stops the loop.
                    File[] list = mSrc.listFiles();
                    if (list != null) {
                        for (File item: list) {
                            if (item != null && item.isDirectory()
                                    && (item.getName().equals("vector")
                                    || item.getName().equals("normal"))) {
                                if (!item.renameTo(new File(mDst, item.getName())))
                                    isSuccess = false;
                            }
                            
                            if (!isSuccess)
                                break;
                        }
                        
                        // After full success the matched source entries get delete(); after a
                        // failure the matched destination entries do.
                        if (isSuccess) {
                            for (File item: list) {
                                if (item != null && item.isDirectory()
                                    && (item.getName().equals("vector")
                                        || item.getName().equals("normal"))) {
                                    item.delete();
                                }
                            }
                        }
                        else {
                            list = mDst.listFiles();
                            for (File item: list) {
                                if (item != null && item.isDirectory()
                                        && (item.getName().equals("vector")
                                        || item.getName().equals("normal"))) {
                                    item.delete();
                                }
                            }
                        }
                    }
                }
                
                // The reload flags are set from the background thread, while the new path is
                // stored and saved on the UI thread, followed by a storage refresh if the activity
                // is still alive.
                if (isSuccess) {
                    AppState.getInstance().mOfflineMapsManagerActivity.mOfflineMapChanged = true;
                    AppState.getInstance().mMainActivity.mReloadOfflineMap = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppSettings.getInstance().mOfflineMapsDir = mDst.getAbsolutePath();
                            AppSettings.getInstance().saveSettings(null);
                            
                            if (!isCancelled() && !isFinishing() && !mActivityDestroyed) {
                                showFreeStorage();
                            }
                        }
                    });
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCancelled() && !isFinishing() && !mActivityDestroyed) {
                                Dialog.showOkDialog(OfflineMapsManagerActivity.this,
                                        R.string.dialog_failure_select_directory);
                            }
                        }
                    });
                }
                
                // The progress dialog is dismissed whatever the outcome.
                cancelProgressDialog();
            }
            return null;
        }
    
        public void setActivityDestroyed(boolean activityDestroyed) {
            mActivityDestroyed = activityDestroyed;
        }
    }
    
    /**
     * Processes queued downloads and deletes one map at a time. Each round drains the download
     * queue, then the delete queue, and repeats while either holds entries, so items added mid-run
     * are picked up. Progress goes to mCurrentListItem, the row of the map being processed, which
     * updateListItems rebinds after fill replaces the adapter.
     */
    private class OfflineMapsWorkerTask extends AsyncTask<Void, Integer, Void> {
        
        /**
         * Synchronized lists because the UI thread adds and removes entries while doInBackground
         * reads the queue heads.
         */
        public List<OfflineMapsRemote.OfflineMap> mOfflineMapsRemoteDownloadQueue = Collections.synchronizedList(new ArrayList<OfflineMapsRemote.OfflineMap>());
        public List<OfflineMapsDownloaded.OfflineMap> mOfflineMapsDownloadedDeleteQueue = Collections.synchronizedList(new ArrayList<OfflineMapsDownloaded.OfflineMap>());
        /**
         * -1 when idle; the removeFrom methods compare against these ids to tell an item in
         * progress from one still waiting.
         */
        public int mDownloadingOfflineMapRemoteId = -1;
        public int mDeletingOfflineMapDownloadedId = -1;
        /**
         * Reset when each item starts; the download callback and the later steps check them to
         * stop early.
         */
        public boolean mCancelCurrentDownload = false;
        public boolean mCancelCurrentDelete = false;
        
        public ListItemOfflineMap mCurrentListItem = null;
        /**
         * Last progress code published; updateListItems republishes it so a rebound row resumes
         * from the same value.
         */
        public int mCurrentListItemProgress = 0;
        public boolean mActivityDestroyed = false;
        
        /**
         * Downloads or updates one map. Parts are compared by id and SHA-256: new or changed parts
         * are fetched, the old versions of changed parts and local parts absent from the catalogue
         * are marked for deletion, and UNKNOWN types are ignored. Fetched files are recorded,
         * checksummed and saved in the map record before obsolete files are removed, and the queue
         * head is popped at the end.
         */
        private void downloadOfflineMapRemote(final OfflineMapsRemote.OfflineMap offlineMapRemote) {
            mDownloadingOfflineMapRemoteId = offlineMapRemote.mId;
            mCancelCurrentDownload = false;
    
            // Rebinding first gives the worker a current row to show progress on.
            updateListItems();
            showProgress(mCurrentListItem, true);
            publishProgress(0);
    
            OfflineMapsDownloaded.OfflineMap offlineMapDownloaded = mOfflineMapsDownloaded.getOfflineMapById(offlineMapRemote.mId);
            HashMap<OfflineMapDataType, ArrayList<Pair<OfflineMapsRemote.OfflineMap.Data, File>>> dataToSave = new HashMap<>();
            ArrayList<OfflineMapsRemote.OfflineMap.Data> dataToDownload = new ArrayList<>();
            ArrayList<OfflineMapsDownloaded.OfflineMap.Data> dataToDelete = new ArrayList<>();
            long dataSizeToDownload = 0;
            // Example: the catalogue has parts A (hash x) and B (hash y) and the device has A
            // (hash x) and C. A is skipped, B is fetched, and C is marked for deletion by the loop
            // below because the catalogue lacks it.
            for (OfflineMapsRemote.OfflineMap.Data offlineMapRemoteData: offlineMapRemote.mData) {
                OfflineMapsDownloaded.OfflineMap.Data offlineMapDownloadedData = null;
                if (offlineMapDownloaded != null) {
                    offlineMapDownloadedData = offlineMapDownloaded.getDataById(offlineMapRemoteData.mId);
                }
    
                if (offlineMapRemoteData.mType != OfflineMapDataType.UNKNOWN) {
                    if (offlineMapDownloadedData == null
                            || !offlineMapDownloadedData.mSha256.equals(offlineMapRemoteData.mSha256)) {
                        // The sum of the sizes to fetch is the denominator of the overall
                        // percentage.
                        dataSizeToDownload += offlineMapRemoteData.mSize;
                        dataToDownload.add(offlineMapRemoteData);
            
                        if (offlineMapDownloadedData != null) {
                            dataToDelete.add(offlineMapDownloadedData);
                        }
                    }
                }
            }
            
            if (offlineMapDownloaded != null) {
                for (OfflineMapsDownloaded.OfflineMap.Data offlineMapDownloadedData: offlineMapDownloaded.mData) {
                    OfflineMapsRemote.OfflineMap.Data offlineMapDataRemoteData = null;
                    if (offlineMapRemote != null) {
                        offlineMapDataRemoteData = offlineMapRemote.getDataById(offlineMapDownloadedData.mId);
                    }
        
                    if (offlineMapDownloadedData.mType != OfflineMapDataType.UNKNOWN) {
                        if (offlineMapDataRemoteData == null) {
                            dataToDelete.add(offlineMapDownloadedData);
                        }
                    }
                }
            }
    
            boolean isDownloadSuccess = true;
            long downloadedDataSize = 0;
            for (final OfflineMapsRemote.OfflineMap.Data offlineMapData: dataToDownload) {
                Uri srcUri = Uri.parse(offlineMapData.mUrl);
                File dstDir = FileSystemBase.getOfflineMapsDir(OfflineMapsManagerActivity.this, offlineMapData.mType);
                String resultFileName = null;
                // Too little free space leaves resultFileName null, which is handled like a failed
                // download.
                if (FileSystem.getFreeStorage(dstDir.getAbsolutePath()) >= offlineMapData.mSize) {
                    final long finalDownloadedDataSize = downloadedDataSize;
                    final long finalDataSizeToDownload = dataSizeToDownload;
                    resultFileName = Network.downloadFileFromInternet(srcUri, dstDir.getAbsolutePath(),
                            new SimpleCallbackParamReturn<Long, Boolean>() {
                                @Override
                                public Boolean call(Long downloadedBytes) {
                                    // Overall progress across parts. With parts of 40 and 60 MB,
                                    // after the first part downloadedDataSize is 40, so 30 MB into
                                    // the second gives 70 / 100 = 70 percent. The callback returns
                                    // false once a cancel has been requested.
                                    double downloadedSize = finalDownloadedDataSize + downloadedBytes;
                                    double totalSize = finalDataSizeToDownload;
                                    publishProgress((int) (downloadedSize / totalSize * 100));
                                    return !mCancelCurrentDownload;
                                }
                            });
                }
    
                // A failed part discards every file fetched so far in this pass and stops the
                // loop, so no half-updated set of files is kept.
                if (resultFileName == null) {
                    isDownloadSuccess = false;
        
                    for (Map.Entry<OfflineMapDataType, ArrayList<Pair<OfflineMapsRemote.OfflineMap.Data, File>>> mapEntry: dataToSave.entrySet()) {
                        for (Pair<OfflineMapsRemote.OfflineMap.Data, File> pair: mapEntry.getValue()) {
                            File file = pair.second;
                            FileSystem.deleteFile(OfflineMapsManagerActivity.this, file);
                        }
                    }
                    
                    break;
                }
                else {
                    downloadedDataSize += offlineMapData.mSize;
                    // Fetched files are grouped by data type, which becomes the part's type in the
                    // saved record.
                    ArrayList<Pair<OfflineMapsRemote.OfflineMap.Data, File>> dataList = dataToSave.get(offlineMapData.mType);
                    if (dataList != null) {
                        dataList.add(new Pair<>(offlineMapData, new File(resultFileName)));
                    }
                    else {
                        dataList = new ArrayList<>();
                        dataList.add(new Pair<>(offlineMapData, new File(resultFileName)));
                        dataToSave.put(offlineMapData.mType, dataList);
                    }
                }
            }
            
            boolean isChecksumSuccess = true;
            if (isDownloadSuccess) {
                OfflineMapsDownloaded.OfflineMap offlineMapToSave;
                // A first download gets a new record; an update reuses the existing record and
                // refreshes its name, description and icon URL from the catalogue.
                if (offlineMapDownloaded == null) {
                    offlineMapToSave = new OfflineMapsDownloaded.OfflineMap(offlineMapRemote.mId, offlineMapRemote.mName,
                            offlineMapRemote.mDesc, offlineMapRemote.mIconUrl);
                }
                else {
                    offlineMapToSave = offlineMapDownloaded;
                    offlineMapToSave.mName = offlineMapRemote.mName;
                    offlineMapToSave.mDesc = offlineMapRemote.mDesc;
                    offlineMapToSave.mIconUrl = offlineMapRemote.mIconUrl;
                }
                
                for (Map.Entry<OfflineMapDataType, ArrayList<Pair<OfflineMapsRemote.OfflineMap.Data, File>>> mapEntry: dataToSave.entrySet()) {
                    if (mCancelCurrentDownload)
                        break;
                    
                    OfflineMapDataType offlineMapDataType = mapEntry.getKey();
                    for (Pair<OfflineMapsRemote.OfflineMap.Data, File> pair: mapEntry.getValue()) {
                        if (mCancelCurrentDownload)
                            break;
                        
                        OfflineMapsRemote.OfflineMap.Data offlineMapRemoteDataTemp = pair.first;
                        File file = pair.second;
                        // A part already in the record is replaced at its index and any other is
                        // appended, so each id appears once.
                        OfflineMapsDownloaded.OfflineMap.Data findData = offlineMapToSave.getDataById(offlineMapRemoteDataTemp.mId);
                        OfflineMapsDownloaded.OfflineMap.Data offlineMapDownloadedDataTemp = new OfflineMapsDownloaded.OfflineMap.Data(
                                offlineMapRemoteDataTemp.mId, offlineMapDataType, file.getName(),
                                offlineMapRemoteDataTemp.mSha256, offlineMapRemoteDataTemp.mSize);
                        if (findData == null) {
                            offlineMapToSave.mData.add(offlineMapDownloadedDataTemp);
                        }
                        else {
                            offlineMapToSave.mData.set(offlineMapToSave.mData.indexOf(findData), offlineMapDownloadedDataTemp);
                        }
                        
                        // Check SHA 256 checksum of downloaded file
                        String checksumSHA256 = null;
                        try {
                            FileInputStream inputStream = new FileInputStream(file);
                            checksumSHA256 = new String(Hex.encodeHex(DigestUtils.sha256(inputStream)));
                            inputStream.close();
                        } catch (Exception ignored) {}
                        // A mismatch or an unreadable file fails the check, but the loop goes on
                        // so every part is recorded.
                        if (checksumSHA256 == null || !checksumSHA256.equals(offlineMapRemoteDataTemp.mSha256)) {
                            isChecksumSuccess = false;
                        }
                    }

                    if (mCancelCurrentDownload)
                        break;
                }
                
                if (!mCancelCurrentDownload) {
                    // The record is saved only when every checksum matched. A failed first
                    // download has its files and record removed through
                    // deleteOfflineMapDownloaded; a failed update skips that and reports the
                    // failure.
                    if (isChecksumSuccess && offlineMapToSave.save(OfflineMapsManagerActivity.this)) {
                        AppState.getInstance().mOfflineMapsManagerActivity.mOfflineMapChanged = true;
                        AppState.getInstance().mMainActivity.mReloadOfflineMap = true;
                    
                        isDownloadSuccess = true;
                    }
                    else {
                        isDownloadSuccess = false;
                    
                        if (offlineMapDownloaded == null) {
                            deleteOfflineMapDownloaded(offlineMapToSave);
                        }
                        
                        if (!mCancelCurrentDownload) {
                            final String message = (!isChecksumSuccess ? String.format(getString(R.string.dialog_failure_checksum_offline_map),
                                    offlineMapRemote.mName) : String.format(getString(R.string.dialog_failure_download_offline_map), offlineMapRemote.mName));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isCancelled() && !isFinishing() && !mActivityDestroyed) {
                                        Dialog.showOkDialog(OfflineMapsManagerActivity.this, message);
                                    }
                                }
                            });
                        }
                        else {
                            isDownloadSuccess = true;
                        }
                    }
                }
            }
            else {
                // Reached when a part could not be fetched; a failure
                // dialog is posted unless the user cancelled.
                isDownloadSuccess = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mCancelCurrentDownload && !isCancelled() && !isFinishing() && !mActivityDestroyed) {
                            Dialog.showOkDialog(OfflineMapsManagerActivity.this,
                                    String.format(getString(R.string.dialog_failure_download_offline_map), offlineMapRemote.mName));
                        }
                    }
                });
            }
    
            // Obsolete files are removed only for an existing map that was fetched and saved; code 200
            // switches the row to the deleting state, and the record is saved after each removal.
            if (!mCancelCurrentDownload) {
                if (offlineMapDownloaded != null) {
                    if (dataToDelete.size() > 0) {
                        if (isChecksumSuccess && isDownloadSuccess) {
                            publishProgress(200);
                            for (OfflineMapsDownloaded.OfflineMap.Data offlineMapDownloadedData : dataToDelete) {
                                File dataDir = FileSystemBase.getOfflineMapsDir(OfflineMapsManagerActivity.this, offlineMapDownloadedData.mType);
                                File filePath = new File(dataDir, offlineMapDownloadedData.mFileName);
                                FileSystem.deleteFile(OfflineMapsManagerActivity.this, filePath);
                                offlineMapDownloaded.mData.remove(offlineMapDownloadedData);
                                offlineMapDownloaded.save(OfflineMapsManagerActivity.this);
                            }
                        }
                    }
                }
            }
            
            // Results reach the UI only while the task and activity are alive; otherwise the
            // method returns without popping the queue, and doInBackground exits right after.
            if (!isCancelled() && !isFinishing() && !mActivityDestroyed) {
                final boolean isCancelCurrentDownload = mCancelCurrentDownload;
                final ListItemOfflineMap finalCurrentListItem = mCurrentListItem;
                final boolean finalIsDownloadSuccess = isDownloadSuccess;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The row is dropped when it was only a placeholder in the local list,
                        // which is when a first download failed or was cancelled; otherwise it
                        // leaves the progress state.
                        loadOfflineMapsDownloaded();
                        showFreeStorage();
                        if (finalCurrentListItem != null
                                && finalCurrentListItem.getShowMode() == OfflineMapsManagerShowMode.DOWNLOADED
                                && offlineMapDownloaded == null
                                && (isCancelCurrentDownload || !finalIsDownloadSuccess)) {
                            mAdapter.remove(finalCurrentListItem);
                            mAdapter.notifyDataSetChanged();
                        }
                        else {
                            showProgress(finalCurrentListItem, false);
                        }
                    }
                });
                
                // Resets the per-item state, then removes the finished map from the queue so
                // doInBackground moves on to the next head.
                mCurrentListItem = null;
                mCurrentListItemProgress = 0;
                mDownloadingOfflineMapRemoteId = -1;
                mOfflineMapsRemoteDownloadQueue.remove(offlineMapRemote);
            }
            else
                return;
        }
        
        /**
         * Finds the first row with the id in the current adapter; with no match there is no
         * visible row and nothing happens.
         */
        private void showProgress(int offlineMapId, boolean show) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                ListItemOfflineMap item = (ListItemOfflineMap) mAdapter.getItem(i);
                if (item != null && item.getId() == offlineMapId) {
                    showProgress(item, show);
                    break;
                }
            }
        }
        
        /**
         * Runs on the UI thread. Showing sets a determinate bar at 0, makes the status visible and
         * swaps the action for a cancel cross; hiding builds a fresh row from the models and
         * copies its description and action back, so the row reflects the state after the
         * operation. Exceptions are swallowed.
         */
        private void showProgress(final ListItemOfflineMap item, final boolean show) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!isCancelled() && !isFinishing() && !mActivityDestroyed && item != null) {
                            if (show) {
                                Drawable cancelIcon = ContextCompat.getDrawable(OfflineMapsManagerActivity.this, R.drawable.cross);
                                cancelIcon.setColorFilter(AppSettings.getInstance().getColor(R.attr.default_text_primary), PorterDuff.Mode.SRC_IN);
                                
                                if (item.getTextViewStatus() != null) {
                                    item.getTextViewStatus().setVisibility(View.VISIBLE);
                                }
                                if (item.getProgressBarProgress() != null) {
                                    if (item.getProgressBarProgress().isIndeterminate()) {
                                        item.getProgressBarProgress().setIndeterminate(false);
                                    }
                                    item.getProgressBarProgress().setProgress(0);
                                }
                                item.setAction(cancelIcon);
                                item.setProgressVisibility(true);
                                item.updateProgressVisibility();
                            }
                            else {
                                OfflineMapsDownloaded.OfflineMap offlineMapDownloaded = mOfflineMapsDownloaded.getOfflineMapById(item.getId());
                                OfflineMapsRemote.OfflineMap offlineMapRemote = null;
                                if (mOfflineMapsRemote != null) {
                                    offlineMapRemote = mOfflineMapsRemote.getOfflineMapById(item.getId());
                                }
                                
                                if (offlineMapDownloaded != null || offlineMapRemote != null) {
                                    ListItemOfflineMap itemTemp = null;
                                    if (offlineMapDownloaded != null
                                            && item.getShowMode() == OfflineMapsManagerShowMode.DOWNLOADED) {
                                        itemTemp = getListItemOfflineMapDownloaded(offlineMapDownloaded, offlineMapRemote);
                                    }
                                    else if (offlineMapRemote != null) {
                                        itemTemp = getListItemOfflineMapRemote(offlineMapRemote, offlineMapDownloaded);
                                    }
                                    
                                    if (itemTemp != null) {
                                        if (item.getTextViewDescription() != null) {
                                            item.getTextViewDescription().setText(itemTemp.getDesc());
                                        }
                                        item.setAction(itemTemp.getAction());
                                        item.setProgressVisibility(false);
                                        item.updateProgressVisibility();
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ignored) {}
                }
            });
        }
        
        /**
         * Refuses a map already waiting in either queue, so a map is never queued for download and
         * delete at once, and puts its row into the progress state.
         */
        public void addToDeleteQueue(OfflineMapsDownloaded.OfflineMap offlineMap) {
            if (!isInDownloadQueue(offlineMap.mId) && !isInDeleteQueue(offlineMap.mId)) {
                mOfflineMapsDownloadedDeleteQueue.add(offlineMap);
                showProgress(offlineMap.mId, true);
            }
        }
        
        /**
         * Same guard for downloads; queuing the same map twice keeps one entry.
         */
        public void addToDownloadQueue(OfflineMapsRemote.OfflineMap offlineMapRemote) {
            if (!isInDownloadQueue(offlineMapRemote.mId) && !isInDeleteQueue(offlineMapRemote.mId)) {
                mOfflineMapsRemoteDownloadQueue.add(offlineMapRemote);
                showProgress(offlineMapRemote.mId, true);
            }
        }
    
        /**
         * Raises the flag that makes doInBackground leave its delete loop and makes
         * deleteOfflineMapDownloaded keep the row.
         */
        public void cancelDelete() {
            mCancelCurrentDelete = true;
        }
    
        /**
         * Raises the flag whose negation the download progress callback returns and that the later
         * steps of downloadOfflineMapRemote check.
         */
        public void cancelDownload() {
            mCancelCurrentDownload = true;
        }
        
        /**
         * Deletes each part file of a map and then its record while the row shows the deleting
         * state. If the delete was cancelled meanwhile the row is kept and restored, otherwise it
         * is removed from the local list; the queue head is popped at the end.
         */
        public void deleteOfflineMapDownloaded(final OfflineMapsDownloaded.OfflineMap offlineMapDownloaded) {
            mDeletingOfflineMapDownloadedId = offlineMapDownloaded.mId;
            mCancelCurrentDelete = false;
    
            updateListItems();
            showProgress(mCurrentListItem, true);
            publishProgress(200);
            
            if (!isCancelled() && !isFinishing() && !mActivityDestroyed) {
                for (OfflineMapsDownloaded.OfflineMap.Data offlineMapData: offlineMapDownloaded.mData) {
                    File dataDir = FileSystemBase.getOfflineMapsDir(OfflineMapsManagerActivity.this, offlineMapData.mType);
                    File filePath = new File(dataDir, offlineMapData.mFileName);
                    FileSystem.deleteFile(OfflineMapsManagerActivity.this, filePath);
                }
                offlineMapDownloaded.delete(OfflineMapsManagerActivity.this);
                
                if (!isCancelled() && !isFinishing() && !mActivityDestroyed) {
                    final boolean isCancelCurrentDelete = mCancelCurrentDelete;
                    final ListItemOfflineMap finalCurrentListItem = mCurrentListItem;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadOfflineMapsDownloaded();
                            showFreeStorage();
                            // In REMOTE mode the row always stays and just leaves the progress
                            // state, since the map is still in the catalogue.
                            if (finalCurrentListItem != null
                                    && finalCurrentListItem.getShowMode() == OfflineMapsManagerShowMode.DOWNLOADED && !isCancelCurrentDelete) {
                                mAdapter.remove(finalCurrentListItem);
                                mAdapter.notifyDataSetChanged();
                            }
                            else {
                                showProgress(finalCurrentListItem, false);
                            }
                        }
                    });
                    
                    mCurrentListItem = null;
                    mCurrentListItemProgress = 0;
                    mDeletingOfflineMapDownloadedId = -1;
                    mOfflineMapsDownloadedDeleteQueue.remove(offlineMapDownloaded);
                }
                else
                    return;
            }
            else
                return;
        }
    
        /**
         * Keeps the screen on while working. The outer loop runs until both queues are empty;
         * cancelling the current download leaves the download loop so pending deletes still run in
         * the same round.
         */
        @Override
        public Void doInBackground(Void... params) {
            if (!isCancelled() && !isFinishing() && !mActivityDestroyed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
                
                while (mOfflineMapsRemoteDownloadQueue.size() > 0 || mOfflineMapsDownloadedDeleteQueue.size() > 0) {
                    while (mOfflineMapsRemoteDownloadQueue.size() > 0) {
                        downloadOfflineMapRemote(mOfflineMapsRemoteDownloadQueue.get(0));
                        
                        // Leaves as soon as the task is cancelled or the activity is finishing or
                        // destroyed.
                        if (isCancelled() || isFinishing() || mActivityDestroyed)
                            return null;
                        
                        if (mCancelCurrentDownload)
                            break;
                    }
                    
                    if (mOfflineMapsDownloadedDeleteQueue.size() > 0) {
                        // When every downloaded map is queued, as after deleteAllOfflineMaps, the
                        // directories are wiped in one pass. For example, 3 maps on the device and
                        // 3 queued take this branch; 2 queued take the per-map loop.
                        if (mOfflineMapsDownloadedDeleteQueue.size() == mOfflineMapsDownloaded.mOfflineMaps.size()) {
                            File offlineMapsDefaultDir = FileSystemBase.getOfflineMapsDefaultDir(OfflineMapsManagerActivity.this);
                            File offlineMapsDir = AppSettings.getInstance().getOfflineMapsDir();
                            if (offlineMapsDir != null) {
                                FileSystem.cleanDir(offlineMapsDir.getAbsolutePath(), true);
                                AppState.getInstance().mOfflineMapsManagerActivity.mOfflineMapChanged = true;
                                AppState.getInstance().mMainActivity.mReloadOfflineMap = true;
                            }

                            if (!offlineMapsDefaultDir.equals(offlineMapsDir)) {
                                FileSystem.cleanDir(offlineMapsDefaultDir.getAbsolutePath(), true);
                            }
                            
                            // The refresh runs 200 ms later, from a Timer thread onto the UI
                            // thread, and only while the activity is alive.
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isCancelled() && !isFinishing() && !mActivityDestroyed) {
                                                loadOfflineMapsDownloaded();
                                                showFreeStorage();
                                                fill();
                                            }
                                        }
                                    });
                                }
                            }, 200);
                            
                            AppState.getInstance().mOfflineMapsManagerActivity.mOfflineMapChanged = true;
                            AppState.getInstance().mMainActivity.mReloadOfflineMap = true;
                            // The queue is cleared in bulk because the wipe covered every entry.
                            mOfflineMapsDownloadedDeleteQueue.clear();
                        }
                        else {
                            while (mOfflineMapsDownloadedDeleteQueue.size() > 0) {
                                deleteOfflineMapDownloaded(mOfflineMapsDownloadedDeleteQueue.get(0));

                                if (isCancelled() || isFinishing() || mActivityDestroyed)
                                    return null;

                                if (mCancelCurrentDelete)
                                    break;
                            }
                        }
                    }
                }
                
                if (!isCancelled() && !isFinishing() && !mActivityDestroyed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    });
                }
                else
                    return null;
            }
            
            return null;
        }
    
        /**
         * Entries queued after the loop found both queues empty are handed to a new worker.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (!isFinishing() && !mActivityDestroyed
                    && (mOfflineMapsRemoteDownloadQueue.size() > 0 || mOfflineMapsDownloadedDeleteQueue.size() > 0)) {
                OfflineMapsWorkerTask next = new OfflineMapsWorkerTask();
                next.mOfflineMapsRemoteDownloadQueue.addAll(mOfflineMapsRemoteDownloadQueue);
                next.mOfflineMapsDownloadedDeleteQueue.addAll(mOfflineMapsDownloadedDeleteQueue);
                mOfflineMapsWorkerTask = next;
                next.execute();
            }
        }
    
        /**
         * Returns a sorted copy, so callers iterate without touching the shared list.
         */
        public ArrayList<OfflineMapsDownloaded.OfflineMap> getDeleteQueueSorted() {
            ArrayList<OfflineMapsDownloaded.OfflineMap> deleteQueue = new ArrayList<>(mOfflineMapsDownloadedDeleteQueue);
            Collections.sort(deleteQueue);
            return deleteQueue;
        }
        
        public ArrayList<OfflineMapsRemote.OfflineMap> getDownloadQueueSorted() {
            ArrayList<OfflineMapsRemote.OfflineMap> downloadQueue = new ArrayList<>(mOfflineMapsRemoteDownloadQueue);
            Collections.sort(downloadQueue);
            return downloadQueue;
        }
    
        /**
         * Linear scan over the queue; true when any entry has the id.
         */
        public boolean isInDeleteQueue(int offlineMapId) {
            boolean isFound = false;
            for (OfflineMapsDownloaded.OfflineMap offlineMapDownloaded: getDeleteQueueSorted()) {
                if (offlineMapDownloaded.mId == offlineMapId) {
                    isFound = true;
                }
            }
            return isFound;
        }
        
        public boolean isInDownloadQueue(int offlineMapId) {
            boolean isFound = false;
            for (OfflineMapsRemote.OfflineMap offlineMapRemote: getDownloadQueueSorted()) {
                if (offlineMapRemote.mId == offlineMapId) {
                    isFound = true;
                }
            }
            return isFound;
        }
        
        // Values up to 100 are download percent, 200 means deleting and 1000 cancelling
        @Override
        public void onProgressUpdate(final Integer... values) {
            // The update runs on the UI thread and touches only the bound row. For example, 45
            // sets the downloading text with 45 and a determinate bar at 45, while 200 and 1000
            // switch the bar to indeterminate with the deleting or cancelling text. The value is
            // kept for replay by updateListItems.
            super.onProgressUpdate(values);
            
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled() && !isFinishing() && !mActivityDestroyed) {
                        if (mCurrentListItem != null && mCurrentListItem.getTextViewStatus() != null) {
                            if (values[0] <= 100) {
                                mCurrentListItem.setTextViewStatusStringProgress(values[0]);
                                mCurrentListItem.setTextViewStatusStringId(R.string.dialog_downloading);
                            }
                            else if (values[0] == 200) {
                                mCurrentListItem.setTextViewStatusStringProgress(-1);
                                mCurrentListItem.setTextViewStatusStringId(R.string.dialog_deleting);
                            }
                            else if (values[0] == 1000) {
                                mCurrentListItem.setTextViewStatusStringProgress(-1);
                                mCurrentListItem.setTextViewStatusStringId(R.string.dialog_cancelling);
                            }

                            mCurrentListItem.updateTextViewStatusText();
                        }

                        if (mCurrentListItem != null && mCurrentListItem.getProgressBarProgress() != null) {
                            if (values[0] <= 100) {
                                if (mCurrentListItem.getProgressBarProgress().isIndeterminate()) {
                                    mCurrentListItem.getProgressBarProgress().setIndeterminate(false);
                                }
                                mCurrentListItem.getProgressBarProgress().setProgress(values[0]);
                            }
                            else if (values[0] == 200) {
                                if (!mCurrentListItem.getProgressBarProgress().isIndeterminate()) {
                                    mCurrentListItem.getProgressBarProgress().setIndeterminate(true);
                                }
                            }
                            else if (values[0] == 1000) {
                                if (!mCurrentListItem.getProgressBarProgress().isIndeterminate()) {
                                    mCurrentListItem.getProgressBarProgress().setIndeterminate(true);
                                }
                            }
                        }

                        if (mCurrentListItem != null) {
                            mCurrentListItemProgress = values[0];
                        }
                    }
                }
            });
        }
        
        /**
         * Withdraws a waiting delete and restores its row. If the map is the one being deleted now
         * it stays in the queue; instead the cancel flag is raised and the row shows cancelling.
         */
        public void removeFromDeleteQueue(OfflineMapsDownloaded.OfflineMap offlineMapDownloaded) {
            if (mDeletingOfflineMapDownloadedId != offlineMapDownloaded.mId) {
                for (OfflineMapsDownloaded.OfflineMap offlineMapDownloadedDelete: getDeleteQueueSorted()) {
                    if (offlineMapDownloadedDelete.mId == offlineMapDownloaded.mId) {
                        mOfflineMapsDownloadedDeleteQueue.remove(offlineMapDownloadedDelete);
                        showProgress(offlineMapDownloaded.mId, false);
                        break;
                    }
                }
            } else {
                cancelDelete();
                publishProgress(1000);
            }
        }
        
        /**
         * Withdraws a waiting download and restores its row; a placeholder row for a map with no
         * local copy is removed from the local list. For the map being downloaded now the cancel
         * flag is raised and the row shows cancelling instead.
         */
        public void removeFromDownloadQueue(final OfflineMapsRemote.OfflineMap offlineMapRemote) {
            if (mDownloadingOfflineMapRemoteId != offlineMapRemote.mId) {
                for (OfflineMapsRemote.OfflineMap offlineMapRemoteDownload: getDownloadQueueSorted()) {
                    if (offlineMapRemoteDownload.mId == offlineMapRemote.mId) {
                        mOfflineMapsRemoteDownloadQueue.remove(offlineMapRemoteDownload);
                        showProgress(offlineMapRemote.mId, false);
                        
                        if (!mOfflineMapsDownloaded.isOfflineMapDownloaded(offlineMapRemote)) {
                            for (int i = 0; i < mAdapter.getCount(); i++) {
                                ListItemOfflineMap item = (ListItemOfflineMap) mAdapter.getItem(i);
                                if (item != null
                                        && item.getShowMode() == OfflineMapsManagerShowMode.DOWNLOADED
                                        && item.getId() == offlineMapRemote.mId) {
                                    mAdapter.remove(item);
                                    mAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                        
                        break;
                    }
                }
            } else {
                cancelDownload();
                publishProgress(1000);
            }
        }
    
        /**
         * Set by onDestroy; the worker's loops and UI callbacks check it.
         */
        public void setActivityDestroyed(boolean activityDestroyed) {
            mActivityDestroyed = activityDestroyed;
        }
    
        /**
         * Called after fill replaces the adapter: rows of queued maps get the progress look again
         * and the row of the map being processed becomes mCurrentListItem, with the last progress
         * code republished.
         */
        public void updateListItems() {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                ListItemOfflineMap item = (ListItemOfflineMap) mAdapter.getItem(i);
                if (item != null) {
                    for (OfflineMapsRemote.OfflineMap offlineMapRemote: getDownloadQueueSorted()) {
                        if (item.getId() == offlineMapRemote.mId) {
                            showProgress(item, true);
                        }
                    }
        
                    for (OfflineMapsDownloaded.OfflineMap offlineMapDownloaded: getDeleteQueueSorted()) {
                        if (item.getId() == offlineMapDownloaded.mId) {
                            showProgress(item, true);
                        }
                    }
        
                    if (item.getId() == mDownloadingOfflineMapRemoteId
                            || item.getId() == mDeletingOfflineMapDownloadedId) {
                        mCurrentListItem = item;
                        publishProgress(mCurrentListItemProgress);
                    }
                }
            }
        }
    }
}
