/*
 * Shared logic for a file browser fragment that lists files whose paths match the extension list
 * of one filter type. The fragment runs either inside an activity or as a file or directory picker
 * dialog, chosen by its tag. Subclasses supply filling, sorting, scroll handling and directory
 * buttons. This class builds the rows, tracks checked paths, runs search, delete, compress and
 * paste as AsyncTasks, and drives the long-press menus. When a file operation lacks storage
 * access, the pending work is parked in fields such as mDeleteFiles, mCompressFiles, the clipboard
 * lists or mRenameFileOriginal, and a permission or picker activity is started. onActivityResult
 * then resumes that work by request code, and results leave through OnCompleteListener in dialog
 * mode or through an activity result carrying EXTRA_FILE_PATHS.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.documentfile.provider.DocumentFile;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.FileBrowserFilterType;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemFile;
import com.velsarel.android.app.gpxviewer.model.ListItemWithDescBase;
import com.velsarel.android.app.gpxviewer.model.ScrollbarPosition;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.util.Dialog;
import com.velsarel.android.app.gpxviewer.util.FileBrowserFilterTypeFiles;
import com.velsarel.android.app.gpxviewer.util.FileBrowserFilterTypeFilesBase;
import com.velsarel.android.app.gpxviewer.util.FileSystem;
import com.velsarel.android.app.gpxviewer.util.Text;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Rows can only be built after onCreateView has set mFilter and mItemLayoutResId. getListItem
 * indexes mFilter and passes mItemLayoutResId to every ListItemFile, so calling it earlier fails
 * or builds rows with no layout.
 */
public abstract class FileBrowserBaseFragment extends BitmapCacheDialogFragment
{
	/**
	 * isDialogFile and isDialogDirectory compare getTag() with these exact strings. A fragment
	 * added under any other tag, or none, counts as neither picker kind.
	 */
	public static final String TAG_DIALOG_FILE = "TAG_DIALOG_FILE";
	public static final String TAG_DIALOG_DIRECTORY = "TAG_DIALOG_DIRECTORY";
	
	/**
	 * Keys shared by the arguments bundle and the saved instance state. onCreateView reads them
	 * from the saved state when there is one and from the arguments otherwise.
	 */
	public static final String ARG_FILTER_TYPE = "ARG_FILTER_TYPE";
	public static final String ARG_MULTISELECTION = "ARG_MULTISELECTION";
	public static final String ARG_SHOW_FILE_PATH = "ARG_SHOW_FILE_PATH";
	public static final String ARG_HOME_DIRECTORY = "ARG_HOME_DIRECTORY";
	public static final String ARG_DIRECTORY = "ARG_DIRECTORY";
	
	public static final String VALUE_ARG_FILE_NON_SPECIFIC = "VALUE_ARG_FILE_NON_SPECIFIC";
	public static final String VALUE_ARG_DIRECTORY_NON_SPECIFIC = "VALUE_ARG_DIRECTORY_NON_SPECIFIC";
	public static final String VALUE_ARG_DIRECTORY_TRACK = "VALUE_ARG_DIRECTORY_TRACK";
	public static final String VALUE_ARG_DIRECTORY_MAP_SCREENSHOTS = "VALUE_ARG_DIRECTORY_MAP_SCREENSHOTS";
	
	/**
	 * Row icon names are joined from parts. A file row is file_icon_ plus a type and an optional
	 * state, e.g. file_icon_gpx_checked_opened, and a directory row is directory_icon plus an
	 * optional suffix such as _gpx_kml. Directory rows are recognised by the directory_icon prefix
	 * and the parent row by the exact name directory_up, which that prefix does not match, so both
	 * checks appear together.
	 */
	public static final String IMAGE_RES_FILE_PREFIX = "file_icon_";
	public static final String IMAGE_RES_DIRECTORY_PREFIX = "directory_icon";
	public static final String IMAGE_RES_DIRECTORY_UP = "directory_up";
	
	/**
	 * Chooses both the extension list and the State slot in AppState. It is saved and restored as
	 * an enum ordinal, so a bundle maps back to whatever constant now sits at that position.
	 */
	protected FileBrowserFilterType mFilterType = FileBrowserFilterType.TRACKS;
	/**
	 * Extensions for mFilterType, set in onCreateView. Each entry is expected to begin with a dot,
	 * because row text and icon names strip the first character with substring(1). The count
	 * arrays from getFilteredFilesCount use the same index order.
	 */
	protected String[] mFilter = null;
	/**
	 * When true a tap toggles a check mark on the row; when false a tap returns the tapped path at
	 * once.
	 */
	protected boolean mMultiselection = true;
	/**
	 * Path to highlight; getHiglighted compares it case-insensitively with row descriptions.
	 */
	protected String mShowFilePath = null;
	protected String mHomeDir = null;
	
	protected boolean mViewCreated = false;
	protected View mView = null;
	protected ListView mListView = null;
	protected RelativeLayout mRelativeLayoutTopBar = null;
	protected HorizontalScrollView mScrollViewDirectoryPath = null;
	protected ImageView mImageViewDirectoryPathBottomDivider = null;
	protected ImageView mImageViewSelectedFilesBottomDivider = null;
	protected RelativeLayout mRelativeLayoutSelectedFiles = null;
	protected TextView mTextViewSelectedFiles = null;
	protected ImageView mImageViewMenu = null;
	protected LinearLayout mLinearLayoutBottomButtons = null;
	
	protected ListItemArrayAdapter mAdapter = null;
	/**
	 * Figures shown in the selected-files bar. SearchFilesTask recounts them for a result list,
	 * and onFileClick, selectAllFiles and unselectAllFiles move mSelectedFilesInCurrentDir by one
	 * per toggled file.
	 */
	protected int mSelectedFilesInCurrentDir = 0;
	protected int mAllFilesInCurrentDir = 0;
	protected int mOpenedFilesInCurrentDir = 0;
	
	/**
	 * Absolute paths of checked files, kept across directory changes. Membership here picks the
	 * _checked icon variants in getListItem, and the open button hands this same list object to
	 * the listener or the result intent.
	 */
	protected ArrayList<String> mCheckedFiles = new ArrayList<>();
	protected int mItemLayoutResId;
	
	/**
	 * Holds the saved state or the arguments seen in onCreateView, and is passed back unchanged
	 * with every OnCompleteListener call.
	 */
	protected Bundle mBundle = null;
	
	/**
	 * Navigation state for one filter type. It is stored in AppState's
	 * mFileBrowserFragment.mSettings map, keyed by filter type, so it outlives this fragment
	 * instance; getSettings and onCreateView create the entry on first use.
	 */
	public static class State
	{
		private File mCurrentDir = null;
		private File mLastDir = null;
		private File mSearchedDir = null;
		private File mSearchedDirParent = null;
		
		public ArrayList<ScrollbarPosition> mScrollbarPositions = new ArrayList<>();
		/**
		 * Paths of the rows from the last search, in listed order. While it is non-null
		 * showSearchDialog does nothing, so null stands for "no search result shown".
		 */
		public ArrayList<String> mSearchedItems = null;
		
		/**
		 * The result of exists() is discarded; the call only throws when the field is null. The
		 * getter therefore returns the stored File whether or not it still exists on disk, and
		 * null when it was never set. The other three getters follow the same pattern.
		 */
		public File getCurrentDir()
		{
			try
			{
				mCurrentDir.exists();
				return mCurrentDir;
			}
			catch (NullPointerException e)
			{
				return null;
			}
		}
		
		public File getLastDir()
		{
			try
			{
				mLastDir.exists();
				return mLastDir;
			}
			catch (NullPointerException e)
			{
				return null;
			}
		}
		
		public File getSearchedDir()
		{
			try
			{
				mSearchedDir.exists();
				return mSearchedDir;
			}
			catch (NullPointerException e)
			{
				return null;
			}
		}
		
		public File getSearchedDirParent()
		{
			try
			{
				mSearchedDirParent.exists();
				return mSearchedDirParent;
			}
			catch (NullPointerException e)
			{
				return null;
			}
		}
		
		public void setCurrentDir(File value)
		{
			mCurrentDir = value;
		}
		
		public void setLastDir(File value)
		{
			mLastDir = value;
		}
		
		public void setSearchedDirParent(File value)
		{
			mSearchedDirParent = value;
		}
		
		public void setSearchedDir(File value)
		{
			mSearchedDir = value;
		}
	}
	
	/**
	 * Passed to fill(OnFillListener). The instance built in fillAndScroll saves the scroll
	 * position in onStart and restores it in onEnd.
	 */
	public abstract class OnFillListener
	{
		String mShowFilePath;
		
		public OnFillListener()
		{
			this(null);
		}
		
		public OnFillListener(String showFilePath)
		{
			mShowFilePath = showFilePath;
		}
		
		public abstract void onStart();
		
		public abstract void onEnd();
	}
	
	/**
	 * Set in onAttach only when the host activity implements OnCompleteListener, and cleared in
	 * onDetach. Dialog mode reports every result through this field, so a dialog host has to
	 * implement the interface.
	 */
	private OnCompleteListener mOnCompleteListener = null;
	
	/**
	 * The most recently started task of each kind. Starting another one replaces the reference,
	 * and onDestroyView cancels only the tasks these fields still hold.
	 */
	protected DeleteFilesTask mDeleteFilesTask = null;
	protected CompressFilesTask mCompressFilesTask = null;
	protected PasteFilesTask mPasteFilesTask = null;
	protected SearchFilesTask mSearchFilesTask = null;
	
	/**
	 * Work parked while a storage-access screen is open. onActivityResult reads the directory and
	 * the rename pair back once access may have been given.
	 */
	private File mCreateDir = null;
	private File mRenameFileOriginal = null;
	private File mRenameFileNew = null;
	/**
	 * Clipboard. Copy and cut both clear the two lists before filling one of them, so at most one
	 * list is non-empty. Copy mode is detected everywhere as mCopyFiles being non-empty.
	 */
	private ArrayList<File> mCopyFiles = new ArrayList<>();
	private ArrayList<File> mCutFiles = new ArrayList<>();
	/**
	 * Delete queue. DeleteFilesTask rebuilds it from its paths and removes the head after each
	 * success. After a failure it therefore holds the failed file and every file after it.
	 */
	private ArrayList<File> mDeleteFiles = new ArrayList<>();
	/**
	 * Files whose compression is still pending. The compress request codes in onActivityResult
	 * read this list back.
	 */
	private ArrayList<File> mCompressFiles = new ArrayList<>();
	
	/**
	 * Receives results in dialog mode. The list holds the chosen file paths, the current directory
	 * for a directory picker, or a single null entry when the user cancels.
	 */
	public interface OnCompleteListener
	{
		public void onFileBrowserBaseComplete(ArrayList<String> filePaths, Bundle bundle);
	}
	
	/**
	 * Deletes the given paths one by one on a worker thread while a progress dialog is shown. For
	 * each deleted path it removes the matching favourite and history entries, and it refills the
	 * list at the end.
	 */
	public class DeleteFilesTask extends AsyncTask<Void, String, Void>
	{
		private ArrayList<String> mFilePaths;
		private ProgressDialog mProgressDialog = null;
		
		public DeleteFilesTask(ArrayList<String> filePaths)
		{
			mFilePaths = filePaths;
		}
		
