/*
 * Writes a TracksFile, or a chosen subset of its tracks and waypoints, to a file through an
 * ExportTracksFileTask, and gets write access first when the target cannot be written directly. A
 * user export starts in exportTracksFileBrowse, continues through onFileBrowserBaseComplete and
 * the export dialog, and reaches the private exportTracksFile through startTracksFileExport. When
 * a permission screen has to be shown, the target and selection are kept in the protected fields,
 * and onActivityResult resumes the export from them. Every start path shares one task reference
 * and starts nothing while that task is RUNNING, and onDestroyView cancels it.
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
 * Implements both completion listeners: the file browser reports the chosen directory and the
 * export task reports a finished export. Instances must also be TrackListBaseFragment, because
 * onExportTracksFileComplete casts this to that type.
 */
public abstract class TrackListBaseBaseFragment extends Fragment implements
        FileBrowserBaseFragment.OnCompleteListener,
        ExportTracksFileTask.OnCompleteListener
{
    /**
     * The one export task shared by every start path. Each path checks its status and starts
     * nothing while it is RUNNING; otherwise the reference is replaced by the new task.
     */
    protected ExportTracksFileTask mExportTracksFileTask = null;
    /**
     * The pending TracksFile. It is set by exportTracksFileBrowse before the browser opens and by
     * exportTracksFile before a permission screen, and read back in onFileBrowserBaseComplete and
     * onActivityResult; null there stops the resumed export.
     */
    protected TracksFile mTracksFileToExport = null;
    /**
     * Passed to the export dialog to decide whether waypoints can be selected; it is set together
     * with mTracksFileToExport in exportTracksFileBrowse.
     */
    protected boolean mTracksFileToExportSelectWaypoints = false;

    /**
     * Target file, format and index selections, saved before a permission screen is started so
     * that onActivityResult can rebuild the same export.
     */
    protected File mExportTracksFile = null;
    protected ExportTracksFileType mExportTracksExportFileType = ExportTracksFileType.GPX;
    protected HashSet<Integer> mExportTracksExportTracksIdxs = null;
    protected HashSet<Integer> mExportTracksExportWaypointsIdxs = null;

    /**
     * Check if the tracks/waypoints can be hidden in the app
     * @return True if the tracks/waypoints can be hidden in the app
     */
    public boolean canShowHideTracksWaypoints()
    {
        // Returns false while the mCreateEdit setting is on; showCanShowHideTracksWaypointsError
        // gives the matching message.
        return !AppSettings.getInstance().mCreateEdit;
    }

    /**
     * Display error dialog when tracks/waypoints visibility cannot be changed
     */
    public void showCanShowHideTracksWaypointsError()
    {
        Dialog.showOkDialog(getActivity(), getString(R.string.dialog_cannot_show_hide_tracks_create_edit));
    }

    /**
     * Export TracksFile into its own file path
     * @param tracksFile TracksFile to be exported
     */
    public void exportTracksFile(TracksFile tracksFile)
    {
        // The format comes from the file's own type together with whether its path is zipped, so
        // the file is rewritten in the form it already has. Null index sets are passed, and the
        // selection checks in this class never treat null as empty.
        ExportTracksFileType exportFileType = ExportTracksFileType.convertTracksFileType(tracksFile.mFileType, FileSystem.isTracksFileZipped(tracksFile.mFilePath));
        exportTracksFile(tracksFile, new File(tracksFile.mFilePath), exportFileType, null, null);
    }

    /**
     * Export TracksFile to a file
     * @param tracksFile          TracksFile to be exported
     * @param file                File to be the TracksFile exported into
     * @param exportFileType      File export type (format)
     * @param exportTracksIdxs    Indexes of tracks to be exported
     * @param exportWaypointsIdxs Indexes of waypoints to be exported
     */
    private void exportTracksFile(TracksFile tracksFile,
                                  File file,
                                  ExportTracksFileType exportFileType,
                                  HashSet<Integer> exportTracksIdxs,
                                  HashSet<Integer> exportWaypointsIdxs)
    {
        // A directly writable target starts the task with its plain path; any other target goes to
        // a permission route chosen by Android version.
        if (FileSystem.canWriteFile(file))
        {
            // A running export is not interrupted: while the task is RUNNING, this call does
            // nothing and shows no message.
            if (mExportTracksFileTask == null || mExportTracksFileTask.getStatus() != AsyncTask.Status.RUNNING)
            {
                mExportTracksFileTask = new ExportTracksFileTask(
                        getActivity(),
                        tracksFile,
                        file.getAbsolutePath(),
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
        else  // Prompt permission request
        {
            // Android 7 to 9: ask for access to the storage volume that holds the file. If the
            // volume or its access intent is null, or starting the activity throws, control falls
            // through to the error dialog at the end.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
            {
                StorageManager sm = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);

                StorageVolume sv = sm.getStorageVolume(file);

                if (sv != null)
                {
                    Intent intent = sv.createAccessIntent(null);

                    if (intent != null)
                    {
                        // Save information for the user's response
                        mTracksFileToExport = tracksFile;
                        mExportTracksFile = file;
                        mExportTracksExportFileType = exportFileType;
                        mExportTracksExportTracksIdxs = exportTracksIdxs;
                        mExportTracksExportWaypointsIdxs = exportWaypointsIdxs;

                        try
                        {
                            // Asks for read and write access that can be persisted and that covers
                            // everything under the granted URI prefix.
                            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
                            intent.setFlags(flags);

                            // onActivityResult handles the result of request code REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_EXPORT_TRACK.
                            startActivityForResult(intent, AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_EXPORT_TRACK);
                            // This request uses the same request code as the document-tree picker
                            // below, so onActivityResult resumes both in the same branch.
                            return;
                        }
                        catch (Exception e) {}
                    }
                }
            }
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)  // Android version < 7, Android 10
            {
                // Pokud uz jsme nekdy v minulosti zadali opravneni pro nejakou slozku, zkusime ho pouzit - v opacnem pripade
                // nechat udelit nove opravneni.
                List<UriPermission> permissions = getActivity().getContentResolver().getPersistedUriPermissions();
                // Tries each persisted tree permission in order. The first write permission under
                // which the target's parent directory can be found or created, and the stream
                // opened, starts the export; any exception moves on to the next permission. Trees
                // persisted by onActivityResult are what this loop finds on later exports.
                for (UriPermission uriPermission : permissions)
                {
                    if (uriPermission.isWritePermission())
                    {
                        DocumentFile documentFileDir = FileSystem.createDocumentFileDir(getActivity(), uriPermission.getUri(), file.getParentFile());

                        if (documentFileDir != null)
                        {
                            DocumentFile documentFile = null;
                            // An existing target is reached through its document instead of being
                            // created again under the tree.
                            if (file.exists())
                                documentFile = FileSystem.getDocumentFile(getActivity(), file);
                            else
                                documentFile = documentFileDir.createFile("", file.getName());

                            if (documentFile != null)
                            {
                                try
                                {
                                    // The running-task check comes before the stream is opened, so
                                    // no stream is left open when a task is already RUNNING.
                                    if (mExportTracksFileTask != null && mExportTracksFileTask.getStatus() == AsyncTask.Status.RUNNING)
                                        return;

                                    // The task receives the opened stream together with the
                                    // directory and document, not just the plain path.
                                    OutputStream os = getActivity().getContentResolver().openOutputStream(documentFile.getUri());

                                    mExportTracksFileTask = new ExportTracksFileTask(
                                            getActivity(),
                                            tracksFile,
                                            file.getAbsolutePath(),
                                            documentFileDir,
                                            documentFile,
                                            os,
                                            exportFileType,
                                            exportTracksIdxs,
                                            exportWaypointsIdxs,
                                            true,
                                            true,
                                            null,
                                            this,
                                            null);
                                    mExportTracksFileTask.execute();

                                    return;
                                }
                                catch (Exception e) {}
                            }
                        }
                    }
                }

                // Save information for the user's response
                mTracksFileToExport = tracksFile;
                // No persisted permission worked, so the request is saved and the user is asked to
                // pick a directory tree; onActivityResult resumes it.
                mExportTracksFile = file;
                mExportTracksExportFileType = exportFileType;
                mExportTracksExportTracksIdxs = exportTracksIdxs;
                mExportTracksExportWaypointsIdxs = exportWaypointsIdxs;

                try
                {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_EXPORT_TRACK);
                    return;
                }
                catch (Exception e) {}
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)  // Android 11
            {
                // Android 11 and later: open the all-files access settings screen. Its result has
                // its own request code, and onActivityResult handles it without a tree URI.
                mTracksFileToExport = tracksFile;
                mExportTracksFile = file;
                mExportTracksExportFileType = exportFileType;
                mExportTracksExportTracksIdxs = exportTracksIdxs;
                mExportTracksExportWaypointsIdxs = exportWaypointsIdxs;

                try
                {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.fromParts("package", "com.velsarel.android.app.gpxviewer.pro", null));
                    startActivityForResult(intent, AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_EXPORT_TRACK);
                    return;
                }
                catch (Exception e) {}
            }

            // Reached whenever the chosen route did not return, for example when Android 7 to 9
            // finds no storage volume or a screen could not be started.
            Dialog.showOkDialog(getActivity(), R.string.dialog_cannot_create_export_file);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result of the volume access request or the tree picker. It needs non-null data and
        // RESULT_OK; otherwise nothing happens and the saved request stays in the fields.
        if (requestCode == AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_EXPORT_TRACK)
        {
            if (data != null)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    Uri treeUri = data.getData();

                    // Only the read and write bits granted in the result are persisted, so later
                    // calls to exportTracksFile find this tree among the persisted permissions.
                    int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getActivity().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                    if (mExportTracksFile != null)
                    {
                        // The export goes ahead unless both selections are non-null and empty. For
                        // example, tracks {} with waypoints null still passes, while tracks {}
                        // with waypoints {} stops here without a message.
                        if (mExportTracksExportTracksIdxs == null || mExportTracksExportTracksIdxs.size() > 0 ||
                            mExportTracksExportWaypointsIdxs == null || mExportTracksExportWaypointsIdxs.size() > 0)
                        {
                            DocumentFile documentFileDir = FileSystem.createDocumentFileDir(getActivity(), treeUri, mExportTracksFile.getParentFile());

                            if (documentFileDir != null)
                            {
                                DocumentFile documentFile = null;
                                // The extension of the saved format is added to the target name
                                // before the document is looked up or created.
                                File file = new File(mExportTracksFile.getParent(), TracksFileExporterMultiple.addExtension(mExportTracksFile.getName(), mExportTracksExportFileType));

                                if (file.exists())
                                    documentFile = FileSystem.getDocumentFile(getActivity(), file);
                                else
                                    documentFile = documentFileDir.createFile("", file.getName());

                                if (mTracksFileToExport != null)
                                {
                                    try
                                    {
                                        // If an export is already RUNNING, nothing starts and no
                                        // message is shown. A failure to open the stream,
                                        // including a null document, shows the cannot-create
                                        // dialog.
                                        if (mExportTracksFileTask == null || mExportTracksFileTask.getStatus() != AsyncTask.Status.RUNNING)
                                        {
                                            OutputStream os = getActivity().getContentResolver().openOutputStream(documentFile.getUri());

                                            mExportTracksFileTask = new ExportTracksFileTask(
                                                    getActivity(),
                                                    mTracksFileToExport,
                                                    mExportTracksFile.getAbsolutePath(),
                                                    documentFileDir,
                                                    documentFile,
                                                    os,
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
                                    // The target was saved but the TracksFile was not, so the
                                    // export cannot be rebuilt.
                                    Dialog.showOkDialog(getActivity(), R.string.dialog_failure_while_exporting);
                                }
                            }
                        }
                    }
                }
            }
        }
        else if (requestCode == AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_EXPORT_TRACK)
        {
            // Only codes other than RESULT_OK and RESULT_CANCELED count as failure. After either
            // of those two the export is attempted, so the result code alone does not stop it; the
            // directory lookup below does.
            if (resultCode != Activity.RESULT_OK && resultCode != Activity.RESULT_CANCELED)
            {
                if (getActivity() != null)
                {
                    Dialog.showOkDialog(getActivity(), R.string.dialog_cannot_create_export_file);
                }
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)  // Android 11
            {
                // The fragment may be detached by the time settings returns, so no step runs
                // without an activity.
                if (getActivity() != null)
                {
                    if (mExportTracksFile != null)
                    {
                        if (mExportTracksExportTracksIdxs == null || mExportTracksExportTracksIdxs.size() > 0 ||
                            mExportTracksExportWaypointsIdxs == null || mExportTracksExportWaypointsIdxs.size() > 0)
                        {
                            // Unlike request REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_EXPORT_TRACK, no tree URI comes back from settings here, so
                            // the directory is found from the file path alone.
                            DocumentFile documentFileDir = FileSystem.getDocumentFileDir(getActivity(), mExportTracksFile);

                            if (documentFileDir != null)
                            {
                                DocumentFile documentFile = null;
                                File file = new File(mExportTracksFile.getParent(), TracksFileExporterMultiple.addExtension(mExportTracksFile.getName(), mExportTracksExportFileType));

                                if (file.exists())
                                    documentFile = FileSystem.getDocumentFile(getActivity(), file);
                                else
                                    documentFile = documentFileDir.createFile("", file.getName());

                                if (mTracksFileToExport != null)
                                {
                                    try
                                    {
                                        if (mExportTracksFileTask == null || mExportTracksFileTask.getStatus() != AsyncTask.Status.RUNNING)
                                        {
                                            OutputStream os = getActivity().getContentResolver().openOutputStream(documentFile.getUri());

                                            mExportTracksFileTask = new ExportTracksFileTask(
                                                    getActivity(),
                                                    mTracksFileToExport,
                                                    mExportTracksFile.getAbsolutePath(),
                                                    documentFileDir,
                                                    documentFile,
                                                    os,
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
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // An export still held is cancelled with interruption when the view goes away; cancelling
        // an AsyncTask that has already finished has no effect.
        if (mExportTracksFileTask != null)
            mExportTracksFileTask.cancel(true);
    }

    /**
     * Handle TracksFile being exported in asynchronous task
     * @param exportedTracksFile TracksFile that was exported
     * @param exportedFilePath   Path to the exported file
     * @param exportTracksIdxs   Indexes of the tracks that were exported
     */
    @Override
    public void onExportTracksFileComplete(TracksFile exportedTracksFile,
                                           String exportedFilePath,
                                           HashSet<Integer> exportTracksIdxs)
    {
        // Without an activity the completion is ignored, and the modified flag stays set.
        if (getActivity() != null)
        {
            // The modified flag is cleared on the calling thread; only the list refresh and the
            // export button update are posted to the UI thread.
            exportedTracksFile.unsetModified();

            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ((TrackListBaseFragment) TrackListBaseBaseFragment.this).fill();
                    ((TrackListBaseFragment) TrackListBaseBaseFragment.this).updateFabExportVisiblity();
                }
            });
        }
    }

    /**
     * Export TracksFile by browsing file system
     * @param tracksFile           TracksFile to be exported
     * @param selectWaypointsPages Whether waypoints can be selected for export
     */
    public void exportTracksFileBrowse(TracksFile tracksFile,
                                       boolean selectWaypointsPages)
    {
        // Stored now because the browser reports back later through onFileBrowserBaseComplete,
        // which reads these fields.
        mTracksFileToExport = tracksFile;
        mTracksFileToExportSelectWaypoints = selectWaypointsPages;

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        // An earlier browser dialog with the same tag is removed in the same transaction, so only
        // one is shown.
        Fragment oldDialogFileBrowser = getActivity().getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DIRECTORY");
        if (oldDialogFileBrowser != null)
            ft.remove(oldDialogFileBrowser);

        ft.addToBackStack(null);

        FileBrowserFragment dialogFileBrowser = new FileBrowserFragment();

        // The shared browser state is reset to the default tracks directory before opening, so
        // each browse starts there.
        AppState.getInstance().mFileBrowserFragment.setCurrentDir(FileBrowserFilterType.DIRECTORY_TRACKS, AppSettings.DEFAULT_TRACKS_DIR);

        Bundle args = new Bundle();
        args.putInt("ARG_FILTER_TYPE", FileBrowserFilterType.DIRECTORY_TRACKS.ordinal());
        args.putBoolean("ARG_MULTISELECTION", false);
        // This marker lets onFileBrowserBaseComplete recognise results from this request; any
        // other ARG_DIRECTORY value is ignored there.
        args.putString("ARG_DIRECTORY", "VALUE_ARG_DIRECTORY_TRACK");
        dialogFileBrowser.setArguments(args);

        // Kept across configuration changes, and it cannot be dismissed by back or by an outside
        // tap.
        dialogFileBrowser.setRetainInstance(true);
        dialogFileBrowser.setCancelable(false);

        dialogFileBrowser.show(ft, "TAG_DIALOG_DIRECTORY");
    }

    /**
     * Handle directory selection in FileBrowserFragment
     * @param filePaths Selected file paths
     * @param callerArgs Arguments from which FileBrowserFragment was called
     */
    @Override
    public void onFileBrowserBaseComplete(final ArrayList<String> filePaths, Bundle callerArgs)
    {
        // Nothing happens without a pending TracksFile, a selected path and caller arguments. Only
        // the first path is used, since the browser was opened without multiselection.
        if (mTracksFileToExport != null && filePaths.size() > 0 && callerArgs != null)
        {
            String directory = callerArgs.getString("ARG_DIRECTORY");

            if (directory != null && directory.equals("VALUE_ARG_DIRECTORY_TRACK") && filePaths.get(0) != null)
            {
                final String selectedFilePath = filePaths.get(0);

                // The app's root directory is refused as a target, compared without regard to
                // case; any other directory opens the export dialog.
                if (!selectedFilePath.equalsIgnoreCase(AppSettings.ROOT_DIR))
                {
                    // Display export file dialog
                    DialogBase.showExportTrackDialog(
                            getActivity(),
                            mTracksFileToExport,
                            mTracksFileToExportSelectWaypoints,
                            getLayoutInflater(),
                            new SimpleCallbackParam<DialogBase.TrackFileData>()
                            {
                                @Override
                                public void call(DialogBase.TrackFileData trackFileData)
                                {
                                    // The same selection rule as in onActivityResult: the export
                                    // is dropped only when both index sets are non-null and empty.
                                    if ((trackFileData.mExportTracksIdxs == null || trackFileData.mExportTracksIdxs.size() > 0) ||
                                        (trackFileData.mExportWaypointsIdxs == null || trackFileData.mExportWaypointsIdxs.size() > 0))
                                    {
                                        // For example, directory /x and name trip give /x/trip
                                        // with the chosen format's extension added.
                                        String fullPath = TracksFileExporterMultiple.addExtension(selectedFilePath + File.separator + trackFileData.mFileName, trackFileData.mExportFileType);
                                        File file = new File(fullPath);

                                        // Set new TracksFile name, description and links
                                        TracksFile tracksFile = mTracksFileToExport;
                                        // The pending TracksFile object itself gets the new name,
                                        // description and links, so the change shows wherever that
                                        // object is used, not only in the exported file.
                                        tracksFile.mName = trackFileData.mFileName;
                                        tracksFile.mDesc = trackFileData.mFileDesc;
                                        tracksFile.mLinks = trackFileData.mFileLinks;

                                        startTracksFileExport(
                                                TrackListBaseBaseFragment.this,
                                                tracksFile,
                                                file,
                                                trackFileData.mExportFileType,
                                                trackFileData.mExportTracksIdxs,
                                                trackFileData.mExportWaypointsIdxs);
                                    }
                                }
                            });
                }
                else
                {
                    Dialog.showOkDialog(getActivity(), R.string.dialog_failure_select_directory);
                }
            }
        }
    }

    /**
     * Export TracksFile to a file
     * @param caller              Fragment that performs the export
     * @param tracksFile          TracksFile to be exported
     * @param file                File to be the TracksFile exported into
     * @param exportFileType      Type (format) of the exported file
     * @param exportTracksIdxs    Indexes of tracks to be exported
     * @param exportWaypointsIdxs Indexes of waypoints to be exported
     */
    public static void startTracksFileExport(TrackListBaseBaseFragment caller,
                                             TracksFile tracksFile,
                                             File file,
                                             ExportTracksFileType exportFileType,
                                             HashSet<Integer> exportTracksIdxs,
                                             HashSet<Integer> exportWaypointsIdxs)
    {
        // Static entry point that reaches the private overload through the given fragment, which
        // becomes the task's listener and makes any permission request.
        caller.exportTracksFile(tracksFile, file, exportFileType, exportTracksIdxs, exportWaypointsIdxs);
    }
}
