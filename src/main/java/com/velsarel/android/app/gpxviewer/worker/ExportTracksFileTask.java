/*
 * Exports a TracksFile, or a chosen subset of its tracks and waypoints, to a file as an AsyncTask.
 * Export runs on a worker thread while a progress dialog is shown and the screen is kept on. The
 * background step first checks that the target directory can be written or created, then
 * optionally copies files linked from waypoints next to the export and points the links at the
 * copies. It then runs TracksFileExporterMultiple and puts the original links back. On a failure
 * result it shows a dialog whose dismissal calls the failure listener; on success it moves an
 * optional temporary file into place and calls the completion listener. Output goes either to a
 * plain path or through a DocumentFile directory, file and stream.
 */
package com.velsarel.android.app.gpxviewer.worker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.ExportTracksFileType;
import com.velsarel.android.app.gpxviewer.enumeration.ExporterResult;
import com.velsarel.android.app.gpxviewer.exporter.TracksFileExporterMultiple;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Text;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Every step re-reads the weakly held Activity and stops quietly if it is gone, finishing or
 * destroyed; in that case neither listener is called.
 */
public class ExportTracksFileTask extends AsyncTask<Void, String, Void>
{

    /**
     * Receives the final path, which is the rename target when one was given, since renameTmpFile
     * replaces mFilePath before the listener runs.
     */
    public interface OnCompleteListener
    {

        void onExportTracksFileComplete(TracksFile tracksFile, String filePath, HashSet<Integer> exportTracksIdxs);
    }

    /**
     * Called only when the user confirms or cancels one of the error dialogs, so it runs on the UI
     * thread and never runs if the Activity has gone away.
     */
    public interface OnFailureListener
    {

        void onExportTracksFileFailure(TracksFile tracksFile, String filePath, HashSet<Integer> exportTracksIdxs);
    }

    /**
     * Weak so that a long export does not keep a closed Activity in memory; every use must handle
     * get() returning null.
     */
    private WeakReference<Activity> mActivity = null;

    /**
     * Stays null if onPreExecute returned early, which onProgressUpdate and cancelProgressDialog
     * both allow for.
     */
    private ProgressDialog mProgressDialog = null;

    private TracksFile mTracksFile;

    private String mFilePath;

    /**
     * Name of the export file without its last extension, used as the prefix for copied waypoint
     * link files.
     */
    private String mFileName;

    /**
     * The document route is used only when this, mDocumentFile and mOutputStream are all non-null;
     * any null falls back to plain File access.
     */
    private DocumentFile mDocumentFileDir;

    private DocumentFile mDocumentFile;

    private OutputStream mOutputStream;

    private ExportTracksFileType mExportTracksFileType;

    /**
     * A null set puts no limit on the waypoint selection in the link-copy loop; otherwise it holds
     * track indices.
     */
    private HashSet<Integer> mExportTracksIdxs;

    private HashSet<Integer> mExportWaypointsIdxs;

    private boolean mCopyWaypointLinkFiles;

    private boolean mDeleteFileOnError;

    /**
     * When non-null, mFilePath names a temporary file that is deleted on failure and renamed to
     * this path on success.
     */
    private String mRenameAfterExport;

    private OnCompleteListener mOnCompleteListener;

    private OnFailureListener mOnFailureListener;

    public ExportTracksFileTask(Activity activity, TracksFile tracksFile, String filePath, DocumentFile documentFileDir, DocumentFile documentFile, OutputStream outputStream, ExportTracksFileType exportTracksFileType, HashSet<Integer> exportTracksIdxs, HashSet<Integer> exportWaypointsIdxs, boolean copyWaypointLinkFiles, boolean deleteFileOnError, String renameAfterExport, OnCompleteListener onCompleteListener, OnFailureListener onFailureListener)
    {
        // Runs the path-only constructor first, which sets the three document fields to null, so
        // they must be assigned after it.
        this(activity, tracksFile, filePath, exportTracksFileType, exportTracksIdxs, exportWaypointsIdxs, copyWaypointLinkFiles, deleteFileOnError, renameAfterExport, onCompleteListener, onFailureListener);

        mDocumentFileDir = documentFileDir;
        mDocumentFile = documentFile;
        mOutputStream = outputStream;
    }