		/**
		 * Closes the progress dialog on the UI thread, but only while the fragment is still added
		 * and its activity is neither finishing nor destroyed. Any exception from a dialog whose
		 * window is already gone is swallowed.
		 */
		private void cancelProgressDialog()
		{
			try
			{
				if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
				{
					if (mProgressDialog != null && mProgressDialog.isShowing())
					{
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								mProgressDialog.cancel();
							}
						});
					}
				}
			}
			catch (Exception e)
			{
				// ignore error
			}
		}
		
		@Override
		public void onPreExecute()
		{
			// Every callback in these tasks repeats this guard (not cancelled, attached, activity
			// present and alive) before touching the activity, because getActivity() returns null
			// once the fragment is detached.
			if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Indeterminate dialog whose first message shows 0 of the total path
						// count.
						mProgressDialog = ProgressDialog.show(FileBrowserBaseFragment.this.getActivity(),
							getActivity().getString(R.string.dialog_please_wait), String.format(getActivity().getString(R.string.dialog_deleting_files), 0, mFilePaths.size()), true);
					}
				});
			}
		}
		
		@Override
		public Void doInBackground(Void... params)
		{
			// Deletes the files one at a time. If a delete fails, the task asks for storage access
			// and stops, leaving the remaining files in mDeleteFiles for the REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_DELETE_FILES/REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_DELETE_FILES handler.
			if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
			{
				// The queue is always rebuilt from this task's own paths. Example: a, b and c with
				// b failing leaves b and c in mDeleteFiles, and the retry from onActivityResult
				// builds a new task from exactly those two.
				mDeleteFiles.clear();
				for (int i = 0; i < mFilePaths.size(); i++)
				{
					File file = new File(mFilePaths.get(i));
					mDeleteFiles.add(file);
				}
				
				int deleted = 0;
				
				while (mDeleteFiles.size() > 0)
				{
					// Only the head is ever processed. It is removed at the end of the success
					// branch, so an early return leaves the failed file at the front of the queue.
					File file = mDeleteFiles.get(0);
					boolean done = FileSystem.deleteFile(getActivity(), file);
					if (done)
					{
						deleted++;
						
						// The message after each success reads deleted of total; with 3 paths it
						// shows 2 of 3 after the second file.
						publishProgress(String.format(getActivity().getString(R.string.dialog_deleting_files), deleted, mFilePaths.size()));
						
						// For a directory, favourite and history entries are removed for the
						// direct children that listFiles still reports. A null listing skips the
						// loop.
						if (file.isDirectory())
						{
							File[] files = file.listFiles();
							if (files != null)
							{
								for (File f : files)
								{
									AppSettings.getInstance().mFavoriteFiles.remove(f.getAbsolutePath());
									AppSettings.getInstance().mHistoryFiles.remove(f.getAbsolutePath());
								}
							}
						}
						else
						{
							AppSettings.getInstance().mFavoriteFiles.remove(file.getAbsolutePath());
							AppSettings.getInstance().mHistoryFiles.remove(file.getAbsolutePath());
						}
						
						AppState.getInstance().setNeedsReloadOtherFragments(FileBrowserBaseFragment.this);
						
						mDeleteFiles.remove(0);
					}
					else
					{
						// Storage access is requested by API level. Levels 24 to 28 ask for the
						// file's whole storage volume, 30 and up open the all-files-access
						// settings screen for a package URI, and 23 or lower and 29 open the
						// document tree picker. Exceptions from starting the activity are
						// swallowed, and the task ends in every case.
						int sdkVer = Build.VERSION.SDK_INT;
						if (sdkVer >= Build.VERSION_CODES.N && sdkVer <= Build.VERSION_CODES.P)
						{
							StorageManager manager = (StorageManager)getActivity().getSystemService(Context.STORAGE_SERVICE);
							// getStorageVolume gives null for a path on no known volume, and
							// createAccessIntent can return null. In either case no request is
							// started, and the task still ends below.
							StorageVolume volume = manager.getStorageVolume(file);
							if (volume != null)
							{
								Intent intent = volume.createAccessIntent(null);
								if (intent != null)
								{
									try
									{
										// The persistable and prefix grant flags ask for lasting
										// access to the whole tree, which onActivityResult then
										// keeps with takePersistableUriPermission.
										intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
										startActivityForResult(intent, AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_DELETE_FILES);
									}
									catch (Exception e) { }
								}
							}
						}
						else
						{
							try
							{
								if (sdkVer >= Build.VERSION_CODES.N && sdkVer != Build.VERSION_CODES.Q)
								{
									if (sdkVer >= Build.VERSION_CODES.R)
									{
										Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
										Uri uri = Uri.fromParts("package", "com.velsarel.android.app.gpxviewer.pro", null);
										intent.setData(uri);
										startActivityForResult(intent, AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_DELETE_FILES);
									}
								}
								else
								{
									Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
									startActivityForResult(intent, AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_DELETE_FILES);
								}
							}
							catch (Exception e) { }
						}
						
						// Returning here skips the refill at the end; the list changes only after
						// a later run completes.
						return null;
					}
				}
				
				// The guard is checked again inside the runnable because the fragment can detach
				// between posting the runnable and running it.
				if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
							{
								fillAndScroll();
							}
						}
					});
				}
			}
			
			return null;
		}
		
		@Override
		public void onProgressUpdate(final String... values)
		{
			super.onProgressUpdate(values);
			
			if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
			{
				if (mProgressDialog != null)
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// values[0] is the single message string passed to publishProgress.
							mProgressDialog.setMessage(values[0]);
						}
					});
				}
			}
		}
		
		@Override
		public void onPostExecute(Void result)
		{
			cancelProgressDialog();
		}
		
		@Override
		public void onCancelled(Void result)
		{
			cancelProgressDialog();
		}
		
	}
	
	/**
	 * Compresses GPX or KML files. Without a DocumentFile it uses FileSystem.compressGpxKmlFile on
	 * each path. With one, it streams the first path into that document; onActivityResult uses
	 * that form after a document tree grant.
	 */
	public class CompressFilesTask extends AsyncTask<Void, String, Void>
	{
		private ArrayList<String> mFilePaths;
		private DocumentFile mDocumentFile = null;
		private ProgressDialog mProgressDialog = null;
		
		public CompressFilesTask(ArrayList<String> filePaths)
		{
			mFilePaths = filePaths;
		}
		
		public CompressFilesTask(ArrayList<String> filePaths, DocumentFile documentFile)
		{
			this(filePaths);
			mDocumentFile = documentFile;
		}
		
		private void cancelProgressDialog()
		{
			try
			{
				if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
				{
					if (mProgressDialog != null && mProgressDialog.isShowing())
					{
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								mProgressDialog.cancel();
							}
						});
					}
				}
			}
			catch (Exception e)
			{
				// ignore error
			}
		}
		
		@Override
		public void onPreExecute()
		{
			if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						mProgressDialog = ProgressDialog.show(FileBrowserBaseFragment.this.getActivity(),
							getActivity().getString(R.string.dialog_please_wait), String.format(getActivity().getString(R.string.dialog_compressing_files), 0, mFilePaths.size()), true);
					}
				});
			}
		}
		
		@Override
		public Void doInBackground(Void... params)
		{
			if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
			{
				if (mDocumentFile == null)
				{
					mCompressFiles.clear();
					for (int i = 0; i < mFilePaths.size(); i++)
					{
						File file = new File(mFilePaths.get(i));
						mCompressFiles.add(file);
					}
					
					// With more than one path, files are taken from the head of mCompressFiles and
					// counted, and the final toast shows the count. With exactly one path, the
					// branch below reports the compressed file's path instead.
					if (mFilePaths.size() > 1)
					{
						int compressed = 0;
						
						while (mCompressFiles.size() > 0)
						{
							File file = mCompressFiles.get(0);
							
							// Published before each attempt, so it shows the number finished so
							// far; with 3 files the message reads 0, 1 and then 2 of 3.
							publishProgress(String.format(getActivity().getString(R.string.dialog_compressing_files), compressed, mFilePaths.size()));
							
							File compressedFile = FileSystem.compressGpxKmlFile(getActivity(), file);
							if (compressedFile != null)
							{
								compressed++;
								
								mCompressFiles.remove(0);
							}
							else
							{
								// Same routing by API level as in DeleteFilesTask, using the
								// compress request codes. mCompressFiles keeps the failed file and
								// the ones after it for the retry.
								int sdkVer = Build.VERSION.SDK_INT;
								if (sdkVer >= Build.VERSION_CODES.N && sdkVer <= Build.VERSION_CODES.P)
								{
									StorageManager manager = (StorageManager)getActivity().getSystemService(Context.STORAGE_SERVICE);
									StorageVolume volume = manager.getStorageVolume(file);
									if (volume != null)
									{
										Intent intent = volume.createAccessIntent(null);
										if (intent != null)
										{
											try
											{
												intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
												startActivityForResult(intent, AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_COMPRESS_FILES);
											}
											catch (Exception e) { }
										}
									}
								}
								else
								{
									try
									{
										if (sdkVer >= Build.VERSION_CODES.N && sdkVer != Build.VERSION_CODES.Q)
										{
											if (sdkVer >= Build.VERSION_CODES.R)
											{
												Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
												Uri uri = Uri.fromParts("package", "com.velsarel.android.app.gpxviewer.pro", null);
												intent.setData(uri);
												startActivityForResult(intent, AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_COMPRESS_FILES);
											}
										}
										else
										{
											Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
											startActivityForResult(intent, AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_COMPRESS_FILES);
										}
									}
									catch (Exception e) { }
								}
								
								return null;
							}
						}
						
						if (getActivity() != null)
						{
							// The count is copied into a final local so the runnable can capture
							// it.
							final int compressedFiles = compressed;
							getActivity().runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
									{
										Toast.makeText(getActivity(), String.format(getString(R.string.dialog_compress_files_result), compressedFiles, mFilePaths.size()), Toast.LENGTH_LONG).show();
									}
								}
							});
						}
						
						// Other fragments are flagged only when at least one file was compressed.
						if (compressed > 0)
						{
							AppState.getInstance().setNeedsReloadOtherFragments(FileBrowserBaseFragment.this);
						}
					}
					else
					{
						// In the single-file path the file is compressed before mCompressFiles is
						// reset. The list is still set to this one file so that a REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_COMPRESS_FILES retry can
						// find it.
						File file = new File(mFilePaths.get(0));
						final File compressedFile = FileSystem.compressGpxKmlFile(getActivity(), file);
						
						mCompressFiles.clear();
						mCompressFiles.add(file);
						
						if (compressedFile == null)
						{
							// In the single-file path, API 24 to 28 ask for the volume, and every
							// other level opens the document tree picker; the settings screen is
							// not used here.
							int sdkVer = Build.VERSION.SDK_INT;
							if (sdkVer >= Build.VERSION_CODES.N && sdkVer <= Build.VERSION_CODES.P)
							{
								StorageManager manager = (StorageManager)getActivity().getSystemService(Context.STORAGE_SERVICE);
								StorageVolume volume = manager.getStorageVolume(file);
								if (volume != null)
								{
									Intent intent = volume.createAccessIntent(null);
									if (intent != null)
									{
										try
										{
											intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
											startActivityForResult(intent, AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_COMPRESS_FILES);
										}
										catch (Exception e) { }
									}
								}
							}
							else
							{
								try
								{
									Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
									startActivityForResult(intent, AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_COMPRESS_FILES);
								}
								catch (Exception e) { }
							}
							
							return null;
						}
						
						if (getActivity() != null)
						{
							getActivity().runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
									{
										if (compressedFile != null)
										{
											Toast.makeText(getActivity(), String.format(getString(R.string.dialog_success_compress_file), compressedFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
										}
										else
										{
											Toast.makeText(getActivity(), getString(R.string.dialog_failure_compress_file), Toast.LENGTH_LONG).show();
										}
									}
								}
							});
						}
						
						AppState.getInstance().setNeedsReloadOtherFragments(FileBrowserBaseFragment.this);
					}
				}
				else
				{
					// Reads the plain file and writes its compressed form into the granted
					// document, with the archive entry name derived from the document's name. Any
					// exception leaves compressed false, which selects the failure toast.
					boolean compressed = false;
					final File file = new File(mFilePaths.get(0));
					
					try
					{
						FileInputStream inStream = new FileInputStream(file);
						OutputStream outStream = getActivity().getContentResolver().openOutputStream(mDocumentFile.getUri());
						if (outStream != null)
						{
							compressed = FileSystem.compress(inStream, outStream, FileSystem.getEntryNameForCompressedFile(mDocumentFile.getName()));
						}
					}
					catch (Exception e) { }
					
					if (getActivity() != null)
					{
						final boolean compressedResult = compressed;
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
								{
									if (compressedResult)
									{
										// The success message shows the name derived from the
										// source path, not the document URI.
										Toast.makeText(getActivity(), String.format(getString(R.string.dialog_success_compress_file), FileSystem.getNameForCompressedFile(file.getAbsolutePath())), Toast.LENGTH_LONG).show();
									}
									else
									{
										Toast.makeText(getActivity(), getString(R.string.dialog_failure_compress_file), Toast.LENGTH_LONG).show();
									}
								}
							}
						});
					}
				}
				
				// Both compress paths end here with a refill that restores the scroll position.
				if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
							{
								fillAndScroll();
							}
						}
					});
				}
			}
			
			return null;
		}
		
		@Override
		public void onProgressUpdate(final String... values)
		{
			super.onProgressUpdate(values);
			
			if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
			{
				if (mProgressDialog != null)
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mProgressDialog.setMessage(values[0]);
						}
					});
				}
			}
		}
		
		@Override
		public void onPostExecute(Void result)
		{
			cancelProgressDialog();
		}
		
		@Override
		public void onCancelled(Void result)
		{
			cancelProgressDialog();
		}
		
	}
	
	/**
	 * Pastes the clipboard into the current directory. With the two-stream constructor it instead
	 * copies one input stream into one output stream, which is how onActivityResult finishes a
	 * paste after a grant.
	 */
	public class PasteFilesTask extends AsyncTask<Void, String, Void>
	{
		private InputStream mInputStream = null;
		private OutputStream mOutputStream = null;
		private ProgressDialog mProgressDialog = null;
		
		public PasteFilesTask() { }
		
		public PasteFilesTask(InputStream inputStream, OutputStream outputStream)
		{
			mInputStream = inputStream;
			mOutputStream = outputStream;
		}
		
		private void cancelProgressDialog()
		{
			try
			{
				if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
				{
					if (mProgressDialog != null && mProgressDialog.isShowing())
					{
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								mProgressDialog.cancel();
							}
						});
					}
				}
			}
			catch (Exception e)
			{
				// ignore error
			}
		}
		
		@Override
		public void onPreExecute()
		{
			if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
			{
				// The count shown in the dialog is 1 in stream mode, otherwise the size of
				// whichever clipboard list is in use. doInBackground works it out again the same
				// way.
				final boolean copy = mCopyFiles.size() > 0;
				final int filesToPaste;
				if (mInputStream != null && mOutputStream != null)
				{
					filesToPaste = 1;
				}
				else
				{
					filesToPaste = copy ? mCopyFiles.size() : mCutFiles.size();
				}
				
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						mProgressDialog = ProgressDialog.show(FileBrowserBaseFragment.this.getActivity(),
							getActivity().getString(R.string.dialog_please_wait), String.format(getActivity().getString(R.string.dialog_pasting_files), 0, filesToPaste), true);
					}
				});
			}
		}
		
		@Override
		public Void doInBackground(Void... params)
		{
			if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
			{
				final boolean copy = mCopyFiles.size() > 0;
				final int filesToPaste;
				if (mInputStream != null && mOutputStream != null)
				{
					filesToPaste = 1;
				}
				else
				{
					filesToPaste = copy ? mCopyFiles.size() : mCutFiles.size();
				}
				
				// Stream mode copies exactly one stream pair and leaves the clipboard to its
				// caller.
				if (mInputStream != null && mOutputStream != null)
				{
					FileSystem.copyStream(mInputStream, mOutputStream);
				}
				else if (getSettings().getCurrentDir() != null)
				{
					ArrayList<File> files = copy ? mCopyFiles : mCutFiles;
					int copied = 0;
					
					// Each file is removed from the head only after it succeeds. An early return
					// therefore leaves the unpasted files in the list, and the REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_PASTE_FILES/REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_PASTE_FILES handlers
					// can retry just those.
					while (files.size() > 0)
					{
						File file = files.get(0);
						// The target name comes from FileSystem.getResolvedDuplicationName for the
						// current directory and the source name, and the target file is built in
						// the current directory.
						String nameDup = FileSystem.getResolvedDuplicationName(getSettings().getCurrentDir().getAbsolutePath(), file.getName());
						final File newFile = new File(getSettings().getCurrentDir().getAbsolutePath(), nameDup);
						
						OutputStream stream = null;
						try
						{
							stream = new FileOutputStream(newFile);		
							
							// A file is counted as soon as its output stream opens, before any
							// bytes are copied.
							copied++;
							
							publishProgress(String.format(getActivity().getString(R.string.dialog_pasting_files), copied, filesToPaste));
						}
						catch (Exception e) { }
						
						if (stream != null)
						{
							boolean pasted = false;
							try { pasted = FileSystem.copyStream(new FileInputStream(file), stream); }
							catch (Exception e) { }
							
							// For a cut, the source is deleted only after the copy succeeds,
							// and its favourite and history entries are dropped only if that
							// delete succeeds.
							if (!copy && pasted)
							{
								boolean done = FileSystem.deleteFile(getActivity(), file);
								if (done)
								{
									AppSettings.getInstance().mFavoriteFiles.remove(file.getAbsolutePath());
									AppSettings.getInstance().mHistoryFiles.remove(file.getAbsolutePath());
									AppState.getInstance().setNeedsReloadOtherFragments(FileBrowserBaseFragment.this);
								}
							}
						}
						else
						{
							// The output stream could not be opened, so direct write access is
							// missing for this target.
							int sdkVer = Build.VERSION.SDK_INT;
							boolean success = false;
							
							// On API 24 to 28 the user is asked for access to the whole storage
							// volume. The result comes back as request REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_PASTE_FILES.
							if (sdkVer >= Build.VERSION_CODES.N && sdkVer <= Build.VERSION_CODES.P)
							{
								StorageManager manager = (StorageManager)getActivity().getSystemService(Context.STORAGE_SERVICE);
								StorageVolume volume = manager.getStorageVolume(newFile);
								if (volume != null)
								{
									Intent intent = volume.createAccessIntent(null);
									if (intent != null)
									{
										try
										{
											intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
											startActivityForResult(intent, AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_PASTE_FILES);
										}
										catch (Exception e) { }
									}
								}
							}
							else if (sdkVer >= Build.VERSION_CODES.N && sdkVer != Build.VERSION_CODES.Q)
							{
								try
								{
									if (sdkVer >= Build.VERSION_CODES.R)
									{
										Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
										Uri uri = Uri.fromParts("package", "com.velsarel.android.app.gpxviewer.pro", null);
										intent.setData(uri);
										startActivityForResult(intent, AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_PASTE_FILES);
									}
								}
								catch (Exception e) { }
							}
							else
							{
								// On API 23 or lower and 29, write grants that were already
								// persisted are tried first. For each one, createDocumentFileDir
								// maps the target's parent into that tree, then a document is
								// created and written. The first grant that works ends the search,
								// and the file then leaves the clipboard just like a direct paste.
								Iterator<UriPermission> it = getActivity().getContentResolver().getPersistedUriPermissions().iterator();
								while (it.hasNext())
								{
									UriPermission p = it.next();
									if (p.isWritePermission())
									{
										DocumentFile dir = FileSystem.createDocumentFileDir(getActivity(), p.getUri(), newFile.getParentFile());
										if (dir != null)
										{
											DocumentFile newDocumentFile = dir.createFile("", newFile.getName());
											if (newDocumentFile != null)
											{
												try
												{
													OutputStream documentStream = getActivity().getContentResolver().openOutputStream(newDocumentFile.getUri());
													boolean pasted = FileSystem.copyStream(new FileInputStream(file), documentStream);
													
													if (!copy && pasted)
													{
														boolean done = FileSystem.deleteFile(getActivity(), file);
														if (done)
														{
															AppSettings.getInstance().mFavoriteFiles.remove(file.getAbsolutePath());
															AppSettings.getInstance().mHistoryFiles.remove(file.getAbsolutePath());
															AppState.getInstance().setNeedsReloadOtherFragments(FileBrowserBaseFragment.this);
														}
													}
													
													success = true;
													break;
												}
												catch (Exception e) { }
											}
										}
									}
								}
								
								// The tree picker opens only when no persisted grant worked.
								if (!success)
								{
									try
									{
										Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
										startActivityForResult(intent, AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_PASTE_FILES);
									}
									catch (Exception e) { }
								}
							}
							
							// On API 24 to 28 and 30 and up, success is still false at this point.
							// After the request is started, the task ends with this file still at
							// the head of the list.
							if (!success) return null;
						}
						
						files.remove(0);
					}
				}
				
				if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
							{
								fillAndScroll();
							}
						}
					});
				}
			}
			
			return null;
		}
		
		@Override
		public void onProgressUpdate(final String... values)
		{
			super.onProgressUpdate(values);
			
			if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
			{
				if (mProgressDialog != null)
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mProgressDialog.setMessage(values[0]);
						}
					});
				}
			}
		}
		
		@Override
		public void onPostExecute(Void result)
		{
			cancelProgressDialog();
		}
		
		@Override
		public void onCancelled(Void result)
		{
			cancelProgressDialog();
		}
		
	}
	
	/**
	 * Searches a directory tree for file names containing a lowercased query and replaces the list
	 * with the matches. The three params are the search directory, its parent path or null, and
	 * the query.
	 */
	public class SearchFilesTask extends AsyncTask<String, String, Void>
	{
		private ProgressDialog mProgressDialog = null;
		
		/**
		 * Private, so instances come only from showSearchDialog inside this class.
		 */
		private SearchFilesTask() { }
		
		private void cancelProgressDialog()
		{
			try
			{
				if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
				{
					if (mProgressDialog != null && mProgressDialog.isShowing())
					{
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								mProgressDialog.cancel();
							}
						});
					}
				}
			}
			catch (Exception e)
			{
				// ignore error
			}
		}
		
		@Override
		public Void doInBackground(String... params)
		{
			final File searchDir = new File(params[0]);
			
			String parentDirPath = params[1];
			// A null parent path falls back to the search directory's parent; searching /x/y
			// without one gives /x.
			if (parentDirPath == null)
			{
				parentDirPath = searchDir.getParent();
			}
			
			final String search = params[2];
			
			if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
			{
				if (getActivity() != null)
				{
					// The task has no onPreExecute, so the progress dialog and the search-mode
					// directory buttons are posted to the UI thread from the worker.
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
							{
								mProgressDialog = ProgressDialog.show(FileBrowserBaseFragment.this.getActivity(),
									getActivity().getString(R.string.dialog_searching), String.format(getActivity().getString(R.string.dialog_searching_for_file), search), true);
								
								generateDirectoryButtons(searchDir, true);
							}
						}
					});
				}
				
				// Recorded before the search runs. getSearchedDirParent is read below to decide
				// whether a parent row is added.
				getSettings().setSearchedDir(searchDir);
				getSettings().setSearchedDirParent(new File(parentDirPath));
				
				saveScrollbarPosition();
				
				if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
				{
					ArrayList<ListItemFile> listItems = searchFiles(searchDir, search);
					
					// Track results use ListItemFile's own comparator; all other types use the
					// items' natural order.
					if (mFilterType == FileBrowserFilterType.TRACKS)
					{
						Collections.sort(listItems, new ListItemFile.ListItemFileComparator());
					}
					else
					{
						Collections.sort(listItems);
					}
					
					mSelectedFilesInCurrentDir = 0;
					mOpenedFilesInCurrentDir = 0;
					mAllFilesInCurrentDir = listItems.size();
					
					// The path list is rebuilt while the selected and opened counters are
					// recounted for the result rows.
					getSettings().mSearchedItems = new ArrayList<String>();
					
					for (ListItemWithDescBase listItem : listItems)
					{
						getSettings().mSearchedItems.add(listItem.getDescription());
						
						if (mCheckedFiles.contains(listItem.getDescription()))
						{
							mSelectedFilesInCurrentDir++;
						}
						
						if (AppState.getInstance().mFileBrowserActivity.isFileOpened(listItem.getDescription()))
						{
							mOpenedFilesInCurrentDir++;
						}
					}
					
					// No parent row is added when the search directory equals
					// AppSettings.ROOT_DIR, compared case-insensitively. The row opens the search
					// directory's parent file, carries parentDirPath as its description and uses
					// the directory_up icon.
					if (!searchDir.getAbsolutePath().equalsIgnoreCase(AppSettings.ROOT_DIR) && getSettings().getSearchedDirParent() != null)
					{
						listItems.add(0, new ListItemFile(FileBrowserBaseFragment.this, getActivity(), searchDir.getParentFile(), getActivity().getString(R.string.other_parent_directory),
							getActivity().getString(R.string.file_browser_parent_directory), "", parentDirPath, IMAGE_RES_DIRECTORY_UP, mItemLayoutResId));
					}
					
					if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
					{
						// The highlight index is taken from the final list, so the parent row at
						// index 0 counts; a match listed second gets index 1.
						ArrayList<ListItem> colItems = new ArrayList<ListItem>(listItems);
						mAdapter = new ListItemArrayAdapter(getActivity(), colItems, getHiglighted(colItems), ListItemArrayAdapter.HIGLIGHT_MODE_BACKGROUND);
						
						if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
						{
							if (getActivity() != null)
							{
								getActivity().runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										// The adapter is built on the worker but attached on the
										// UI thread, where the selected-files text is also
										// refreshed.
										mListView.setAdapter(mAdapter);
										
										updateSelectedFiles();
									}
								});
							}
						}
					}
				}
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void result)
		{
			cancelProgressDialog();
		}
		
		@Override
		public void onCancelled(Void result)
		{
			cancelProgressDialog();
		}
		
	}
	
	/**
	 * Returns the index of the first filter that FileBrowserFilterTypeFiles matches against the
	 * path, or -1. Earlier entries win, so the order of mFilter decides the type when more than
	 * one matches.
	 */
	private int getFilterType(String file)
	{
		for (int i = 0; i < mFilter.length; i++)
		{
			if (FileBrowserFilterTypeFiles.filePathContainsFilterString(mFilter[i], file))
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Counts, per entry of mFilter, the matching files in dir; the result array has the same
	 * length and order as mFilter.
	 */
	private int[] getFilteredFilesCount(File dir)
	{
		int[] count = new int[mFilter.length];
		
		File[] files = dir.listFiles();
		
		for (int i = 0; i < mFilter.length; i++)
		{
			count[i] = 0;
		}
		
		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{
				// Subdirectories are counted only when mRecursiveCounting is on and
				// FileSystem.canSearchInDir accepts dir, with their counts added index by index.
				// Example with filters .gpx and .kml: a.gpx and b.kml here plus a subdirectory
				// holding c.gpx gives 2 and 1.
				if (AppSettings.getInstance().mRecursiveCounting && files[i].isDirectory())
				{
					if (FileSystem.canSearchInDir(dir))
					{
						int[] countOther = getFilteredFilesCount(files[i]);
						for (int j = 0; j < mFilter.length; j++)
						{
							count[j] += countOther[j];
						}
					}
				}
				else
				{
					int type = getFilterType(files[i].getAbsolutePath());
					if (type > -1)
					{
						count[type]++;
					}
				}
			}
		}
		
		return count;
	}
	
	/**
	 * A row gets an image preview when its filter string belongs to the marker-image or
	 * screenshot-directory filter types.
	 */
	private boolean showImagePreview(String filter)
	{
		return FileBrowserFilterTypeFiles.filterTypeContainsExtension(FileBrowserFilterType.MARKER_IMAGES, filter) || FileBrowserFilterTypeFiles.filterTypeContainsExtension(FileBrowserFilterType.DIRECTORY_SCREENSHOTS, filter);
	}
	
	/**
	 * Favourite toggles are offered only for extensions of the track filter type.
	 */
	private boolean showFavorite(String filter)
	{
		return FileBrowserFilterTypeFiles.filterTypeContainsExtension(FileBrowserFilterType.TRACKS, filter);
	}
	
	public boolean isDialogFile()
	{
		return getTag() != null && getTag().equals(TAG_DIALOG_FILE);
	}
	
	public boolean isDialogDirectory()
	{
		return getTag() != null && getTag().equals(TAG_DIALOG_DIRECTORY);
	}
	
	/**
	 * Tracks show selected of all plus an opened count; other types show only selected of all. It
	 * writes straight to the view, so it needs onCreateView to have run and must run on the UI
	 * thread.
	 */
	public void updateSelectedFiles()
	{
		if (mFilterType == FileBrowserFilterType.TRACKS)
		{
			mTextViewSelectedFiles.setText(String.format(getString(R.string.file_browser_selected_opened_files), mSelectedFilesInCurrentDir, mAllFilesInCurrentDir, mOpenedFilesInCurrentDir));
		}
		else
		{
			mTextViewSelectedFiles.setText(String.format(getString(R.string.file_browser_selected_files), mSelectedFilesInCurrentDir, mAllFilesInCurrentDir));
		}
	}
	
	/**
	 * Drops checked paths that no longer exist. The ListIterator's own remove keeps the walk valid
	 * while deleting.
	 */
	public void refreshCheckedFiles()
	{
		ListIterator<String> iterator = mCheckedFiles.listIterator();
		
		while (iterator.hasNext())
		{
			String path = iterator.next();
			if (!(new File(path)).exists())
			{
				iterator.remove();
			}
		}
	}
	
	/**
	 * The State entry is created on first use, so callers never get null from the map.
	 */
	public State getSettings()
	{
		if (!AppState.getInstance().mFileBrowserFragment.mSettings.containsKey(mFilterType))
		{
			AppState.getInstance().mFileBrowserFragment.mSettings.put(mFilterType, new State());
		}
		
		return AppState.getInstance().mFileBrowserFragment.mSettings.get(mFilterType);
	}
	
	/**
	 * Returns the position of the row whose path equals mShowFilePath, ignoring case, or -1 when
	 * no path is set or nothing matches.
	 */
	public int getHiglighted(List<ListItem> listItems)
	{
		if (mShowFilePath != null)
		{
			for (int i = 0; i < listItems.size(); i++)
			{
				if (listItems.get(i) instanceof ListItemFile)
				{
					ListItemFile item = (ListItemFile)listItems.get(i);
					if (mShowFilePath.equalsIgnoreCase(item.getDescription()))
					{
						return i;
					}
				}
			}
		}
		
		return -1;
	}
	
	
	public abstract void generateDirectoryButtons(File dir, boolean searchResults);
	
	public abstract void sort();
	
	
	public void fillAndScroll()
	{
		fill(new OnFillListener()
		{
			@Override
			public void onStart()
			{
				saveScrollbarPosition();
			}
			
			@Override
			public void onEnd()
			{
				loadScrollbarPosition();
			}
		});
	}
	
	public abstract void fill(OnFillListener listener);
	
	public abstract void fill();
	
	public abstract void fillDontCheckWrite();
	
	public abstract void fill(boolean restoreScrollbarPosition);
	
	public abstract void saveScrollbarPosition();
	
	public abstract void loadScrollbarPosition();
	
	
	/**
	 * Descends into every subdirectory depth-first. Only files become results; directories are
	 * searched but never listed. Names are lowercased with AppSettings.LOCALE before the contains
	 * test, so the query must be lowercased the same way, as showSearchDialog does. A
	 * StackOverflowError or any other exception keeps whatever this level had collected before it.
	 */
	public ArrayList<ListItemFile> searchFiles(File searchDir, String search)
	{
		ArrayList<ListItemFile> listItems = new ArrayList<>();
		
		if (FileSystem.canSearchInDir(searchDir))
		{
			File[] files = searchDir.listFiles();
			
			if (files != null)
			{
				try
				{
					for (int i = 0; i < files.length; i++)
					{
						if (files[i].isDirectory())
						{
							listItems.addAll(searchFiles(files[i], search));
						}
						else
						{
							if (files[i].getName().toLowerCase(AppSettings.LOCALE).contains(search))
							{
								// For a file that no filter matches getListItem returns null,
								// and such a file is skipped.
								ListItemFile item = getListItem(files[i]);
								if (item != null) listItems.add(item);
							}
						}
					}
				}
				catch (StackOverflowError e) { }
				catch (Exception e) { }
			}
		}
		
		return listItems;
	}
	
	public ListItemFile getListItem(String filePath)
	{
		return getListItem(new File(filePath));
	}
	
	/**
	 * Returns null for a null or missing file, and for a plain file that no filter matches. The
	 * date column comes from lastModified, formatted by Unit.formatTimeLocal.
	 */
	public ListItemFile getListItem(File f)
	{
		ListItemFile item = null;
		
		if (f != null && f.exists())
		{
			String fileDateStr = Unit.formatTimeLocal(getActivity(), new Date(f.lastModified()));
			
			if (f.isDirectory())
			{
				int[] dirList = getFilteredFilesCount(f);
				
				boolean gpx = false;
				boolean kml = false;
				
				String dirListStr = "";
				for (int j = 0; j < dirList.length; j++)
				{
					// With filters .gpx and .kml and counts 2 and 0, the description becomes 2
					// gpx, 0 kml.
					String str = "" + dirList[j] + " " + mFilter[j].substring(1);
					if (!dirListStr.equals(""))
					{
						dirListStr += ", ";
					}
					
					dirListStr += str;
					
					if (dirList[j] > 0)
					{
						// .gpz counts towards the GPX icon and .kmz towards the KML icon; counts
						// of 2 for .gpx and 1 for .kmz give directory_icon_gpx_kml.
						if (mFilter[j].equals(".gpx") || mFilter[j].equals(".gpz"))
						{
							gpx = true;
						}
						else if (mFilter[j].equals(".kml") || mFilter[j].equals(".kmz"))
						{
							kml = true;
						}
					}
				}
				
				String iconSuffix = "";
				
				if (gpx && kml)
				{
					iconSuffix = "_gpx_kml";
				}
				else if (gpx)
				{
					iconSuffix = "_gpx";
				}
				else if (kml)
				{
					iconSuffix = "_kml";
				}
				
				item = new ListItemFile(this, getActivity(), f, f.getName(), dirListStr, fileDateStr, f.getAbsolutePath(), IMAGE_RES_DIRECTORY_PREFIX + iconSuffix, mItemLayoutResId);
			}
			else
			{
				String filePath = f.getAbsolutePath();
				
				int fileIndex = getFilterType(filePath);
				
				if (fileIndex > -1)
				{
					boolean isFileOpened = AppState.getInstance().mFileBrowserActivity.isFileOpened(filePath);
					
					// Compressed types use the icon of their plain type, so a .gpz file gets
					// file_icon_gpx.
					String fileType = mFilter[fileIndex].substring(1);
					if (mFilter[fileIndex].equals(".gpz"))
					{
						fileType = "gpx";
					}
					else if (mFilter[fileIndex].equals(".kmz"))
					{
						fileType = "kml";
					}
					
					// Size text, with the opened label appended for files that the browser
					// activity reports as opened.
					String size = Unit.formatFileSize(f.length()) + ((isFileOpened) ? (" (" + getActivity().getString(R.string.file_browser_opened) + ")") : (""));
					String imageRes = IMAGE_RES_FILE_PREFIX+""+fileType;
					
					// The checked and unchecked rows differ only in the icon suffix:
					// _checked_opened or _checked here, and _opened or nothing below.
					if (mCheckedFiles.contains(filePath))
					{
						item = new ListItemFile(this, getActivity(), f, f.getName(), size, fileDateStr, filePath, imageRes + ((isFileOpened)?("_checked_opened"):("_checked")), mItemLayoutResId, (showImagePreview(mFilter[fileIndex]))?(filePath):(""), (showFavorite(mFilter[fileIndex]) && !isDialog()));
					}
					else
					{
						item = new ListItemFile(this, getActivity(), f, f.getName(), size, fileDateStr, filePath, imageRes +((isFileOpened)?("_opened"):("")), mItemLayoutResId, (showImagePreview(mFilter[fileIndex]))?(filePath):(""), (showFavorite(mFilter[fileIndex]) && !isDialog()));
					}
				}
			}
		}
		
		return item;
	}
	
	
	/**
	 * Multiselection toggles the check on the tapped file. Otherwise the tap ends the browser with
	 * that one path, either through the listener in dialog mode or through an activity result.
	 */
	public void onFileClick(final ListItemFile item)
	{
		if (item != null && item.getDescription() != null)
		{
			if (mMultiselection)
			{
				File file = new File(item.getDescription());
				
				if (file.exists())
				{
					if (!mCheckedFiles.contains(item.getDescription()))
					{
						mCheckedFiles.add(item.getDescription());
						
						// Rebuilding the row with getListItem after the change swaps in the
						// checked or unchecked icon. The position is looked up from the old item
						// before it is replaced.
						mAdapter.setItem(mAdapter.getPosition(item), getListItem(file));
						
						mSelectedFilesInCurrentDir++;
					}
					else
					{
						mCheckedFiles.remove(item.getDescription());
						
						mAdapter.setItem(mAdapter.getPosition(item), getListItem(file));
						
						mSelectedFilesInCurrentDir--;
					}
					
					updateSelectedFiles();
				}
				else
				{
					// A file that has disappeared is dropped from the list instead of being
					// toggled.
					mAdapter.remove(item);
				}
				
				mAdapter.notifyDataSetChanged();
			}
			else
			{
				ArrayList<String> filePaths = new ArrayList<>();
				filePaths.add(item.getDescription());
				
				if (isDialog())
				{
					// A directory picker ignores file taps; its confirm button returns the
					// directory instead.
					if (!isDialogDirectory())
					{
						mOnCompleteListener.onFileBrowserBaseComplete(filePaths, mBundle);
						dismiss();
					}
				}
				else
				{
					Intent resultIntent = new Intent();
					resultIntent.putStringArrayListExtra("EXTRA_FILE_PATHS", filePaths);
					getActivity().setResult(Activity.RESULT_OK, resultIntent);
					getActivity().finish();
					
					// The flag is set on the browser activity right after the result is set and
					// finish is called.
					AppState.getInstance().mFileBrowserActivity.mOpeningFiles = true;
				}
			}
		}
	}
	
	/**
	 * Checks every existing file row in the adapter, skipping directory rows and the parent row.
	 * Files that are already checked are not counted again.
	 */
	public void selectAllFiles()
	{
		for (int i = 0; i < mAdapter.getCount(); i++)
		{
			ListItemFile item = (ListItemFile)mAdapter.getItem(i);
			
			// The cast assumes every adapter item is a ListItemFile.
			if (item.getDescription() != null && !item.getDescription().equals("") && !item.getImageRes().startsWith(IMAGE_RES_DIRECTORY_PREFIX) && !item.getImageRes().equals(IMAGE_RES_DIRECTORY_UP))
			{
				File file = new File(item.getDescription());
				
				if (file.exists())
				{
					if (!mCheckedFiles.contains((item.getDescription())))
					{
						mCheckedFiles.add(item.getDescription());
						
						mAdapter.setItem(i, getListItem(file));
						
						mSelectedFilesInCurrentDir++;
					}
				}
				else
				{
					mAdapter.remove(item);
				}
			}
		}
		
		updateSelectedFiles();
		
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Reverse of selectAllFiles: unchecks every existing file row and decrements the counter once
	 * per removed path.
	 */
	public void unselectAllFiles()
	{
		for (int i = 0; i < mAdapter.getCount(); i++)
		{
			ListItemFile item = (ListItemFile)mAdapter.getItem(i);
			
			if (item.getDescription() != null && !item.getDescription().equals("") && !item.getImageRes().startsWith(IMAGE_RES_DIRECTORY_PREFIX) && !item.getImageRes().equals(IMAGE_RES_DIRECTORY_UP))
			{
				File file = new File(item.getDescription());

				if (file.exists())
				{
					if (mCheckedFiles.contains(item.getDescription()))
					{
						mCheckedFiles.remove(item.getDescription());
						
						mAdapter.setItem(i, getListItem(item.getDescription()));
						
						mSelectedFilesInCurrentDir--;
					}
				}
				else
				{
					mAdapter.remove(item);
				}
			}
		}
		
		updateSelectedFiles();
		
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Moves all per-path bookkeeping from the old path to the new one after a rename: favourites,
	 * history, checked paths and the opened-file record.
	 */
	public void updateFile(File originalFile, File newFile)
	{
		FileSystem.refreshFile(newFile);
		
		ArrayList<String> favoriteFiles = AppSettings.getInstance().mFavoriteFiles;
		int index = favoriteFiles.indexOf(originalFile.getAbsolutePath());
		if (index > -1)
		{
			favoriteFiles.set(index, newFile.getAbsolutePath());
		}
		
		// History is copied into a new synchronized LinkedHashMap so the renamed entry keeps its
		// place in insertion order. Removing the old key and putting the new one would move it to
		// the end.
		Map<String, Long> historyFiles = Collections.synchronizedMap(new LinkedHashMap<String, Long>());
		for (Map.Entry<String, Long> historyFilesEntry : AppSettings.getInstance().mHistoryFiles.entrySet())
		{
			if (historyFilesEntry.getKey().equals(originalFile.getAbsolutePath()))
			{
				historyFiles.put(newFile.getAbsolutePath(), historyFilesEntry.getValue());
			}
			else
			{
				historyFiles.put(historyFilesEntry.getKey(), historyFilesEntry.getValue());
			}
		}

		AppSettings.getInstance().mHistoryFiles = historyFiles;
		
		index = mCheckedFiles.indexOf(originalFile.getAbsolutePath());
		if (index > -1)
		{
			mCheckedFiles.set(index, newFile.getAbsolutePath());
		}
		
		AppState.getInstance().mFileBrowserActivity.changePathOpenedFile(originalFile.getAbsolutePath(), newFile.getAbsolutePath());
	}
	
	/**
	 * If a direct rename fails, the paths are stored and storage access is requested. The rename
	 * then finishes in onActivityResult under REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_RENAME_FILE or REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_RENAME_FILE.
	 */
	public void renameFile(File originalFile, File newFile)
	{
		boolean success = FileSystem.renameFile(getActivity(), originalFile, newFile);
		if (success)
		{
			updateFile(originalFile, newFile);
		}
		else
		{
			int sdkVer = Build.VERSION.SDK_INT;
			
			// The two paths are stored only on the branches that actually start a request, so
			// onActivityResult can finish the rename with them.
			if (sdkVer >= Build.VERSION_CODES.N && sdkVer <= Build.VERSION_CODES.P)
			{
				StorageManager manager = (StorageManager)getActivity().getSystemService(Context.STORAGE_SERVICE);
				StorageVolume volume = manager.getStorageVolume(originalFile);
				if (volume != null)
				{
					Intent intent = volume.createAccessIntent(null);
					if (intent != null)
					{
						mRenameFileOriginal = originalFile;
						mRenameFileNew = newFile;
						
						try
						{
							intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
							startActivityForResult(intent, AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_RENAME_FILE);
						}
						catch (Exception e) { }
					}
				}
			}
			else
			{
				try
				{
					if (sdkVer >= Build.VERSION_CODES.N && sdkVer != Build.VERSION_CODES.Q)
					{
						if (sdkVer >= Build.VERSION_CODES.R)
						{
							mRenameFileOriginal = originalFile;
							mRenameFileNew = newFile;
							
							Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
							Uri uri = Uri.fromParts("package", "com.velsarel.android.app.gpxviewer.pro", null);
							intent.setData(uri);
							startActivityForResult(intent, AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_RENAME_FILE);
						}
					}
					else
					{
						mRenameFileOriginal = originalFile;
						mRenameFileNew = newFile;
						
						Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
						startActivityForResult(intent, AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_RENAME_FILE);
					}
				}
				catch (Exception e) { }
			}
		}
		
		// The list is refreshed and other fragments flagged whether the rename finished, failed or
		// is waiting for a grant.
		AppState.getInstance().setNeedsReloadOtherFragments(this);
		fillAndScroll();
	}
	
	public void showOptionsContextMenu(View v)
	{
		try
		{
			PopupMenu popup = new PopupMenu(getActivity(), v);
			
			popup.inflate(R.menu.file_browser);
			
			if (popup.getMenu().size() > 0)
			{
				// The last menu item is treated as the don't-close-opened-files toggle and gets
				// its checked state from AppSettings.
				popup.getMenu().getItem(popup.getMenu().size() - 1).setChecked(AppSettings.getInstance().mFileBrowserDontCloseOpenedFiles);
			}
			
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					// REFRESH
					if (item.getItemId() == R.id.menu_refresh)
					{
						// Refills the list, then prunes checked paths that no longer exist.
						fill();
						
						refreshCheckedFiles();
					}
					// SORT
					else if (item.getItemId() == R.id.menu_sort)
					{
						sort();
					}
					// CREATE DIR
					else if (item.getItemId() == R.id.menu_create_directory)
					{
						showCreateDirDialog();
					}
					// DOWNLOAD
					else if (item.getItemId() == R.id.menu_download)
					{
						showDownloadDialog();
					}
					// SELECT ALL FILES
					else if (item.getItemId() == R.id.menu_select_all_files)
					{
						selectAllFiles();
					}
					// UNSELECT ALL FILES
					else if (item.getItemId() == R.id.menu_unselect_all_files)
					{
						unselectAllFiles();
					}
					// DON'T CLOSE OPENED FILES
					else if (item.getItemId() == R.id.menu_add_to_opened_files)
					{
						// The toggle flips the item and copies the new state into AppSettings.
						item.setChecked(!item.isChecked());
						AppSettings.getInstance().mFileBrowserDontCloseOpenedFiles = item.isChecked();
					}
					
					return true;
				}
			});
			
			popup.show();
		}
		catch (NoClassDefFoundError e) { }
	}
	
	/**
	 * Empty names and a missing current directory are ignored, and an existing path shows a
	 * message. When createDir only started a grant request it still returns true, so the list is
	 * refilled before the directory exists; onActivityResult refills it again once the directory
	 * is created.
	 */
	public void showCreateDirDialog()
	{
		final String title = getString(R.string.dialog_create_directory);
		
		Dialog.showEnterTextInputDialog(getActivity(), title, "", new SimpleCallbackParam<EditText>()
		{
			@Override
			public void call(EditText editText)
			{
				String result = editText.getText().toString();
				if (getSettings().getCurrentDir() != null)
				{
					if (!result.equals(""))
					{
						String filePath = getSettings().getCurrentDir().getAbsolutePath() + File.separator + result;
						File newFile = new File(filePath);
						
						if (newFile.exists())
						{
							Dialog.showOkDialog(getActivity(), R.string.dialog_directory_exists);
						}
						else
						{
							boolean done = createDir(newFile);
							if (!done)
							{
								Dialog.showOkDialog(getActivity(), R.string.dialog_failure_create_directory);
							}
							else
							{
								fill();
							}
						}
					}
				}
			}
		});
	}
	
	/**
	 * Returns true when mkDirs worked or when a volume or tree request was started. The settings
	 * branch, taken on API 30 and up only without all-files access, starts the screen and falls
	 * through to return false.
	 */
	public boolean createDir(File newFile)
	{
		boolean success = FileSystem.mkDirs(getActivity(), newFile);
		if (!success)
		{
			int sdkVer = Build.VERSION.SDK_INT;
			
			if (sdkVer >= Build.VERSION_CODES.N && sdkVer <= Build.VERSION_CODES.P)
			{
				StorageManager manager = (StorageManager)getActivity().getSystemService(Context.STORAGE_SERVICE);
				StorageVolume volume = manager.getStorageVolume(newFile);
				if (volume != null)
				{
					Intent intent = volume.createAccessIntent(null);
					if (intent != null)
					{
						mCreateDir = newFile;
						
						try
						{
							intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
							startActivityForResult(intent, AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_CREATE_DIR);
							
							return true;
						}
						catch (Exception e) { }
					}
				}
			}
			else
			{
				try
				{
					if (sdkVer >= Build.VERSION_CODES.N && sdkVer != Build.VERSION_CODES.Q)
					{
						if (sdkVer >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager())
						{
							mCreateDir = newFile;
							
							Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
							Uri uri = Uri.fromParts("package", "com.velsarel.android.app.gpxviewer.pro", null);
							intent.setData(uri);
							startActivityForResult(intent, AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_CREATE_DIR);
						}
					}
					else
					{
						mCreateDir = newFile;
						
						Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
						startActivityForResult(intent, AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_CREATE_DIR);
						
						return true;
					}
				}
				catch (Exception e) { }
			}
		}
		
		return success;
	}
	
	/**
	 * Returns a URL to the calling activity as the only entry of EXTRA_FILE_PATHS, with user name
	 * and password as separate extras. Empty text does nothing and the dialog simply closes.
	 */
	public void showDownloadDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.dialog_download_file_from_internet));
		View view = View.inflate(getActivity(), R.layout.dialog_url_auth, null);
		final EditText inputUrl = (EditText)view.findViewById(R.id.editTextUrl);
		
		// The field is prefilled with a scheme, and the cursor is placed after it.
		inputUrl.setText("http://");
		
		inputUrl.setSelection(inputUrl.getText().length());
		
		final EditText inputAuthUsername = (EditText)view.findViewById(R.id.editTextUsername);
		inputAuthUsername.setText("");
		
		final EditText inputAuthPassword = (EditText)view.findViewById(R.id.editTextPassword);
		inputAuthPassword.setText("");
		
		builder.setView(view);
		
		builder.setPositiveButton(getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String text = inputUrl.getText().toString();
				String usernameText = inputAuthUsername.getText().toString();
				String passwordText = inputAuthPassword.getText().toString();
				
				if (!text.equals(""))
				{
					ArrayList<String> filePaths = new ArrayList<>();
					filePaths.add(text);
					
					Intent resultIntent = new Intent();
					resultIntent.putStringArrayListExtra("EXTRA_FILE_PATHS", filePaths);
					resultIntent.putExtra("EXTRA_AUTH_USERNAME", usernameText);
					resultIntent.putExtra("EXTRA_AUTH_PASSWORD", passwordText);
					
					getActivity().setResult(Activity.RESULT_OK, resultIntent);
					getActivity().finish();
					
					AppState.getInstance().mFileBrowserActivity.mOpeningFiles = true;
				}
			}
		});
		
		builder.setNegativeButton(getString(R.string.dialog_button_cancel), null);
		
		builder.show();
	}
	
	public void showSearchDialog(final String searchPath)
	{
		showSearchDialog(searchPath, null);
	}
	
	/**
	 * Nothing happens while a search result is shown, which SearchFilesTask marks by setting
	 * mSearchedItems.
	 */
	public void showSearchDialog(final String searchPath, final String parentDirPath)
	{
		if (getSettings().mSearchedItems == null)
		{
			final String title = getString(R.string.dialog_search_file);
			
			Dialog.showEnterTextInputDialog(getActivity(), title, "", new SimpleCallbackParam<EditText>()
			{
				@Override
				public void call(EditText editText)
				{
					// A search that is still running is not replaced. The query is lowercased with
					// the same locale that searchFiles applies to file names.
					if (mSearchFilesTask == null || mSearchFilesTask.getStatus() != AsyncTask.Status.RUNNING)
					{
						mSearchFilesTask = new SearchFilesTask();
						mSearchFilesTask.execute(searchPath, parentDirPath, editText.getText().toString().toLowerCase(AppSettings.LOCALE));
					}
				}
			});
		}
	}
	
	public void compressFiles(ArrayList<String> filePaths)
	{
		mCompressFilesTask = new CompressFilesTask(filePaths);
		mCompressFilesTask.execute();
	}
	
	/**
	 * Used by onActivityResult after a document tree grant, with the target document already
	 * created.
	 */
	public void compressFiles(ArrayList<String> filePaths, DocumentFile documentFile)
	{
		mCompressFilesTask = new CompressFilesTask(filePaths, documentFile);
		mCompressFilesTask.execute();
	}
	
	public void deleteFiles(ArrayList<String> filePaths)
	{
		mDeleteFilesTask = new DeleteFilesTask(filePaths);
		mDeleteFilesTask.execute();
	}
	
	public void pasteFiles()
	{
		mPasteFilesTask = new PasteFilesTask();
		mPasteFilesTask.execute();
	}
	
	public void pasteFiles(InputStream inputStream, OutputStream outputStream)
	{
		mPasteFilesTask = new PasteFilesTask(inputStream, outputStream);
		mPasteFilesTask.execute();
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		
		// Only an Activity context is checked, and a host that does not implement the interface
		// leaves the listener null.
		if (context instanceof Activity)
		{
			Activity activity = (Activity)context;
			
			try
			{
				mOnCompleteListener = (OnCompleteListener)activity;
			}
			catch (ClassCastException e)
			{
				mOnCompleteListener = null;
			}
		}
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		
		mOnCompleteListener = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		if (savedInstanceState != null)
		{
			// Saved state wins over arguments and is read without containsKey checks. The filter
			// type comes back through its ordinal, so a missing key reads as ordinal 0.
			mFilterType = FileBrowserFilterType.values()[savedInstanceState.getInt(ARG_FILTER_TYPE)];
			mMultiselection = savedInstanceState.getBoolean(ARG_MULTISELECTION);
			mShowFilePath = savedInstanceState.getString(ARG_SHOW_FILE_PATH);
			mHomeDir = savedInstanceState.getString(ARG_HOME_DIRECTORY);
			
			mBundle = savedInstanceState;
		}
		else if (getArguments() != null)
		{
			Bundle args = getArguments();
			
			if (args.containsKey(ARG_FILTER_TYPE))
			{
				mFilterType = FileBrowserFilterType.values()[args.getInt(ARG_FILTER_TYPE)];
			}
			if (args.containsKey(ARG_MULTISELECTION))
			{
				mMultiselection = args.getBoolean(ARG_MULTISELECTION);
			}
			if (args.containsKey(ARG_SHOW_FILE_PATH))
			{
				mShowFilePath = args.getString(ARG_SHOW_FILE_PATH);
			}
			if (args.containsKey(ARG_HOME_DIRECTORY))
			{
				mHomeDir = args.getString(ARG_HOME_DIRECTORY);
			}
			
			mBundle = args;
		}
		
		// mFilter must be set before any row is built, since getListItem and getFilteredFilesCount
		// index it.
		mFilter = FileBrowserFilterTypeFilesBase.getFileTypes(mFilterType);
		
		if (!AppState.getInstance().mFileBrowserFragment.mSettings.containsKey(mFilterType))
		{
			AppState.getInstance().mFileBrowserFragment.mSettings.put(mFilterType, new State());
		}
		
		mView = inflater.inflate(R.layout.fragment_file_browser, container, false);
		
		mListView = (ListView)mView.findViewById(android.R.id.list);
		mRelativeLayoutTopBar = (RelativeLayout)mView.findViewById(R.id.relativeLayoutTopBar);
		mScrollViewDirectoryPath = (HorizontalScrollView)mView.findViewById(R.id.scrollViewDirectoryPath);
		mImageViewDirectoryPathBottomDivider = (ImageView)mView.findViewById(R.id.imageViewDirectoryPathBottomDivider);
		mImageViewSelectedFilesBottomDivider = (ImageView)mView.findViewById(R.id.imageViewSelectedFilesBottomDivider);
		mRelativeLayoutSelectedFiles = (RelativeLayout)mView.findViewById(R.id.relativeLayoutSelectedFiles);
		mTextViewSelectedFiles = (TextView)mView.findViewById(R.id.textViewSelectedFiles);
		mImageViewMenu = (ImageView)mView.findViewById(R.id.imageViewMenu);
		mLinearLayoutBottomButtons = (LinearLayout)mView.findViewById(R.id.linearLayoutBottomButtons);
		
		// android.R.id.list and android.R.id.empty are the ids the layout is expected to use for
		// the list and its empty view.
		mListView.setEmptyView(mView.findViewById(android.R.id.empty));
		
		// A directory picker offers no long-press menus.
		if (!isDialogDirectory())
		{
			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id)
				{
					ListItem listItem = mAdapter.getItem(position);
					
					if (listItem instanceof ListItemFile)
					{
						final ListItemFile item = (ListItemFile)listItem;
						
						// File rows only: a non-empty path whose icon is neither a directory icon
						// nor directory_up.
						if (item.getDescription() != null && !item.getDescription().equals("") && !item.getImageRes().startsWith(IMAGE_RES_DIRECTORY_PREFIX) && !item.getImageRes().equals(IMAGE_RES_DIRECTORY_UP))
						{
							final ArrayList<String> selectedFiles;
							
							// A long press on an unchecked file acts on that file alone, and on a
							// checked file it acts on every checked path. Example: with a and b
							// checked, a long press on c targets c, while one on a targets a and
							// b.
							if (!mCheckedFiles.contains(item.getDescription()))
							{
								selectedFiles = new ArrayList<>();
								selectedFiles.add(item.getDescription());
							}
							else
							{
								selectedFiles = new ArrayList<String>(mCheckedFiles);
							}
							
							final String extension = FileSystem.getFileExtension(item.getDescription());
							
							// optionsListIds maps each visible position to a fixed action id
							// because paste and compress are optional. With an empty clipboard and
							// a .gpx file, positions 0 to 6 map to ids 0, 1, 2, 3, 4, 6 and 7.
							final ArrayList<CharSequence> options = new ArrayList<>();
							final ArrayList<Integer> optionsListIds = new ArrayList<>();
							
							options.add(getActivity().getString(R.string.dialog_show_full_path));
							optionsListIds.add(0);
							options.add(getActivity().getString(R.string.dialog_button_rename));
							optionsListIds.add(1);
							
							if (selectedFiles.size() > 1)
							{
								options.add(String.format(getActivity().getString(R.string.dialog_button_share_multiple), selectedFiles.size()));
								optionsListIds.add(2);
								options.add(String.format(getActivity().getString(R.string.dialog_button_copy_multiple), selectedFiles.size()));
								optionsListIds.add(3);
								options.add(String.format(getActivity().getString(R.string.dialog_button_cut_multiple), selectedFiles.size()));
								optionsListIds.add(4);
								if (mCopyFiles.size() > 0 || mCutFiles.size() > 0)
								{
									options.add(String.format(getActivity().getString(R.string.dialog_button_paste), (mCopyFiles.size() > 0) ? (mCopyFiles.size()) : (mCutFiles.size())));
									optionsListIds.add(5);
								}
								options.add(String.format(getActivity().getString(R.string.dialog_button_delete_multiple), selectedFiles.size()));
								optionsListIds.add(6);
								// Compress is offered based on the long-pressed file's extension
								// alone, and only for .gpx and .kml, not for their compressed
								// forms.
								if (extension.equalsIgnoreCase(".gpx") || extension.equalsIgnoreCase(".kml"))
								{
									options.add(String.format(getActivity().getString(R.string.dialog_button_compress_multiple), selectedFiles.size()));
									optionsListIds.add(7);
								}
							}
							else
							{
								options.add(getActivity().getString(R.string.dialog_button_share));
								optionsListIds.add(2);
								options.add(getActivity().getString(R.string.dialog_button_copy));
								optionsListIds.add(3);
								options.add(getActivity().getString(R.string.dialog_button_cut));
								optionsListIds.add(4);
								if (mCopyFiles.size() > 0 || mCutFiles.size() > 0)
								{
									options.add(String.format(getActivity().getString(R.string.dialog_button_paste), (mCopyFiles.size() > 0) ? (mCopyFiles.size()) : (mCutFiles.size())));
									optionsListIds.add(5);
								}
								options.add(getActivity().getString(R.string.dialog_button_delete));
								optionsListIds.add(6);
								if (extension.equalsIgnoreCase(".gpx") || extension.equalsIgnoreCase(".kml"))
								{
									options.add(getActivity().getString(R.string.dialog_button_compress));
									optionsListIds.add(7);
								}
							}
							
							CharSequence[] optStrings = options.toArray(new CharSequence[options.size()]);
							
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							
							builder.setTitle(item.getName());
							
							builder.setItems(optStrings, new DialogInterface.OnClickListener()
							{
								public void onClick(final DialogInterface dialog, int which)
								{
									int option = optionsListIds.get(which);
									final int file = 0;
									
									if (option == file)
									{
										Dialog.showOkDialog(getActivity(), item.getDescription());
									}
									else if (option == 1)
									{
										String nameWithoutExt = "";
										
										// The name is split at its last dot, so track.v2.gpx gives
										// track.v2 to edit and .gpx to re-append; a name without a
										// dot keeps no extension.
										int dotIndex = item.getName().lastIndexOf('.');
										if (dotIndex > -1)
										{
											nameWithoutExt = item.getName().substring(0, dotIndex);
										}
										else
										{
											nameWithoutExt = item.getName();
										}
										
										String extension = "";
										int index = item.getName().lastIndexOf('.');
										if (index > -1) extension = item.getName().substring(index);
										
										final String finalExtension = extension;
										final String title = getString(R.string.dialog_rename_file);
										
										Dialog.showEnterTextInputDialog(getActivity(), title, nameWithoutExt, new SimpleCallbackParam<EditText>()
										{
											@Override
											public void call(EditText editText)
											{
												String result = editText.getText().toString();
												if (!result.equals(""))
												{
													final File file = new File(item.getDescription());
													String newFileStr = Text.deleteLastSlash(file.getParent()) + File.separator + result + finalExtension;
													
													final File newFile = new File(newFileStr);
													
													// An unchanged path does nothing. A source that
													// vanished meanwhile only triggers a refresh.
													if (file.exists() && !item.getDescription().equals(newFileStr))
													{
														if (!newFile.exists())
														{
															renameFile(file, newFile);
														}
														else
														{
															AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
															builder.setMessage(getActivity().getString(R.string.dialog_overwrite_file));
															builder.setPositiveButton(getActivity().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
															{
																public void onClick(final DialogInterface dlg, int which)
																{
																	renameFile(file, newFile);
																}
															});
															builder.setNegativeButton(getActivity().getString(R.string.dialog_button_no), null);
															builder.show();
														}
													}
													else if (!file.exists())
													{
														AppState.getInstance().setNeedsReloadOtherFragments(FileBrowserBaseFragment.this);
														
														fillAndScroll();
													}
												}
											}
										});
									}
									else if (option == 2)
									{
										if (selectedFiles.size() > 1)
										{
											ArrayList<File> files = new ArrayList<>();
											for (String filePath : selectedFiles)
											{
												files.add(new File(filePath));
											}
											Dialog.showShareFilesDialog(getActivity(), files);
										}
										else
										{
											Dialog.showShareFileDialog(getActivity(), new File(item.getDescription()));
										}
									}
									else if (option == 3)
									{
										// Copying replaces the whole clipboard. The copied paths
										// lose their check mark, and the list is refilled to show
										// that.
										mCopyFiles.clear();
										mCutFiles.clear();
										
										for (int i = 0; i < selectedFiles.size(); i++)
										{
											mCopyFiles.add(new File(selectedFiles.get(i)));
										}
										
										mCheckedFiles.removeAll(selectedFiles);
										
										fillAndScroll();
									}
									else if (option == 4)
									{
										// Same as copy, but the paths go to mCutFiles, so the
										// later paste deletes each source after copying it.
										mCopyFiles.clear();
										mCutFiles.clear();
										
										for (int i = 0; i < selectedFiles.size(); i++)
										{
											mCutFiles.add(new File(selectedFiles.get(i)));
										}
										
										mCheckedFiles.removeAll(selectedFiles);
										
										fillAndScroll();
									}
									else if (option == 5)
									{
										pasteFiles();
									}
									else if (option == 6)
									{
										AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
										
										// In the history browser, delete removes the paths from
										// the history only and leaves the files on disk.
										if (FileBrowserBaseFragment.this instanceof HistoryBrowserFragment)
										{
											String message = (selectedFiles.size() > 1) ?
												(String.format(getActivity().getString(R.string.dialog_confirm_delete_file_from_history), String.valueOf(selectedFiles.size()))) :
												(String.format(getActivity().getString(R.string.dialog_confirm_delete_file_from_history), item.getName()));
											
											builder.setMessage(message);
											
											builder.setPositiveButton(getActivity().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
											{
												public void onClick(final DialogInterface dlg, int which)
												{
													for (String selectedFile : selectedFiles)
													{
														AppSettings.getInstance().mHistoryFiles.remove(selectedFile);
													}
													
													mCheckedFiles.removeAll(selectedFiles);
													
													fillAndScroll();
												}
											});
											builder.setNegativeButton(getActivity().getString(R.string.dialog_button_no), null);
										}
										else
										{
											String message = (selectedFiles.size() > 1) ?
												(String.format(getActivity().getString(R.string.dialog_confirm_delete_file), String.valueOf(selectedFiles.size()))) :
												(String.format(getActivity().getString(R.string.dialog_confirm_delete_file), item.getName()));
											
											builder.setMessage(message);
											
											builder.setPositiveButton(getActivity().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
											{
												public void onClick(final DialogInterface dlg, int which)
												{
													// The check marks are removed at once, before the
													// background delete has finished.
													deleteFiles(selectedFiles);
													
													mCheckedFiles.removeAll(selectedFiles);
												}
											});
											builder.setNegativeButton(getActivity().getString(R.string.dialog_button_no), null);
										}
										
										builder.show();
									}
									else if (option == 7)
									{
										// The warning has only an OK button; closing the dialog
										// any other way compresses nothing.
										if (AppSettings.getInstance().mFileBrowserShowWarningCompress)
										{
											AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
											View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_checkbox, null);
											final TextView textViewMessage = (TextView)content.findViewById(R.id.textViewMessage);
											final CheckBox checkbox = (CheckBox)content.findViewById(R.id.checkboxDontShowAgain);
											
											textViewMessage.setText(R.string.dialog_compress_warning);
											
											builder.setView(content);

											builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													// Ticking the checkbox turns the warning off for
													// later compressions.
													AppSettings.getInstance().mFileBrowserShowWarningCompress = !checkbox.isChecked();
													
													compressFiles(selectedFiles);
												}
											});
											
											builder.show();
										}
										else
										{
											compressFiles(selectedFiles);
										}
									}
								}
							});
							builder.show();
						}
						else if (item.getDescription() != null && !item.getDescription().equals("") && item.getImageRes().startsWith(IMAGE_RES_DIRECTORY_PREFIX))
						{
							final ArrayList<CharSequence> options = new ArrayList<>();
							final ArrayList<Integer> optionsListIds = new ArrayList<>();
							
							options.add(getActivity().getString(R.string.dialog_search));
							optionsListIds.add(0);
							options.add(getActivity().getString(R.string.dialog_button_rename));
							optionsListIds.add(1);
							if (mCopyFiles.size() > 0 || mCutFiles.size() > 0)
							{
								options.add(String.format(getActivity().getString(R.string.dialog_button_paste), (mCopyFiles.size() > 0) ? (mCopyFiles.size()) : (mCutFiles.size())));
								optionsListIds.add(2);
							}
							options.add(getActivity().getString(R.string.dialog_button_delete));
							optionsListIds.add(3);
							
							CharSequence[] optStrings = options.toArray(new CharSequence[options.size()]);
							
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							
							builder.setTitle(item.getName());
							
							builder.setItems(optStrings, new DialogInterface.OnClickListener()
							{
								public void onClick(final DialogInterface dialog, int which)
								{
									int option = optionsListIds.get(which);
									
									if (option == 0)
									{
										showSearchDialog(item.getDescription());
									}
									else if (option == 1)
									{
										// Directory names are edited whole, with no extension
										// split. An existing target is refused with a message
										// rather than offered for overwrite.
										String directoryName = item.getName();
										
										final String title = getString(R.string.dialog_rename_file);
										Dialog.showEnterTextInputDialog(getActivity(), title, directoryName, new SimpleCallbackParam<EditText>()
										{
											@Override
											public void call(EditText editText)
											{
												String result = editText.getText().toString();
												if (!result.equals(""))
												{
													final File file = new File(item.getDescription());
													String newFileStr = Text.deleteLastSlash(file.getParent()) + File.separator + result;
													
													final File newFile = new File(newFileStr);
													
													if (file.exists() && !item.getDescription().equals(newFileStr))
													{
														if (!newFile.exists())
														{
															renameFile(file, newFile);
														}
														else
														{
															Dialog.showOkDialog(getActivity(), R.string.dialog_overwrite_directory);
														}
													}
													else if (!file.exists())
													{
														AppState.getInstance().setNeedsReloadOtherFragments(FileBrowserBaseFragment.this);
														
														fillAndScroll();
													}
												}
											}
										});
									}
									else if (option == 2)
									{
										pasteFiles();
									}
									else if (option == 3)
									{
										AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
										
										builder.setMessage(String.format(getActivity().getString(R.string.dialog_confirm_delete_file), item.getName()));
										
										builder.setPositiveButton(getActivity().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
										{
											public void onClick(final DialogInterface dlg, int which)
											{
												// A directory is deleted alone, never together with
												// the checked files.
												ArrayList<String> selectedFiles = new ArrayList<>();
												selectedFiles.add(item.getDescription());
												deleteFiles(selectedFiles);
											}
										});
										builder.setNegativeButton(getActivity().getString(R.string.dialog_button_no), null);
										
										builder.show();
									}
								}
							});
							builder.show();
						}
						else if (item.getImageRes().equals(IMAGE_RES_DIRECTORY_UP) && getSettings().getCurrentDir() != null && (mCopyFiles.size() > 0 || mCutFiles.size() > 0))
						{
							final ArrayList<CharSequence> options = new ArrayList<>();
							
							options.add(String.format(getActivity().getString(R.string.dialog_button_paste), (mCopyFiles.size() > 0) ? (mCopyFiles.size()) : (mCutFiles.size())));
							
							CharSequence[] optStrings = options.toArray(new CharSequence[options.size()]);
							
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							
							builder.setTitle(getSettings().getCurrentDir().getName());
							
							builder.setItems(optStrings, new DialogInterface.OnClickListener()
							{
								public void onClick(final DialogInterface dialog, int which)
								{
									if (which == 0)
									{
										pasteFiles();
									}
								}
							});
							builder.show();
						}
					}
					
					// Returning true consumes the long press, so no normal click follows it.
					return true;
				}
			});
		}
		
		Button buttonCancel = (Button)mView.findViewById(R.id.buttonCancel);
		if (buttonCancel != null)
		{
			buttonCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (isDialog())
					{
						// A single null entry is how a cancelled dialog reports back to the
						// listener.
						ArrayList<String> list = new ArrayList<>();
						list.add(null);
						mOnCompleteListener.onFileBrowserBaseComplete(list, mBundle);
						
						// dismissAllowingStateLoss is only attempted while the dialog is showing
						// and the fragment is resumed; an IllegalArgumentException from it is
						// swallowed.
						if (getDialog() != null && getDialog().isShowing() && isResumed())
						{
							try
							{
								dismissAllowingStateLoss();
							}
							catch (IllegalArgumentException e) { }
						}
					}
					else
					{
						getActivity().finish();
					}
				}
			});
		}
		
		Button buttonOpen = (Button)mView.findViewById(R.id.buttonOpen);
		if (buttonOpen != null)
		{
			buttonOpen.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Checked files take precedence; a directory picker instead returns the
					// current directory, and anything else shows a toast.
					if (mCheckedFiles.size() > 0 && !isDialogDirectory())
					{
						if (isDialog())
						{
							mOnCompleteListener.onFileBrowserBaseComplete(mCheckedFiles, mBundle);
							dismiss();
						}
						else
						{
							Intent resultIntent = new Intent();
							resultIntent.putStringArrayListExtra("EXTRA_FILE_PATHS", mCheckedFiles);
							// The activity result also carries the don't-close-opened-files
							// setting alongside the paths.
							resultIntent.putExtra("EXTRA_DONT_CLOSE_OPENED_FILES", AppSettings.getInstance().mFileBrowserDontCloseOpenedFiles);
							getActivity().setResult(Activity.RESULT_OK, resultIntent);
							getActivity().finish();
							
							AppState.getInstance().mFileBrowserActivity.mOpeningFiles = true;
						}
					}
					else if (getSettings().getCurrentDir() != null && isDialogDirectory())
					{
						ArrayList<String> list = new ArrayList<>();
						list.add(getSettings().getCurrentDir().getAbsolutePath());
						mOnCompleteListener.onFileBrowserBaseComplete(list, mBundle);
						dismiss();
					}
					else
					{
						Toast.makeText(getActivity(), getActivity().getString(R.string.dialog_no_file_selected), Toast.LENGTH_SHORT).show();
					}
				}
			});
	
			// With a tag set, single selection outside a directory picker hides the open button,
			// since a tap already returns the file; a directory picker relabels it as confirm.
			if (getTag() != null)
			{
				if (!mMultiselection && !isDialogDirectory())
				{
					buttonOpen.setVisibility(View.GONE);
				}
				else if (isDialogDirectory())
				{
					buttonOpen.setText(getString(R.string.file_browser_button_confirm));
				}
			}
		}
		
		// The selected-files bar and its menu button are shown only with multiselection and the
		// mShowSelectedFilesCount setting; otherwise the bar and the divider above it are hidden.
		if (mMultiselection && AppSettings.getInstance().mShowSelectedFilesCount)
		{
			updateSelectedFiles();
			
			mImageViewMenu.setBackgroundResource(AppSettings.getInstance().getRippleBackground());
			mImageViewMenu.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showOptionsContextMenu(v);
				}
			});
		}
		else
		{
			mRelativeLayoutSelectedFiles.setVisibility(View.GONE);
			mImageViewDirectoryPathBottomDivider.setVisibility(View.GONE);
		}
		
		if (getTag() != null)
		{
			if (isDialogFile())
			{
				getDialog().setTitle(getActivity().getString(R.string.dialog_select_file));
			}
			else if (isDialogDirectory())
			{
				getDialog().setTitle(getActivity().getString(R.string.dialog_select_directory));
			}
		}
		
		// Dialog mode uses the dialog row layout, resizes both buttons to the dialog dimensions in
		// pixels, and sets the list's bottom margin to the button height so the last row stays
		// above the buttons.
		if (isDialog())
		{
			mItemLayoutResId = R.layout.row_file_browser_list_item_dialog;
			
			int btnHeightRes = getResources().getDimensionPixelSize(R.dimen.dialog_button_height);
			int btnFontSizeRes = getResources().getDimensionPixelSize(R.dimen.dialog_button_font_height);
			
			if (buttonCancel != null)
			{
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)buttonCancel.getLayoutParams();
				layoutParams.height = btnHeightRes;
				buttonCancel.setLayoutParams(layoutParams);
				buttonCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnFontSizeRes);
			}
			if (buttonOpen != null)
			{
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)buttonOpen.getLayoutParams();
				layoutParams.height = btnHeightRes;
				buttonOpen.setLayoutParams(layoutParams);
				buttonOpen.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnFontSizeRes);
			}
			
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mListView.getLayoutParams();
			layoutParams.bottomMargin = btnHeightRes;
			mListView.setLayoutParams(layoutParams);
		}
		else
		{
			mItemLayoutResId = R.layout.row_file_browser_list_item;
		}
		
		return mView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The arguments are copied first, and the current values then overwrite their keys.
		// ARG_HOME_DIRECTORY survives only through the copied arguments.
		super.onSaveInstanceState(outState);
		
		if (getArguments() != null)
		{
			outState.putAll(getArguments());
		}
		
		outState.putInt(ARG_FILTER_TYPE, mFilterType.ordinal());
		outState.putBoolean(ARG_MULTISELECTION, mMultiselection);
		outState.putString(ARG_SHOW_FILE_PATH, mShowFilePath);
	}
	
	/**
	 * Finishes the operations that were paused for a storage grant. Each request code pairs with
	 * the call that started it: the _CREATE_DIR codes create a directory, the _RENAME_FILE codes
	 * rename, the _DELETE_FILES codes delete, the _COMPRESS_FILES codes compress and the
	 * _PASTE_FILES codes paste. The REQUEST_CODE_GRANT_WRITE_URI_PERMISSION codes return a
	 * document tree or volume URI, and the REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
	 * codes return from the all-files-access settings screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// access granted to a document tree or storage volume
		if ((requestCode == AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION || requestCode == AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_CREATE_DIR || requestCode == AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_RENAME_FILE || requestCode == AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_DELETE_FILES || requestCode == AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_COMPRESS_FILES || requestCode == AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_PASTE_FILES) &&
			data != null && resultCode == Activity.RESULT_OK)
		{
			Uri uri = data.getData();
			if (uri != null)
			{
				// Only the read and write bits of the returned flags are kept, because
				// takePersistableUriPermission accepts only those.
				final int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				getActivity().getContentResolver().takePersistableUriPermission(uri, flags);
				
				if (requestCode == AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_CREATE_DIR)
				{
					if (mCreateDir != null)
					{
						// The pending directory is created inside the granted tree, then the list
						// is refilled without the write check.
						FileSystem.createDocumentFileDir(getActivity(), uri, mCreateDir);
						
						fillDontCheckWrite();
					}
				}
				else if (requestCode == AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_RENAME_FILE)
				{
					if (mRenameFileOriginal != null && mRenameFileNew != null)
					{
						// The tree-based rename receives the granted URI; the bookkeeping and
						// refill happen only if it succeeds.
						boolean success = FileSystem.renameFile(getActivity(), uri, mRenameFileOriginal, mRenameFileNew);
						if (success)
						{
							updateFile(mRenameFileOriginal, mRenameFileNew);
							
							fillDontCheckWrite();
						}
					}
				}
				else if (requestCode == AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_DELETE_FILES)
				{
					// Restarts the delete on whatever is left in the queue, which begins with the
					// file that failed.
					ArrayList<String> filePaths = new ArrayList<>();
					for (File f : mDeleteFiles)
					{
						filePaths.add(f.getAbsolutePath());
					}
					
					deleteFiles(filePaths);
				}
				else if (requestCode == AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_COMPRESS_FILES)
				{
					// Each pending file gets its own task, which writes to a new document in its
					// parent directory named by getNameForCompressedFile. compressFiles replaces
					// mCompressFilesTask each time, so only the last of these tasks stays
					// referenced.
					for (File f : new ArrayList<File>(mCompressFiles))
					{
						DocumentFile parentDir = FileSystem.createDocumentFileDir(getActivity(), uri, f.getParentFile());
						if (parentDir != null)
						{
							DocumentFile newDocumentFile = parentDir.createFile("", FileSystem.getNameForCompressedFile(f.getName()));
							
							ArrayList<String> filePaths = new ArrayList<>();
							filePaths.add(f.getAbsolutePath());
							
							compressFiles(filePaths, newDocumentFile);
						}
					}
				}
				else if (requestCode == AppState.REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_PASTE_FILES)
				{
					// Each clipboard file gets its own stream-mode PasteFilesTask, writing into a
					// document created in the current directory through the granted tree. The
					// clipboard is emptied afterwards in every case.
					final boolean copy = mCopyFiles.size() > 0;
					ArrayList<File> files = copy ? mCopyFiles : mCutFiles;
					
					if (getSettings().getCurrentDir() != null)
					{
						for (File file : files)
						{
							String nameDup = FileSystem.getResolvedDuplicationName(getSettings().getCurrentDir().getAbsolutePath(), file.getName());
							final File newFile = new File(getSettings().getCurrentDir().getAbsolutePath(), nameDup);
							
							DocumentFile parentDir = FileSystem.createDocumentFileDir(getActivity(), uri, newFile.getParentFile());
							if (parentDir != null)
							{
								DocumentFile newDocumentFile = parentDir.createFile("", newFile.getName());
								if (newDocumentFile != null)
								{
									try
									{
										OutputStream stream = getActivity().getContentResolver().openOutputStream(newDocumentFile.getUri());
										
										pasteFiles(new FileInputStream(file), stream);
										
										if (!copy)
										{
											FileSystem.deleteFile(getActivity(), file);
										}
									}
									catch (Exception e) { }
								}
							}
						}
					}
					
					files.clear();
				}
				else
				{
					// The plain grant request code only refills the list.
					fillDontCheckWrite();
				}
			}
		}
		// return from the all files access settings screen
		else if ((requestCode == AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION || requestCode == AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_CREATE_DIR || requestCode == AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_RENAME_FILE || requestCode == AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_DELETE_FILES || requestCode == AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_COMPRESS_FILES || requestCode == AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_PASTE_FILES) &&
			(resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R))
		{
			if (requestCode == AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_CREATE_DIR)
			{
				if (mCreateDir != null)
				{
					// mkDirs is tried again directly, and the list is refilled whatever it
					// returns.
					FileSystem.mkDirs(getActivity(), mCreateDir);
					
					fillDontCheckWrite();
				}
			}
			else if (requestCode == AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_RENAME_FILE)
			{
				if (mRenameFileOriginal != null && mRenameFileNew != null)
				{
					// The stored paths follow only a retried rename that succeeds.
					if (FileSystem.renameFile(getActivity(), mRenameFileOriginal, mRenameFileNew))
					{
						updateFile(mRenameFileOriginal, mRenameFileNew);
					}
					
					fillDontCheckWrite();
				}
			}
			else if (requestCode == AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_DELETE_FILES)
			{
				// Same retry as the tree grant above: a new delete task on the paths left in the
				// queue.
				ArrayList<String> filePaths = new ArrayList<>();
				for (File f : mDeleteFiles)
				{
					filePaths.add(f.getAbsolutePath());
				}
				
				deleteFiles(filePaths);
			}
			else if (requestCode == AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_COMPRESS_FILES)
			{
				// As with REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_COMPRESS_FILES, iterating a copy keeps the loop independent of the list that each
				// new task clears and refills.
				for (File f : new ArrayList<File>(mCompressFiles))
				{
					ArrayList<String> filePaths = new ArrayList<>();
					filePaths.add(f.getAbsolutePath());
					
					// Each file runs through the single-file branch of a new CompressFilesTask,
					// which may ask for access again if compressing still fails.
					compressFiles(filePaths);
				}
			}
			else if (requestCode == AppState.REQUEST_CODE_ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_PASTE_FILES)
			{
				// This is the same clipboard handling as REQUEST_CODE_GRANT_WRITE_URI_PERMISSION_PASTE_FILES, but with plain file streams now
				// that all-files access may have been granted.
				final boolean copy = mCopyFiles.size() > 0;
				ArrayList<File> files = copy ? mCopyFiles : mCutFiles;
				
				if (getSettings().getCurrentDir() != null)
				{
					for (File file : files)
					{
						String nameDup = FileSystem.getResolvedDuplicationName(getSettings().getCurrentDir().getAbsolutePath(), file.getName());
						final File newFile = new File(getSettings().getCurrentDir().getAbsolutePath(), nameDup);
						
						FileOutputStream stream = null;
						try
						{
							stream = new FileOutputStream(newFile);
						}
						catch (Exception e) { }
						
						if (stream != null)
						{
							try
							{
								pasteFiles(new FileInputStream(file), stream);
								
								// As in the document tree branch, a cut deletes the source once
								// its paste task has started.
								if (!copy)
								{
									FileSystem.deleteFile(getActivity(), file);
								}
							}
							catch (FileNotFoundException e) { }
						}
					}
				}
				
				// The clipboard is emptied even for files whose output stream could not be opened.
				files.clear();
			}
			else if (Environment.isExternalStorageManager())
			{
				fillDontCheckWrite();
			}
		}
	}
	
	@Override
	public void onDestroyView()
	{
		// cancel(true) may interrupt a running task; each task checks isCancelled before it
		// touches the UI again.
		super.onDestroyView();
		
		if (mDeleteFilesTask != null)
		{
			mDeleteFilesTask.cancel(true);
		}
		if (mCompressFilesTask != null)
		{
			mCompressFilesTask.cancel(true);
		}
		if (mPasteFilesTask != null)
		{
			mPasteFilesTask.cancel(true);
		}
		if (mSearchFilesTask != null)
		{
			mSearchFilesTask.cancel(true);
		}
	}
	
}
