/*
 * Shows a dialog for browsing the file system and picking a document, then passes the selection to
 * MainActivity.loadFiles. onCreate builds a fixed list of candidate mount points, and onCreateView
 * keeps those that exist and have free space. If more than one remains, the list first shows the
 * storages by name; otherwise it opens the external storage directory. setPath replaces the list
 * adapter each time the folder changes, while selectFile and deselectFile edit _selectedFiles,
 * which is also handed to each FileSystemAdapter, and keep OK enabled only while something is
 * selected. The open folder and the selection are saved and restored when the dialog is recreated.
 */
package com.pelsatia.publishermobile.ui;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsatia.publishermobile.FileSystemAdapter;
import com.pelsatia.publishermobile.MainActivity;
import com.pelsatia.publishermobile.R;
import com.pelsatia.publishermobile.helpers.AnalyticsHelper;
import com.pelsatia.publishermobile.helpers.LayoutFactory;
import com.pelsatia.publishermobile.helpers.ResHelper;
import com.pelsatia.publishermobile.models.Document;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileBrowserDialog extends OPMDialogFragmentAbstract{

	private View _thisView;
	private ListView _fileSystemList;
	private FileSystemAdapter _adapter;
	private List <File> _selectedFiles;
	/**
	 * Row view of the currently checked file, used to clear its checkbox when another file
	 * replaces it. It is null after setPath rebuilds the rows, or when that row was never found.
	 */
	private View _lastCheckedView;
	/**
	 * Set to true in onCreate and not changed here, so selectFile keeps at most one entry in
	 * _selectedFiles.
	 */
	private boolean _singleSelection;
	private boolean _fullScreen;
	private ImageView _closeButton;
	private Button _cancelButton;
	private Button _okButton;
	/**
	 * Folder the file adapter currently shows. It is null until a real folder has been opened, and
	 * it stays unchanged while the storage list is on screen.
	 */
	private File _showPath;


	/**
	 * Pairs a mount path with its display label. The label is resolved with getString at
	 * construction, so instances need the fragment attached, as it is in onCreate.
	 */
	private class StorageMedia {
		public String name;
		public String path;

		public StorageMedia(String path, int nameId) {
			this.path = path;
			this.name = getString(nameId);
		}

	}

	private final List<StorageMedia> _allStorages = new ArrayList<>();
	private final List<StorageMedia> _availableStorages = new ArrayList<>();
	private String _startPath;
	private MainActivity _callingActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);

		_selectedFiles = new ArrayList<>();



		_singleSelection = true;

		// checkStorages tests each path on its own. Paths that differ only in letter case share a
		// label, so both entries appear if both paths exist.
		_allStorages.add(new StorageMedia("/mnt/sdcard", R.string.sdcard));
		_allStorages.add(new StorageMedia("/mnt/sdcard0", R.string.sdcard0));
		_allStorages.add(new StorageMedia("/mnt/sdcard1", R.string.sdcard1));
		_allStorages.add(new StorageMedia("/mnt/sdcard2", R.string.sdcard2));
		_allStorages.add(new StorageMedia("/mnt/extSdCard", R.string.extsdcard));
		_allStorages.add(new StorageMedia("/mnt/extsdcard", R.string.extsdcard));
		_allStorages.add(new StorageMedia("/mnt/UsbDriveA", R.string.usbdrivea));
		_allStorages.add(new StorageMedia("/mnt/UsbDriveB", R.string.usbdriveb));
		_allStorages.add(new StorageMedia("/mnt/UsbDriveC", R.string.usbdrivec));
		_allStorages.add(new StorageMedia("/mnt/USBDriveA", R.string.usbdrivea));
		_allStorages.add(new StorageMedia("/mnt/USBDriveB", R.string.usbdriveb));
		_allStorages.add(new StorageMedia("/mnt/USBDriveC", R.string.usbdrivec));
		_allStorages.add(new StorageMedia("/mnt/usbdrivea", R.string.usbdrivea));
		_allStorages.add(new StorageMedia("/mnt/usbdriveb", R.string.usbdriveb));
		_allStorages.add(new StorageMedia("/mnt/usbdrivec", R.string.usbdrivec));

		// Phones get a full-screen theme, and in that case onCreateView also stretches the dialog
		// window to match its parent.
		_fullScreen = LayoutFactory.isPhone(getActivity());

		if (_fullScreen) {
			setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault);
		} else {
			setStyle(STYLE_NO_TITLE, 0);
		}
	}


	/**
	 * Rebuilds _availableStorages from scratch in the order of _allStorages; fileItemClick relies
	 * on that order to map a tapped row back to its storage. A path counts only if it is a
	 * directory that reports more than zero free bytes.
	 */
	private void checkStorages() {
		_availableStorages.clear();
		for (StorageMedia storageMedia : _allStorages) {
			File storageDir = new File(storageMedia.path);
			if (storageDir.isDirectory() && storageDir.getFreeSpace() > 0) {
				_availableStorages.add(storageMedia);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_callingActivity = (MainActivity) getActivity();
		_thisView = inflater.inflate(R.layout.doc_selector, container, false);

		if (getDialog() != null && _fullScreen) {
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.copyFrom(getDialog().getWindow().getAttributes());
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			getDialog().getWindow().setAttributes(params);

		}

		checkStorages();

		// With one storage or none there is nothing to choose, so the browser opens straight into
		// the external storage directory.
		if (_availableStorages.size() > 1) {
			_startPath = "/mnt";  //this will cause available storages to be shown
		} else {
			_startPath = Environment.getExternalStorageDirectory().getPath();
		}

		_closeButton = (ImageView) _thisView.findViewById(R.id.fileDialogClose);
		_closeButton.setOnClickListener(cancelSelectorClick);
		_closeButton.setOnTouchListener(ResHelper.darkenTouchAnimatorListener);

		_okButton = (Button)_thisView.findViewById(R.id.buttonDocSelectorOK);
		_okButton.setEnabled(false);

		_cancelButton = (Button)_thisView.findViewById(R.id.buttonDocSelectorCancel);

		_okButton.setOnClickListener(okSelectorClick);

		_cancelButton.setOnClickListener(cancelSelectorClick);

		_fileSystemList = (ListView) _thisView.findViewById(R.id.docSelectorList);

		_fileSystemList.setOnItemClickListener(fileItemClick);

		// The start path is shown first. On recreation the saved selection is filled in before the
		// second setPath, so the new adapter is built with it.
		setPath(_startPath);

		if (savedInstanceState != null) {
			String currentPath = savedInstanceState.getString("currentPath", "");
			// An empty saved path means no folder was open, for example while the storage list was
			// showing, so the selection is not restored either.
			if (!currentPath.isEmpty()) {
				ArrayList<String> selectedFiles = savedInstanceState.getStringArrayList("selectedFiles");
				if (selectedFiles != null) {
					for (String selectedFileStr : selectedFiles) {
						_selectedFiles.add(new File(selectedFileStr));
					}
				}
				setPath(currentPath);
				_okButton.setEnabled(!_selectedFiles.isEmpty());
			}
		}

		return _thisView;
	}


	View.OnClickListener cancelSelectorClick = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			dismiss();
		}
	};

	View.OnClickListener okSelectorClick = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			// OK is enabled only while _selectedFiles is non-empty, and the get(0) below depends
			// on that to find the file type.
			_callingActivity.loadFiles(_selectedFiles);

			AnalyticsHelper.trackNewJob(AnalyticsHelper.SOURCE.Camera, Document.FileType.getType(_selectedFiles.get(0).getAbsolutePath()));


			dismiss();
		}

	};

	AdapterView.OnItemClickListener fileItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick (AdapterView<?> parent, View v, int position, long id) {
			// The adapter type tells which mode the list is in. A FileSystemAdapter lists files;
			// the plain ArrayAdapter that setPath sets for "/mnt" lists storage names, where the
			// row position indexes _availableStorages.
			if (parent.getAdapter() instanceof FileSystemAdapter) {
				File clickedFile = (File) parent.getItemAtPosition(position);
				if (clickedFile.isDirectory()) {
					if (position >= 0) {
						_adapter.setHighlightedItem(position);
					} else {
						_adapter.setHighlightedItem(-1);
					}

					setPath(clickedFile.getAbsolutePath());

				} else {
					// Tapping a selectable file toggles it; any other file is ignored.
					if (fileSelectable(clickedFile)) {
						if (_selectedFiles.contains(clickedFile)) {
							deselectFile(clickedFile, v);
						} else {
							selectFile(clickedFile, v);
						}
					}

				}
			} else {
				// the list currently shows the available storages
				setPath (_availableStorages.get(position).path);
			}
		}
	};


	private List <String> storageFriendlyNames(List<StorageMedia> storageMedias) {
		List <String> result = new ArrayList<>();

		for (StorageMedia storageMedia : storageMedias) {
			result.add(storageMedia.name);
		}

		return result;
	}

	private void setPath(String newPath)
	{
		TextView currentPathLabel;

		currentPathLabel = (TextView) _thisView.findViewById(R.id.docSelectorCurrentPath);
		// "/mnt" marks the storage list. It shows the labels of _availableStorages instead of a
		// directory and leaves _showPath as it was.
		if (newPath.equals("/mnt")) {
			ArrayAdapter<String> storageAdapter = new ArrayAdapter<>(getActivity(),
					android.R.layout.simple_list_item_1,
					storageFriendlyNames(_availableStorages));

			_fileSystemList.setAdapter(storageAdapter);

			currentPathLabel.setText(R.string.VoiceOver_available_storages);

		} else {
			_showPath = new File(newPath);
			currentPathLabel.setText(_showPath.getAbsolutePath());

			// A new adapter is created for each folder. It receives the live _selectedFiles list
			// and _startPath along with the folder.
			_adapter = new FileSystemAdapter(getActivity(), R.layout.doc_file_system, _showPath, _selectedFiles, _startPath);
			_fileSystemList.setAdapter(_adapter);

			// -1 means the adapter has no highlighted row for this folder, so no scrolling is
			// scheduled.
			if (_adapter.getHighlightedItem(_showPath.getAbsolutePath()) != -1) {
				// Posted so that scrolling runs after the list has laid out its rows. getChildAt
				// takes a visible-child index, hence the offset, and may return null.
				_fileSystemList.post(new Runnable() {
					@Override
					public void run() {
						int pos = _adapter.getHighlightedItem(_showPath.getAbsolutePath());
						_fileSystemList.smoothScrollToPosition(pos);
						_fileSystemList.setSelection(pos);

						View child = _fileSystemList.getChildAt(pos - _fileSystemList.getFirstVisiblePosition());

						if (child != null){
							child.requestFocus();
						}

					}
				});
			}
			// Rows from the previous adapter are gone, so the cached checked row must not be
			// reused.
			_lastCheckedView = null;
		}
	}

	private boolean fileSelectable(File file) {
		return  ResHelper.isSelectablePath(file.getName());

	}

	/**
	 * In single-selection mode the previously selected file is deselected first. Its row is either
	 * the cached view or is looked up among the visible children: for adapter position 7, first
	 * visible position 5 and no headers, the child index is 7 - (5 - 0) = 2. If that row is
	 * scrolled out of view, the lookup finds nothing and only the list entry is removed.
	 */
	private void selectFile(File file, View view) {

		if (_singleSelection) {
			if (_selectedFiles.size() > 0) {
				File deselect = _selectedFiles.get(0);

				if (_lastCheckedView == null) {

					// index of the previously selected file among the visible child views
					int pos = _adapter.getPosition(deselect) - (_fileSystemList.getFirstVisiblePosition() - _fileSystemList.getHeaderViewsCount());

					if (pos >= 0 && pos < _fileSystemList.getChildCount()) {
						_lastCheckedView = _fileSystemList.getChildAt(pos);
					}
				}

				deselectFile(deselect, _lastCheckedView);
			}
			_lastCheckedView = view;
		}
		_selectedFiles.add(file);

		((CheckBox)view.findViewById(R.id.docFScheckBox)).setChecked(true);
		((CheckBox)view.findViewById(R.id.docFScheckBox)).setVisibility(View.VISIBLE);

		_okButton.setEnabled(true);
	}

	/**
	 * Removes the file by equality, which for File compares paths, and disables OK once nothing is
	 * left. The checkbox is cleared only when a view is given, since the row may be off screen.
	 */
	private void deselectFile(File file, View view) {

		int pos = _selectedFiles.indexOf(file);

		if (pos > -1) {
			_selectedFiles.remove(pos);
		}

		if (_selectedFiles.size() == 0) {
			_okButton.setEnabled(false);
		}


		if (view != null) {
			((CheckBox)view.findViewById(R.id.docFScheckBox)).setChecked(false);
			((CheckBox)view.findViewById(R.id.docFScheckBox)).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Writes the keys that onCreateView reads back. The path is left out while no folder has been
	 * opened.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (_showPath != null) {
			outState.putString("currentPath", _showPath.getAbsolutePath());
		}

		ArrayList <String> selectedFilePaths = new ArrayList<String>();
		for (File file : _selectedFiles) {
			selectedFilePaths.add(file.getAbsolutePath());
		}

		outState.putStringArrayList("selectedFiles", selectedFilePaths);
	}
}