    public ExportTracksFileTask(Activity activity, TracksFile tracksFile, String filePath, ExportTracksFileType exportTracksFileType, HashSet<Integer> exportTracksIdxs, HashSet<Integer> exportWaypointsIdxs, boolean copyWaypointLinkFiles, boolean deleteFileOnError, String renameAfterExport, OnCompleteListener onCompleteListener, OnFailureListener onFailureListener)
    {
        // mFileName drops the text from the last dot, so "trip.gpx" gives "trip", "a.tar.gz" gives
        // "a.tar", a name with no dot is kept whole, and ".gpx" gives an empty prefix.
        File file = new File(filePath);
        int extDot = file.getName().lastIndexOf('.');

        mActivity = new WeakReference<>(activity);
        mTracksFile = tracksFile;
        mFileName = file.getName().substring(0, extDot == -1 ? file.getName().length() : extDot);
        mFilePath = filePath;
        mDocumentFileDir = null;
        mDocumentFile = null;
        mOutputStream = null;
        mExportTracksFileType = exportTracksFileType;
        mExportTracksIdxs = exportTracksIdxs;
        mExportWaypointsIdxs = exportWaypointsIdxs;
        mCopyWaypointLinkFiles = copyWaypointLinkFiles;
        mDeleteFileOnError = deleteFileOnError;
        mRenameAfterExport = renameAfterExport;
        mOnCompleteListener = onCompleteListener;
        mOnFailureListener = onFailureListener;
    }

