/*
 * Fills a list with one row per media roll, highlighting the roll that PrintSettings marks
 * selected and disabling rows for empty rolls. The row count is fixed at construction from the
 * SparseArray size, and each row's feeder is found by using its position as the array key.
 */
package com.pelsatia.publishermobile;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatia.publishermobile.models.Feeder;
import com.pelsatia.publishermobile.printermanager.PrintSettings;
import com.pelsatia.publishermobile.printermanager.PrinterHelper;

import java.util.regex.Pattern;

//adapter to fill media list
public class MediaItemsAdapter extends ArrayAdapter<Feeder> {

   private Context _context;
   /**
    * Captured once; later changes to the SparseArray do not change getCount.
    */
   private int _rollCount = 0;
   private SparseArray<Feeder> _feeders;
   
   public MediaItemsAdapter(Context context, int textViewResourceId, SparseArray<Feeder> feeders) {
      super(context, textViewResourceId, feeders.size());
      
      _rollCount = feeders.size();
      _context = context;
      _feeders = feeders;
   }
   
   @Override
   public int getCount() {
      return _rollCount;
   }

   @Override
   public Feeder getItem(int position) {
      // The position is used as a key, not an index, so a position with no key yields null.
      return _feeders.get(position);
   }

   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {

      View row = null;

      // A missing feeder gets an empty placeholder View instead of an inflated row.
      if (getItem(position) == null) {
         row = new View(_context);
      } 
      else {
         LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         // convertView is not reused; each call inflates a new row.
         row = inflater.inflate(R.layout.mediasource_list_item, parent, false);

         // background
         if (position == PrintSettings.getInstance().getSelectedRoll()) {
            row.setBackgroundResource(R.drawable.selector_list_background_selected);
         }

         // icon
         ImageView ivIcon = (ImageView) row.findViewById(R.id.mediaListItemImgIcon);

         // text
         TextView tvTitle = (TextView) row.findViewById(R.id.mediaListItemTitle);
         tvTitle.setText(PrinterHelper.getRollText(_context, position));

         // The empty state picks both the icon and, further down, whether the row stays enabled.
         boolean isRollEmpty = PrinterHelper.isRollEmpty(_context, position);
         ivIcon.setImageResource(PrinterHelper.getFeederImage(position, isRollEmpty ? Feeder.FeederState.Empty : Feeder.FeederState.Enabled));
         
         // voice over
         String hint = _context.getString(R.string.VoiceOver_hint_ChangeSetting);
         // The template's %@ is replaced with the roll text, then the first literal match of that
         // text (quoted so it is not read as a regex) becomes the setting's title.
         hint = hint.replace("%@", tvTitle.getText());
         hint = hint.replaceFirst(Pattern.quote(tvTitle.getText().toString()), _context.getString(R.string.settingsbutton1_title));
         tvTitle.setContentDescription(hint);
         
         // special case - do not enable Empty roles         
         if(isRollEmpty) row.setEnabled(false);
      }

      return row;
   }

}
