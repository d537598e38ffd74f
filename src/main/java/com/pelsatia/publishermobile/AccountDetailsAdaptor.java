/*
 * Checkable list of choices in which at most one row, the position given at construction, is shown
 * as checked; the row layout must be a CheckedTextView for the cast in getView.
 */
package com.pelsatia.publishermobile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * Customized selector view.
 */
public class AccountDetailsAdaptor<T> extends ArrayAdapter<T> {

	private int _selectedPos = -1;
	
	public AccountDetailsAdaptor(Context context, int textViewResourceId,
			List<T> objects, Integer selectedPos) {
		super(context, textViewResourceId, objects);
		// A null position becomes -1, which matches no row, so nothing is checked.
		if (selectedPos == null){
			_selectedPos = -1;
		}else{
			_selectedPos = selectedPos;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView ctv = (CheckedTextView)super.getView(position, convertView, parent);
		// Set both ways because recycled rows keep their previous checked state.
		if (_selectedPos == position){
			ctv.setChecked(true);
		}else{
			ctv.setChecked(false);
		}
		return ctv;
	}
	
	public int getCheckedPos(){
		return _selectedPos;
	}

}
