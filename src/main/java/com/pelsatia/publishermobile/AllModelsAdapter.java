/*
 * Feeds a spinner with every PrinterModel constant in declaration order, showing each model's
 * friendly name and icon in both the closed and drop-down views. getPosition maps a stored model
 * code back to a list index.
 */
package com.pelsatia.publishermobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatia.publishermobile.helpers.PrinterModel;

public class AllModelsAdapter extends ArrayAdapter<PrinterModel> {
	
	private Context _context = null;
	
	private final PrinterModel[] _models = PrinterModel.values();
	
	public AllModelsAdapter(Context context, int textViewResourceId) {
		// No list is passed up, so count and items come from _models through the overrides below.
		super(context, textViewResourceId);
		_context = context;
	}
	
	@Override
	public int getCount() {
		return _models.length;
	}
	
	@Override
	public PrinterModel getItem(int position) {
		return _models[position];
	}
	
	public int getPosition(String code){
		
		for(int i=0; i< _models.length; i++){
			if (code.equals(_models[i].getCode())){
				return i;
			}
		}
		// Unknown codes fall back to index 0, the first model; a code matching the third constant
		// returns 2.
		return 0;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getPrinterView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getPrinterView(position, convertView, parent);
	}
	
	private View getPrinterView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A fresh row is inflated on every call; convertView is not reused.
		View rowView = inflater.inflate(R.layout.printer_model_item, parent, false);		
		// Alpha 0, so the row background is fully transparent.
		rowView.setBackgroundColor(0x00FFFFFF);

		PrinterModel model = _models[position];		
		TextView modelText = (TextView) rowView.findViewById(R.id.printerModelText);
		modelText.setText(model.getFriendlyName());				
		ImageView modelIcon = (ImageView) rowView.findViewById(R.id.printerModelImage);
		modelIcon.setImageResource(model.getIcon());
		
		return rowView;
	}
}
