/*
 * Backs a file-browser list with the sorted children of one directory. When the directory is not a
 * root, an extra ".." row at position 0 stands for its parent. Rows show a folder or type icon, a
 * size for files, a check mark for files in the caller's selected list, and a highlight for one
 * remembered directory row. The highlight lives in a static map keyed by directory path, so a new
 * adapter for the same directory restores what setHighlightedItem stored. getCount, getItem,
 * getPosition and getView all apply the same one-row offset outside root.
 */
package com.pelsatia.publishermobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatia.publishermobile.helpers.ResHelper;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileSystemAdapter extends ArrayAdapter<File> {
	private Context _context;
	/**
	 * Children of _parent; null when listFiles fails, for instance when the path is not a readable
	 * directory.
	 */
	private File[] _files;
	/**
	 * Absolute path where browsing stops; a directory with exactly this path counts as root and
	 * gets no ".." row.
	 */
	private String _topLevel;
	
	/**
	 * Supplied by the caller and only read here, to decide which file rows show a checked box.
	 */
	private List<File> _selectedFiles;
	private File _parent;

	/**
	 * Static, so every adapter instance shares it: it maps a directory's absolute path to the row
	 * position last highlighted there.
	 */
	private static Map<String, Integer> _selections = new HashMap<String, Integer>(); 
	
	public FileSystemAdapter(Context context, int resource, File parent, List<File> selected, String topLevel) {
		super(context, resource);

		_context = context;
		_parent = parent;
		_files = parent.listFiles();

		// File's natural ordering compares path names, so rows come out in name order.
		if (_files != null)
			Arrays.sort(_files);

		_selectedFiles = selected;
		_topLevel = topLevel;
	}
	
	private static int getImageResource(File file)
	{
		if(file.isDirectory())
		{
			return R.drawable.ato_folder;
		}
		else
		{
			return ResHelper.getIconForFile(file);
		}
	}

	@Override
	public int getCount() {
		
		if (isRoot())
			return _files.length;
		
		 // Outside root, an unreadable directory still shows the lone ".." row so the user can go
		 // back up.
		 if (_files == null)
			return 1;
		
		// For example, 3 children plus the ".." row give 4 rows.
		return _files.length + 1;
	}
	
	@Override
	public File getItem(int position) {		
		
		if (isRoot())
			return _files[position];
		
		// Row 0 is the ".." row and maps to the grandparent directory, so choosing it moves up one
		// level.
		if (position == 0)
			return _parent.getParentFile();
		
		// Undo the ".." offset: position 1 is _files[0].
		return _files[position - 1];
	}
	
	@Override
	public int getPosition(File file)
	{
		// Stays -1 when the file is absent or the directory has no children.
		int result = -1;
		if(_files != null && _files.length > 0) {
			for (int i = 0; i < _files.length; i++){
				if(_files[i].equals(file)) {
					result = i;
					break;
				}
			}
			
			// Add one to match getItem's offset; for example, _files[2] in a non-root list sits at
			// position 3.
			if (!isRoot() && result != -1)
				result++;
		}
		
		return result;
	}
	
	private boolean isRoot() {
		
		// A filesystem root such as "/" has no parent, so it cannot offer "..".
		if (_parent.getParentFile() == null)
			return true;
		
		if (_parent.getAbsolutePath().compareTo(_topLevel) == 0)
			return true;
		
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		RowHolder holder;
		int imageResource;
		String name;
		
		// Inflate and find child views only for a fresh row; a recycled row reuses the RowHolder
		// kept in its tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.doc_file_system, parent, false);

			ImageView iconView = (ImageView)convertView.findViewById(R.id.docFSType);
			TextView nameView = (TextView)convertView.findViewById(R.id.docFSName);
			TextView sizeView = (TextView)convertView.findViewById(R.id.docFSSize);
			CheckBox checkView = (CheckBox)convertView.findViewById(R.id.docFScheckBox);

			holder = new RowHolder(iconView, nameView, sizeView, checkView);

			convertView.setTag(holder);
		} else {
			holder = (RowHolder)convertView.getTag();
		}

		File item = getItem(position);
		
		// Same test as getItem's row-0 case; that item is the grandparent, so its real name is
		// replaced by "..".
		boolean isParentItem = (!isRoot() && position == 0);
		boolean isSelected = false;
		boolean highlighted = false;
		String fileSize = "";
		
		if(isParentItem)
		{
			// Zero tells RowHolder to hide the icon.
			imageResource = 0;
			name = "..";
		}
		else
		{
			imageResource = getImageResource(item);		
			name = item.getName();
			
			if (item.isDirectory())
			{
				// Only directory rows can be highlighted; the stored value is a row position, so
				// it uses the same ".." offset as this method.
				highlighted = (getHighlightedItem(_parent.getAbsolutePath()) == position && !name.equals(".."));
			}
			else
			{
				fileSize = ResHelper.fileSize(item.length());
				// Uses File.equals, which compares paths, so any File for the same path counts as
				// selected.
				isSelected = _selectedFiles.contains(item);
			}		
		}

		holder.nameView.setText(name);
		holder.updateIconResource(imageResource);
		holder.sizeView.setText(fileSize);
		holder.checkBox.setChecked(isSelected);
		// The box is hidden unless checked, so a check mark appears only on selected files.
		holder.checkBox.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
		convertView.setBackgroundResource(highlighted ? R.color.Brightsky : android.R.color.transparent);

		return convertView;
	}
	
	public void setHighlightedItem(int position)
	{
		// In a non-root list, position 0 is the ".." row and is never stored; at root, 0 is a real
		// child and is stored.
		if (position > 0 || isRoot())
			_selections.put(_parent.getAbsolutePath(), position);
	}
	
	public int getHighlightedItem(String absolutePath)
	{
		// -1 when nothing is stored, which matches no row.
		if (_selections.containsKey(absolutePath))
			return _selections.get(absolutePath);
		else
			return -1;
	}
	
	private class RowHolder {
		/**
		 * -1 is not a valid resource id, so the first update always applies.
		 */
		private int _iconResource= -1;
		
		ImageView iconView;
		TextView nameView;		
		TextView sizeView;
		CheckBox checkBox;

		RowHolder(ImageView iconView, TextView nameView, TextView sizeView, CheckBox checkBox) {
			this.iconView = iconView;
			this.nameView = nameView;			
			this.sizeView = sizeView;
			this.checkBox = checkBox;
		}

		void updateIconResource(int imageResourceId)
		{
			// Skips work when a recycled row already shows the same icon; 0 hides the view instead
			// of loading an image.
			if(imageResourceId != _iconResource) {
				if(imageResourceId == 0) {
					iconView.setVisibility(View.INVISIBLE);
				}
				else
				{
					iconView.setVisibility(View.VISIBLE);
					iconView.setImageResource(imageResourceId);
				}
				
				_iconResource = imageResourceId;
			}
		}

	}


}
