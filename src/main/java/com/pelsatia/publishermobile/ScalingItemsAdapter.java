/*
 * Fills the two-entry scaling list: each row shows the scaling text and icon for its position, is
 * highlighted when PrintSettings' current scaling equals that position, and gets a spoken hint
 * naming the setting.
 */
package com.pelsatia.publishermobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatia.publishermobile.printermanager.PrintSettings;
import com.pelsatia.publishermobile.printermanager.PrinterHelper;

//adapter to fill scaling list
public class ScalingItemsAdapter extends ArrayAdapter<Void> {

   private Context _context;
   
   public ScalingItemsAdapter(Context context, int textViewResourceId) {
      super(context, textViewResourceId);
      _context = context;
   }
   
   @Override
   public int getCount() {
      // Fixed at two rows, positions 0 and 1; no stored items back them.
      return 2;
   }

   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {

      View row = null;

      LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      row = inflater.inflate(R.layout.scaling_list_item, parent, false);

      // background
      if (PrintSettings.getInstance().getScaling() == position) {
         // The position is compared directly with the stored scaling value.
         row.setBackgroundResource(R.drawable.selector_list_background_selected);
      }

      // icon
      ImageView ivIcon = (ImageView) row.findViewById(R.id.scalingListItemImgIcon);

      // text
      TextView tvTitle = (TextView) row.findViewById(R.id.scalingListItemTitle);
      tvTitle.setText(PrinterHelper.getScalingText(_context, position));

      ivIcon.setImageResource(PrinterHelper.getScalingImage(position, true));

      // voice over
      String hint = _context.getString(R.string.VoiceOver_hint_ChangeSetting);
      hint = hint.replace("%@", tvTitle.getText());
      // After %@ is filled with the row text, the first match of that text becomes the setting
      // title; here replaceFirst reads the row text as a regular expression.
      hint = hint.replaceFirst(tvTitle.getText().toString(), _context.getString(R.string.settingsbutton2_title));
      tvTitle.setContentDescription(hint);
      
      return row;

   }

}