    @Override
    public void onPreExecute()
    {
        // If the Activity is already unusable, no dialog is created and the screen flag is never
        // set.
        if (isCancelled() || mActivity.get() == null || mActivity.get().isFinishing() || mActivity.get().isDestroyed())
        {
            return;
        }

        addKeepScreenOnFlag();

        // onPreExecute already runs on the UI thread, where runOnUiThread executes the Runnable at
        // once, so the dialog exists before doInBackground starts.
        mActivity.get().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The final true makes the dialog indeterminate, a spinner with no progress value.
                mProgressDialog = ProgressDialog.show(mActivity.get(), mActivity.get().getString(R.string.dialog_please_wait), mActivity.get().getString(R.string.dialog_exporting), true);
            }
        });
    }

    @Override
    public Void doInBackground(Void... params)
    {
        if (isCancelled() || mActivity.get() == null || mActivity.get().isFinishing() || mActivity.get().isDestroyed())
        {
            return null;
        }

        // The parent directory is used for the write check, for directory creation, as the base
        // for resolving waypoint links and as the destination of copied link files.
        File dir = new File(mFilePath).getParentFile();

        // Plain write access is not required when all three document objects were supplied,
        // because output then goes through the DocumentFile stream.
        if (!dir.canWrite() && (mDocumentFileDir == null || mDocumentFile == null || mOutputStream == null))
        {
            if (mActivity.get() != null)
            {
                mActivity.get().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (isCancelled() || mActivity.get() == null || mActivity.get().isFinishing() || mActivity.get().isDestroyed())
                        {
                            return;
                        }

                        Dialog.showOkDialog(
                                mActivity.get(),
                                String.format(mActivity.get().getString(R.string.dialog_cannot_write_external_storage),
                                        mActivity.get().getString(R.string.app_name)),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        callOnFailureListener();
                                    }
                                }, new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        callOnFailureListener();
                                    }
                                });
                    }
                });
            }
            // Each early return cleans up the same way: delete the temporary file if one is in use
            // and release the keep-screen-on flag; the progress dialog is closed later by
            // onPostExecute.
            removeTmpFile();
            clearKeepScreenOnFlag();
            return null;
        }

        // Parsed as "Activity gone, or (directories cannot be made and no complete document
        // route)", so mkDirs is always tried while the Activity exists, but its failure is
        // tolerated when the document route is present.
        if (mActivity.get() == null || !FileSystem.mkDirs(mActivity.get(), dir) && (mDocumentFileDir == null || mDocumentFile == null || mOutputStream == null))
        {
            if (mActivity.get() != null)
            {
                mActivity.get().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (isCancelled() || mActivity.get() == null || mActivity.get().isFinishing() || mActivity.get().isDestroyed())
                        {
                            return;
                        }

                        Dialog.showOkDialog(
                                mActivity.get(),
                                R.string.dialog_cannot_create_export_directories,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        callOnFailureListener();
                                    }
                                }, new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        callOnFailureListener();
                                    }
                                });
                    }
                });
            }
            removeTmpFile();
            clearKeepScreenOnFlag();
            return null;
        }

        // Stays null when link copying is off; a non-null map later signals that waypoint links
        // were rewritten and must be restored.
        HashMap<Waypoint, ArrayList<String>> linkMap = null;

        if (mCopyWaypointLinkFiles)
        {
            linkMap = new HashMap<>();

            int waypointNumber = 0;

            for (int i = 0; i < mTracksFile.mWaypoints.size(); i++)
            {
                Waypoint waypoint = mTracksFile.mWaypoints.get(i);

                // A waypoint qualifies if any of the four tests pass, so a null set on either side
                // selects every waypoint.
                if (mExportTracksIdxs == null || mExportTracksIdxs.contains(waypoint.getTrackIdx()) || mExportWaypointsIdxs == null || mExportWaypointsIdxs.contains(i))
                {
                    // Keeps a copy of the original links before they are rewritten, so the
                    // in-memory model can be restored after export whatever the result.
                    linkMap.put(waypoint, new ArrayList<>(waypoint.mLinks));

                    // Counts only links that were actually copied, so copied files get consecutive
                    // numbers within a waypoint.
                    int linkNumber = 0;

                    for (int j = 0; j < waypoint.mLinks.size(); j++)
                    {
                        // Links are resolved against the export directory, and only those naming
                        // an existing local file are copied; all others stay as written.
                        File linkFile = new File(Text.resolveLocalLink(dir.getAbsolutePath(), waypoint.mLinks.get(j)));

                        if (mActivity.get() != null && linkFile.exists())
                        {
                            int linkExtDot = linkFile.getName().lastIndexOf('.');
                            // The name is the export prefix, then the waypoint_photo_suffix string
                            // formatted with the waypoint and link counters, then the source
                            // extension from its last dot, so "IMG_1.JPG" keeps ".JPG" and a name
                            // with no dot gets no extension.
                            String linkFileName = mFileName
                                    + String.format(mActivity.get().getString(R.string.waypoint_photo_suffix), waypointNumber, linkNumber)
                                    + (linkExtDot >= 0 ? linkFile.getName().substring(linkExtDot) : "");

                            boolean copied;
                            try
                            {
                                if (mDocumentFileDir != null && mDocumentFile != null && mOutputStream != null)
                                {
                                    // On the document route the copy is created as a new document
                                    // in the chosen directory, and the link file is streamed into
                                    // it through the content resolver.
                                    DocumentFile linkDocumentFile = mDocumentFileDir.createFile("", linkFileName);
                                    copied = FileSystem.copyStream(new FileInputStream(linkFile), mActivity.get().getContentResolver().openOutputStream(linkDocumentFile.getUri()));
                                }
                                else
                                {
                                    // On the plain route the link file is copied straight into the
                                    // export directory under the new name.
                                    copied = FileSystem.copyFile(linkFile, new File(dir, linkFileName));
                                }
                            }
                            catch (IOException e)
                            {
                                // A copy that throws is treated the same as one reporting failure.
                                copied = false;
                            }

                            // A failed copy leaves the link unchanged and does not advance
                            // linkNumber, so the next successful copy reuses that number.
                            if (!copied)
                                continue;

                            // The link now holds only the bare file name, which sits in the same
                            // directory as the export.
                            waypoint.mLinks.set(j, linkFileName);
                            linkNumber++;
                        }
                    }

                    // Advances for every selected waypoint, even one with no copied links, so the
                    // numbers follow the order of selected waypoints.
                    waypointNumber++;
                }
            }
        }

        if (mActivity.get() != null)
        {
            // Given the document file and stream, the exporter writes through them; when they are
            // null it works from mFilePath.
            ExporterResult exporterResult = new TracksFileExporterMultiple(mActivity.get()).exportTracksFile(mTracksFile, mFilePath, mDocumentFile, mOutputStream, mExportTracksFileType, mExportTracksIdxs, mExportWaypointsIdxs, mDeleteFileOnError);

            if (linkMap != null)
            {
                // Restores the original links before any result is checked, so failure paths also
                // leave the waypoints unchanged.
                for (int i = 0; i < mTracksFile.mWaypoints.size(); i++)
                {
                    Waypoint waypoint = mTracksFile.mWaypoints.get(i);
                    ArrayList<String> links = linkMap.get(waypoint);

                    if (links != null)
                    {
                        waypoint.mLinks = links;
                    }
                }
            }

            // Each of the three failure results shows its own message, calls the failure listener
            // when that dialog is dismissed, and returns without calling the completion listener.
            if (exporterResult == ExporterResult.FAILED_NOT_SUPPORTED_EXPORT_FILE_TYPE)
            {
                if (mActivity.get() != null)
                {
                    mActivity.get().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (isCancelled() || mActivity.get() == null || mActivity.get().isFinishing() || mActivity.get().isDestroyed())
                            {
                                return;
                            }

                            Dialog.showOkDialog(
                                    mActivity.get(),
                                    R.string.dialog_not_supported_file_type_for_exporting,
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            callOnFailureListener();
                                        }
                                    }, new DialogInterface.OnCancelListener()
                                    {
                                        @Override
                                        public void onCancel(DialogInterface dialog)
                                        {
                                            callOnFailureListener();
                                        }
                                    });
                        }
                    });
                }
                removeTmpFile();
                clearKeepScreenOnFlag();
                return null;
            }
            else if (exporterResult == ExporterResult.FAILED_CANNOT_WRITE)
            {
                if (mActivity.get() != null)
                {
                    mActivity.get().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (isCancelled() || mActivity.get() == null || mActivity.get().isFinishing() || mActivity.get().isDestroyed())
                            {
                                return;
                            }

                            Dialog.showOkDialog(
                                    mActivity.get(),
                                    R.string.dialog_cannot_create_export_file,
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            callOnFailureListener();
                                        }
                                    }, new DialogInterface.OnCancelListener()
                                    {
                                        @Override
                                        public void onCancel(DialogInterface dialog)
                                        {
                                            callOnFailureListener();
                                        }
                                    });
                        }
                    });
                }
                removeTmpFile();
                clearKeepScreenOnFlag();
                return null;
            }
            else if (exporterResult == ExporterResult.FAILED_ERROR_WHILE_EXPORTING)
            {
                if (mActivity.get() != null)
                {
                    mActivity.get().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (isCancelled() || mActivity.get() == null || mActivity.get().isFinishing() || mActivity.get().isDestroyed())
                            {
                                return;
                            }

                            Dialog.showOkDialog(
                                    mActivity.get(),
                                    R.string.dialog_failure_while_exporting,
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            callOnFailureListener();
                                        }
                                    }, new DialogInterface.OnCancelListener()
                                    {
                                        @Override
                                        public void onCancel(DialogInterface dialog)
                                        {
                                            callOnFailureListener();
                                        }
                                    });
                        }
                    });
                }
                removeTmpFile();
                clearKeepScreenOnFlag();
                return null;
            }
            else
            {
                // Any result other than the three failures is treated as success; the rename
                // happens first so that the toast and the completion listener report the final
                // path.
                renameTmpFile();

                FileSystem.refreshDir(dir);

                if (mActivity.get() != null)
                {
                    mActivity.get().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (isCancelled() || mActivity.get() == null || mActivity.get().isFinishing() || mActivity.get().isDestroyed())
                            {
                                return;
                            }

                            Toast.makeText(mActivity.get(), String.format(mActivity.get().getString(R.string.dialog_tracks_waypoints_exported_to), mFilePath), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
        else if (linkMap != null)
        {
            // The Activity vanished before the export could run, so nothing was written, but links
            // rewritten during copying still have to be put back.
            for (Waypoint waypoint : linkMap.keySet())
            {
                waypoint.mLinks = linkMap.get(waypoint);
            }
        }

        // Cancellation or loss of the Activity after a successful export skips the completion
        // listener, though the file has already been written.
        if (isCancelled() || mActivity.get() == null || mActivity.get().isFinishing() || mActivity.get().isDestroyed())
        {
            clearKeepScreenOnFlag();
            return null;
        }

        // Runs on the worker thread, not the UI thread, so listener code that touches views must
        // post its work to the UI thread itself.
        callOnCompleteListener();
        clearKeepScreenOnFlag();

        return null;
    }

    @Override
    public void onProgressUpdate(final String... values)
    {
        super.onProgressUpdate(values);

        // Also skips when onPreExecute never created the dialog.
        if (isCancelled() || mActivity.get() == null || mActivity.get().isFinishing() || mActivity.get().isDestroyed() || mProgressDialog == null)
        {
            return;
        }

        mActivity.get().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Only the first value is shown as the dialog message; any further values are
                // ignored.
                mProgressDialog.setMessage(values[0]);
            }
        });
    }

    @Override
    public void onPostExecute(Void result)
    {
        // Runs after every return from doInBackground, including the early failure returns, so the
        // progress dialog is always closed once the work ends.
        clearKeepScreenOnFlag();
        cancelProgressDialog();
    }

    @Override
    public void onCancelled(Void result)
    {
        // On cancellation onPostExecute is not called, so this repeats its cleanup.
        clearKeepScreenOnFlag();
        cancelProgressDialog();
    }

    /**
     * Keeps the display on for the length of the export; the work is posted to the UI thread
     * because window flags must be changed there.
     */
    private void addKeepScreenOnFlag()
    {
        if (mActivity.get() != null)
        {
            mActivity.get().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mActivity.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
    }

    /**
     * Posting to the UI thread lets this run from doInBackground as well as from the UI callbacks;
     * calling it more than once does no harm because clearing an unset flag changes nothing.
     */
    private void clearKeepScreenOnFlag()
    {
        if (mActivity.get() != null)
        {
            mActivity.get().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mActivity.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
    }

    private void cancelProgressDialog()
    {
        // The dialog is touched only while its Activity is alive, and any exception from cancel is
        // ignored so that cleanup cannot crash the task.
        if (mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
        {
            try
            {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                {
                    mProgressDialog.cancel();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Both listener calls pass mExportTracksIdxs but not the waypoint selection, and either
     * listener may be null.
     */
    private void callOnCompleteListener()
    {
        if (mOnCompleteListener != null)
        {
            mOnCompleteListener.onExportTracksFileComplete(mTracksFile, mFilePath, mExportTracksIdxs);
        }
    }

    private void callOnFailureListener()
    {
        if (mOnFailureListener != null)
        {
            mOnFailureListener.onExportTracksFileFailure(mTracksFile, mFilePath, mExportTracksIdxs);
        }
    }

    private void removeTmpFile()
    {
        // Only a temporary export file is deleted; without a rename target, mFilePath is the
        // user's chosen file and is kept even after a failure.
        if (mRenameAfterExport != null)
        {
            // Remove the exported tmp file
            File exportTmpFile = new File(mFilePath);
            exportTmpFile.delete();
        }
    }

    private void renameTmpFile()
    {
        // Does nothing without a rename target, so mFilePath then stays the path that was written.
        if (mRenameAfterExport != null)
        {
            // Remove the existing desired export file
            File desiredFile = new File(mRenameAfterExport);
            File exportedTmpFile = new File(mFilePath);

            desiredFile.delete();
            // Rename the exported tmp file
            FileSystem.renameFile(mActivity.get(), exportedTmpFile, desiredFile);
            // From here on mFilePath refers to the renamed file, which the toast and the
            // completion listener then report.
            mFilePath = mRenameAfterExport;
        }
    }

}
