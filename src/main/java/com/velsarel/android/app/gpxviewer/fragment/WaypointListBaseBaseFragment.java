/*
 * Exports a tracks file to a chosen path: it runs an ExportTracksFileTask directly when the path
 * is writable, and otherwise first obtains storage access by a route that depends on the API
 * level. On Nougat to Pie that route is a storage volume access intent; before Nougat and on
 * Android 10 it is persisted tree URI grants or a folder picker; from Android 11 it is the
 * all-files-access settings page. Before any permission screen opens, the export arguments are
 * parked in mTracksFileToExport and the mExportTracks* fields, and onActivityResult reads them
 * back to build the task against a DocumentFile. The browse flow shows a directory picker, then an
 * export options dialog, and then reaches the private export method through
 * delegateExportTracksFile. When the task finishes it calls onExportTracksFileComplete, which
 * casts this fragment to WaypointListBaseFragment to refresh the list.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.ExportTracksFileType;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.exporter.TracksFileExporterMultiple;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.DialogBase;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.worker.ExportTracksFileTask;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Implements both listener interfaces so the fragment itself can be handed to the file browser and
 * to the export task as their completion callback.
 */
public abstract class WaypointListBaseBaseFragment extends Fragment
        implements FileBrowserBaseFragment.OnCompleteListener,
        ExportTracksFileTask.OnCompleteListener
{
    /**
     * Holds the one export task this fragment tracks; a new task replaces it only when it is null
     * or not RUNNING, and onDestroyView cancels it.
     */
    protected ExportTracksFileTask mExportTracksFileTask = null;

    /**
     * The tracks file awaiting export, set before the browse dialog or a permission screen opens;
     * onFileBrowserBaseComplete and onActivityResult do nothing useful while it is null.
     */
    protected TracksFile mTracksFileToExport = null;

    /**
     * The target path saved before a permission request; onActivityResult skips the retry entirely
     * while this is null.
     */
    protected File mExportTracksFile = null;
    /**
     * Overwritten on every permission request, so GPX only matters if a retry somehow runs before
     * any request stored a type.
     */
    protected ExportTracksFileType mExportTracksExportFileType = ExportTracksFileType.GPX;
    /**
     * Together with the waypoint set, an export or retry goes ahead unless both sets are non-null
     * and empty; null, as passed by the single-argument export, never blocks it.
     */
    protected HashSet<Integer> mExportTracksExportTracksIdxs = null;
    protected HashSet<Integer> mExportTracksExportWaypointsIdxs = null;

    /**
     * Writes fileToExport to exportFile, or, when canWriteFile says the path is not writable,
     * stores the arguments in the fields and starts the permission route for the running API
     * level.
     */
    private void exportTracksFile(TracksFile fileToExport,
                                 File exportFile,
                                 ExportTracksFileType exportFileType,
                                 HashSet<Integer> exportTracksIdxs,
                                 HashSet<Integer> exportWaypointsIdxs)
    {
        if (FileSystem.canWriteFile(exportFile))
        {
            // While a task is RUNNING, no second task is started and the call returns without any
            // message.
            if (mExportTracksFileTask == null || mExportTracksFileTask.getStatus() != AsyncTask.Status.RUNNING)
            {
                // The task gets the absolute path and this fragment as listener, so
                // onExportTracksFileComplete runs when it ends.
                mExportTracksFileTask = new ExportTracksFileTask(getActivity(),
                        fileToExport,
                        exportFile.getAbsolutePath(),
                        exportFileType,
                        exportTracksIdxs,
                        exportWaypointsIdxs,
                        true,
                        true,
                        null,
                        this,
                        null);

                mExportTracksFileTask.execute();
            }
        }
        else
        {
            // API levels 24 to 28, where a scoped volume access intent can grant a whole storage
            // volume.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
            {
                // From Android Nougat to Android Pie
                boolean created = false;

                StorageManager storageManager = (StorageManager)getActivity().getSystemService(Context.STORAGE_SERVICE);
                // A null volume leaves created false, which leads to the failure dialog below.
                StorageVolume volume = storageManager.getStorageVolume(exportFile);

                if (volume != null)
                {
                    // With a null directory name the intent asks for access to the whole volume
                    // rather than one folder.
                    Intent intent = volume.createAccessIntent(null);

                    if (intent != null)
                    {
                        // The arguments must be stored before the activity starts, because the
                        // export continues later in onActivityResult with only these fields to go
                        // on.
                        mTracksFileToExport = fileToExport;
                        mExportTracksFile = exportFile;
                        mExportTracksExportFileType = exportFileType;
                        mExportTracksExportTracksIdxs = exportTracksIdxs;
                        mExportTracksExportWaypointsIdxs = exportWaypointsIdxs;

                        try
                        {
                            // The persistable flag is what lets onActivityResult keep the grant,
                            // and the prefix flag extends it to every path beneath the granted
                            // root.
                            int rwFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
                            intent.setFlags(rwFlags);

                            // The request code REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_EXPORT_TRACK must match the branch in onActivityResult that
                            // takes the granted tree URI and restarts the export.
                            startActivityForResult(intent, AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_EXPORT_TRACK);

                            // Set only after startActivityForResult returned without throwing; any
                            // exception from building or starting the intent leaves it false.
                            created = true;
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                }

                if (!created)
                {
                    // Could not create or start the access intent
                    Dialog.showOkDialog(getActivity(), R.string.dialog_cannot_create_export_file);
                }
            }
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
            {
                // Before Android Nougat or on Android 10
                List<UriPermission> permissions = getActivity().getContentResolver().getPersistedUriPermissions();

                // Becomes true once a stream is opened and a task started, or when a task was
                // already running; in both cases the folder picker is skipped.
                boolean created = false;

                // Grants are tried in the order returned, and the first one that yields both a
                // directory and a file wins through the break below.
                for (UriPermission item : permissions)
                {
                    if (item.isWritePermission())
                    {
                        // File can be written
                        Uri treeUri = item.getUri();

                        // Maps the export file's parent folder under this grant's tree URI; a null
                        // result means this grant cannot reach it, so the next grant is tried.
                        DocumentFile dir = FileSystem.createDocumentFileDir(getActivity(), treeUri, exportFile.getParentFile());
                        if (dir == null)
                        {
                            continue;
                        }

                        // An existing export file is looked up and reused; otherwise a new
                        // document with the file's name is created in the mapped directory.
                        DocumentFile file = exportFile.exists() ?
                                FileSystem.getDocumentFile(getActivity(), exportFile) :
                                dir.createFile("", exportFile.getName());

                        // A null file skips this grant without trying to open a stream.
                        if (file != null)
                        {
                            OutputStream outputStream;

                            try
                            {
                                // The stream is opened only when a new task will take it, so
                                // nothing is opened while another export runs.
                                if (mExportTracksFileTask == null || mExportTracksFileTask.getStatus() != AsyncTask.Status.RUNNING)
                                {
                                    outputStream = getActivity().getContentResolver().openOutputStream(file.getUri());

                                    mExportTracksFileTask = new ExportTracksFileTask(getActivity(),
                                            fileToExport,
                                            exportFile.getAbsolutePath(),
                                            dir,
                                            file,
                                            outputStream,
                                            exportFileType,
                                            exportTracksIdxs,
                                            exportWaypointsIdxs,
                                            true,
                                            true,
                                            null,
                                            this,
                                            null);

                                    mExportTracksFileTask.execute();
                                }

                                // Reached even when no new task was started because one was
                                // running, which still ends the search.
                                created = true;

                                break;
                            }
                            catch (Exception e)
                            {
                                // Any failure opening the stream moves on to the next persisted
                                // grant instead of aborting.
                                continue;
                            }
                        }
                    }
                }

                // No persisted grant could write the file, so the user is asked to pick a folder,
                // and the result continues in onActivityResult under code REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_EXPORT_TRACK.
                if (!created)
                {
                    // Saved for onActivityResult, which resumes the export with the tree the user
                    // picks.
                    mTracksFileToExport = fileToExport;
                    mExportTracksFile = exportFile;
                    mExportTracksExportFileType = exportFileType;
                    mExportTracksExportTracksIdxs = exportTracksIdxs;
                    mExportTracksExportWaypointsIdxs = exportWaypointsIdxs;

                    try
                    {
                        // Request user to select folder
                        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        // Uses the same request code as the Nougat to Pie branch, so one
                        // onActivityResult branch handles both the volume grant and the picked
                        // folder.
                        startActivityForResult(i, AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_EXPORT_TRACK);

                        // Set only if the picker could be started; otherwise the dialog below
                        // reports the failure.
                        created = true;
                    }
                    catch (Exception ignored)
                    {
                    }

                    // Reached only when both the persisted grants and the folder picker failed.
                    if (!created)
                    {
                        // Could not start the folder picker
                        Dialog.showOkDialog(getActivity(), R.string.dialog_cannot_create_export_file);
                    }
                }
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                // From Android 11
                mTracksFileToExport = fileToExport;
                // The arguments are stored before the settings screen opens so the retry in
                // onActivityResult can rebuild the export.
                mExportTracksFile = exportFile;
                mExportTracksExportFileType = exportFileType;
                mExportTracksExportTracksIdxs = exportTracksIdxs;
                mExportTracksExportWaypointsIdxs = exportWaypointsIdxs;

                try
                {
                    // Request user to grant permission
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    // The settings page is opened for the package named in this URI, not one taken
                    // from the running context.
                    Uri uri = Uri.fromParts("package", "com.velsarel.android.app.gpxviewer.pro", null);
                    intent.setData(uri);

                    // The request code REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_EXPORT_TRACK must match the onActivityResult branch that retries
                    // the export once the settings page closes.
                    startActivityForResult(intent, AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_EXPORT_TRACK);
                }
                catch (Exception e)
                {
                    // Could not open settings page
                    Dialog.showOkDialog(getActivity(), R.string.dialog_cannot_create_export_file);
                }
            }
        }
    }

    /**
     * Static entry point to the private export method, used by the anonymous dialog callback; it
     * adds no logic of its own.
     */
    public static void delegateExportTracksFile(WaypointListBaseBaseFragment fragment,
                                                TracksFile fileToExport,
                                                File exportFile,
                                                ExportTracksFileType exportFileType,
                                                HashSet<Integer> exportTracksIdxs,
                                                HashSet<Integer> exportWaypointsIdxs)
    {
        fragment.exportTracksFile(fileToExport, exportFile, exportFileType,
                exportTracksIdxs, exportWaypointsIdxs);
    }

    /**
     * Exports the file over its own source path, with a type derived from its file type and from
     * whether that path is zipped, and with both index sets null so the retry checks never block
     * it.
     */
    public void exportTracksFile(TracksFile tracksFile)
    {
        ExportTracksFileType defaultExportType = ExportTracksFileType.convertTracksFileType(
                tracksFile.mFileType, FileSystem.isTracksFileZipped(tracksFile.mFilePath));

        // Because the target is the source path, a writable location is overwritten in place,
        // while an unwritable one goes through the permission routes.
        exportTracksFile(tracksFile, new File(tracksFile.mFilePath), defaultExportType, null, null);
    }

    /**
     * Starts the browse-then-export flow; the picked folder arrives in onFileBrowserBaseComplete.
     */
    public void exportTracksFileBrowse(TracksFile tracksFile)
    {
        // Must be set before the picker is shown, since onFileBrowserBaseComplete ignores the
        // selection while this is null.
        mTracksFileToExport = tracksFile;

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Removes any earlier dialog with the same tag so only one directory picker exists at a
        // time.
        Fragment fragment = fm.findFragmentByTag("TAG_DIALOG_DIRECTORY");
        if (fragment != null)
        {
            ft.remove(fragment);
        }
        // Adding to the back stack lets the back button dismiss the picker and undo the
        // transaction.
        ft.addToBackStack(null);

        FileBrowserFragment f = new FileBrowserFragment();
        // Resets the shared browser's current folder for DIRECTORY_TRACKS to the default tracks
        // folder, so each browse starts from there.
        AppState.getInstance().mFileBrowserFragment.setCurrentDir(FileBrowserFilterType.DIRECTORY_TRACKS, AppSettings.DEFAULT_TRACKS_DIR);

        Bundle args = new Bundle();
        // Passed as an ordinal, so the receiver must map it back with the same enum order.
        args.putInt("ARG_FILTER_TYPE", FileBrowserFilterType.DIRECTORY_TRACKS.ordinal());
        args.putBoolean("ARG_MULTISELECTION", false);
        // This marker comes back in the arguments of onFileBrowserBaseComplete, which handles only
        // results carrying it.
        args.putString("ARG_DIRECTORY", "VALUE_ARG_DIRECTORY_TRACK");
        f.setArguments(args);

        f.setRetainInstance(true);
        // Not cancelable, so the picker closes only through its own actions.
        f.setCancelable(false);
        f.show(ft, "TAG_DIALOG_DIRECTORY");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handles both the volume access grant and the folder picker result, since both share this
        // request code.
        if (requestCode == AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_EXPORT_TRACK)
        {
            // A cancelled request or missing data ends here without any message.
            if (data != null && resultCode == Activity.RESULT_OK)
            {
                Uri treeUri = data.getData();

                // Only the read and write bits are kept, because takePersistableUriPermission
                // accepts no other flags in its mode argument.
                int flags = data.getFlags() &
                        (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Save permissions for later use
                getActivity().getContentResolver().takePersistableUriPermission(treeUri, flags);

                if (mExportTracksFile != null)
                {
                    // Same go-ahead rule as in the export dialog: only two non-null empty sets
                    // stop the retry.
                    if (mExportTracksExportTracksIdxs == null || mExportTracksExportTracksIdxs.size() > 0 ||
                            mExportTracksExportWaypointsIdxs == null || mExportTracksExportWaypointsIdxs.size() > 0)
                    {
                        // A null directory means the granted tree does not cover the export
                        // folder, and the retry stops silently.
                        DocumentFile dir = FileSystem.createDocumentFileDir(getActivity(), treeUri, mExportTracksFile.getParentFile());

                        if (dir != null)
                        {
                            // The document name is passed through addExtension with the saved
                            // type, while the task below is still given the unextended saved path.
                            File exportFile = new File(mExportTracksFile.getParent(),
                                    TracksFileExporterMultiple.addExtension(mExportTracksFile.getName(),
                                            mExportTracksExportFileType));

                            DocumentFile file = exportFile.exists() ?
                                    FileSystem.getDocumentFile(getActivity(), exportFile) :
                                    dir.createFile("", exportFile.getName());

                            // mTracksFileToExport is set by exportTracksFileBrowse and before any
                            // permission request; if it is still null here, the failure dialog is
                            // shown instead.
                            if (mTracksFileToExport != null)
                            {
                                OutputStream outputStream = null;

                                try
                                {
                                    if (mExportTracksFileTask == null || mExportTracksFileTask.getStatus() != AsyncTask.Status.RUNNING)
                                    {
                                        // If no DocumentFile was found or created, this call
                                        // throws and the catch shows the cannot-create dialog.
                                        outputStream = getActivity().getContentResolver().openOutputStream(file.getUri());

                                        mExportTracksFileTask = new ExportTracksFileTask(getActivity(),
                                                mTracksFileToExport,
                                                mExportTracksFile.getAbsolutePath(),
                                                dir,
                                                file,
                                                outputStream,
                                                mExportTracksExportFileType,
                                                mExportTracksExportTracksIdxs,
                                                mExportTracksExportWaypointsIdxs,
                                                true,
                                                true,
                                                null,
                                                this,
                                                null);

                                        // Started with the stored fields, so the task exports
                                        // exactly what was asked before the permission screen
                                        // opened.
                                        mExportTracksFileTask.execute();
                                    }
                                }
                                catch (Exception e)
                                {
                                    Dialog.showOkDialog(getActivity(), R.string.dialog_cannot_create_export_file);
                                }
                            }
                            else
                            {
                                Dialog.showOkDialog(getActivity(), R.string.dialog_failure_while_exporting);
                            }
                        }
                    }
                }
            }
        }
        else if (requestCode == AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_EXPORT_TRACK)
        {
            // Both results retry, since whether access was granted shows up only in whether
            // getDocumentFileDir can reach the folder, not in the result code.
            if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED)
            {
                // The fragment may have lost its activity while the settings screen was open, and
                // every step below needs it.
                if (getActivity() != null)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    {
                        if (mExportTracksFile != null)
                        {
                            if (mExportTracksExportTracksIdxs == null || mExportTracksExportTracksIdxs.size() > 0 ||
                                    mExportTracksExportWaypointsIdxs == null || mExportTracksExportWaypointsIdxs.size() > 0)
                            {
                                // The folder is resolved straight from the file path, not from a
                                // tree URI, on the assumption that all-files access now covers it.
                                DocumentFile dir = FileSystem.getDocumentFileDir(getActivity(), mExportTracksFile);
                                if (dir != null)
                                {
                                    File exportFile = new File(mExportTracksFile.getParent(),
                                            TracksFileExporterMultiple.addExtension(mExportTracksFile.getName(),
                                                    mExportTracksExportFileType));

                                    DocumentFile file = exportFile.exists() ?
                                            FileSystem.getDocumentFile(getActivity(), exportFile) :
                                            dir.createFile("", exportFile.getName());

                                    // Same guard as in the tree URI branch: without a pending
                                    // tracks file the export-failure dialog is shown.
                                    if (mTracksFileToExport != null)
                                    {
                                        OutputStream outputStream = null;

                                        try
                                        {
                                            // As elsewhere, a task still RUNNING blocks this retry
                                            // without a message.
                                            if (mExportTracksFileTask == null || mExportTracksFileTask.getStatus() != AsyncTask.Status.RUNNING)
                                            {
                                                outputStream = getActivity().getContentResolver().openOutputStream(file.getUri());

                                                mExportTracksFileTask = new ExportTracksFileTask(getActivity(),
                                                        mTracksFileToExport,
                                                        mExportTracksFile.getAbsolutePath(),
                                                        dir,
                                                        file,
                                                        outputStream,
                                                        mExportTracksExportFileType,
                                                        mExportTracksExportTracksIdxs,
                                                        mExportTracksExportWaypointsIdxs,
                                                        true,
                                                        true,
                                                        null,
                                                        this,
                                                        null);

                                                mExportTracksFileTask.execute();
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            Dialog.showOkDialog(getActivity(), R.string.dialog_cannot_create_export_file);
                                        }
                                    }
                                    else
                                    {
                                        Dialog.showOkDialog(getActivity(), R.string.dialog_failure_while_exporting);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // Any result code other than OK or CANCELED is reported as a failure to create the
                // export file.
                if (getActivity() != null)
                {
                    // Settings page returned an unexpected result
                    Dialog.showOkDialog(getActivity(), R.string.dialog_cannot_create_export_file);
                }
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (mExportTracksFileTask != null)
        {
            // Passing true allows the running task's thread to be interrupted, and a callback that
            // arrives later is caught by the getActivity check in onExportTracksFileComplete.
            mExportTracksFileTask.cancel(true);
        }
    }

    @Override
    public void onExportTracksFileComplete(final TracksFile tracksFile,
                                           String filePath,
                                           HashSet<Integer> exportTracksIdxs)
    {
        // The task can finish after the fragment has been detached, in which case nothing is
        // updated.
        if (getActivity() != null)
        {
            // The in-memory file is marked unmodified because its content has now been written
            // out.
            tracksFile.unsetModified();

            // Refresh the list on the UI thread
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ((WaypointListBaseFragment)WaypointListBaseBaseFragment.this).fill();
                    ((WaypointListBaseFragment)WaypointListBaseBaseFragment.this).updateFabExportVisiblity();
                }
            });
        }
    }

    @Override
    public void onFileBrowserBaseComplete(ArrayList<String> selectedFiles, Bundle arguments)
    {
        // Needs both a pending tracks file and at least one selected path; an empty selection does
        // nothing.
        if (mTracksFileToExport != null && selectedFiles.size() > 0)
        {
            if (arguments != null)
            {
                String requestingDirectory = arguments.getString("ARG_DIRECTORY");
                if (requestingDirectory != null)
                {
                    // Only the result of the tracks folder request from exportTracksFileBrowse is
                    // handled here.
                    if (requestingDirectory.equals("VALUE_ARG_DIRECTORY_TRACK"))
                    {
                        if (selectedFiles.get(0) != null)
                        {
                            final String selectedFilePath = selectedFiles.get(0);

                            // Selected directory
                            if (!selectedFilePath.equalsIgnoreCase(AppSettings.ROOT_DIR))
                            {
                                // Asks for name, description, links, type and index sets; the
                                // export continues only through this callback.
                                DialogBase.showExportTrackDialog(getActivity(), mTracksFileToExport, true, getLayoutInflater(), new SimpleCallbackParam<DialogBase.TrackFileData>() {
                                    @Override
                                    public void call(DialogBase.TrackFileData trackFileData)
                                    {
                                        // The export goes ahead unless the user left both the
                                        // track and waypoint sets non-null and empty.
                                        if (trackFileData.mExportTracksIdxs == null || trackFileData.mExportTracksIdxs.size() > 0 ||
                                                trackFileData.mExportWaypointsIdxs == null || trackFileData.mExportWaypointsIdxs.size() > 0)
                                        {
                                            // With folder /sdcard/Tracks and name trip, the path
                                            // becomes /sdcard/Tracks/trip before addExtension
                                            // applies the chosen type.
                                            String exportFilepath = selectedFilePath + File.separator + trackFileData.mFileName;
                                            exportFilepath =
                                                    TracksFileExporterMultiple.addExtension(exportFilepath, trackFileData.mExportFileType);
                                            File exportFile = new File(exportFilepath);

                                            // Writes the dialog's name, description and links into
                                            // the pending tracks file itself, so the export uses
                                            // them and they stay on the in-memory object
                                            // afterwards.
                                            mTracksFileToExport.mName = trackFileData.mFileName;
                                            mTracksFileToExport.mDesc = trackFileData.mFileDesc;
                                            mTracksFileToExport.mLinks = trackFileData.mFileLinks;

                                            // Routed through the private export method, so an
                                            // unwritable folder still goes through the permission
                                            // routes.
                                            delegateExportTracksFile(WaypointListBaseBaseFragment.this, mTracksFileToExport, exportFile,
                                                    trackFileData.mExportFileType,
                                                    trackFileData.mExportTracksIdxs,
                                                    trackFileData.mExportWaypointsIdxs);
                                        }
                                    }
                                });
                            }
                            else
                            {
                                // The root folder is refused as an export target, and the user is
                                // told to pick another folder.
                                Dialog.showOkDialog(getActivity(), R.string.dialog_failure_select_directory);
                            }
                        }
                    }
                }
            }
        }
    }
}
