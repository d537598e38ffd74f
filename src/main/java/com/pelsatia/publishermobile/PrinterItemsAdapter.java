/*
 * Lists the printers held by PrintSettings plus one trailing "add printer" row. The list is
 * fetched at construction and fetched again whenever the adapter's data set changes, through an
 * observer the adapter registers on itself. getView recycles row views, keeping their child views
 * and last-shown icon ids in a RowHolder tag. It picks each row's status, second line and badge
 * icon from whether the printer is saved, detected, selected or has an issue.
 */
package com.pelsatia.publishermobile;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatia.publishermobile.models.Printer;
import com.pelsatia.publishermobile.models.PrinterIssue;
import com.pelsatia.publishermobile.printermanager.PrintSettings;
import com.pelsatia.publishermobile.printermanager.PrinterHelper;

import java.util.List;

public class PrinterItemsAdapter extends ArrayAdapter<Printer> {

   private Activity context = null;
   
   /**
    * Replaced by the observer on each change, so notifyDataSetChanged refreshes it from
    * PrintSettings.
    */
   private List<Printer> _printerItems = null;
   

   private DataSetObserver dataSetObserver = new DataSetObserver() {

      @Override
      public void onChanged() {
         _printerItems = PrintSettings.getInstance().getPrinters();
      }

   };

   public PrinterItemsAdapter(Activity activity, int textViewResourceId) {
      super(activity, textViewResourceId);
      this.context = activity;
      
      _printerItems = PrintSettings.getInstance().getPrinters();
      
      // Registering on itself makes onChanged run whenever this adapter reports a change.
      registerDataSetObserver(dataSetObserver);
   }

   @Override
   public int getCount() {
      // The extra position past the printers is the add-printer row.
      return _printerItems.size() + 1;  //+1 'add printer'
   }

   @Override
   public Printer getItem(int position) {
	  // Any position at or past the list size returns null, which getView renders as the
	  // add-printer row; with no printers only position 0 exists and it is that row.
	  if (_printerItems.size() ==0 || position >= _printerItems.size())
		  return null;
      return _printerItems.get(position);
   }

   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {

      RowHolder rowHolder;

      // reuse views
      if (convertView == null) {
         LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         convertView = inflater.inflate(R.layout.printer_list_item, parent, false);

         // icon
         ImageView ivIcon = (ImageView) convertView.findViewById(R.id.printerListItemImgIcon);

         // text
         TextView tvName = (TextView) convertView.findViewById(R.id.printerListItemTitle);
         TextView tvAddress = (TextView) convertView.findViewById(R.id.printerListItemAddress);

         ImageView  ivBigIcon = (ImageView) convertView.findViewById(R.id.printerListItemAddressDetectedImage);
         
         rowHolder = new RowHolder(ivIcon, tvName, tvAddress, ivBigIcon);
         convertView.setTag(rowHolder);
      } 
      else {
         // A recycled view already carries the holder set in the branch above.
         rowHolder = (RowHolder) convertView.getTag();
      }
      
      Printer printer = getItem(position);

      // 0 means no badge; RowHolder hides the badge view for it.
      int errorIcon = 0;      
      
      if (printer == null) {
         rowHolder.nameTextView.setText(context.getString(R.string.add_printer));
         PrinterHelper.setPrinterListItemViewStatus(convertView, Printer.PrinterStatus.Add, true);
         rowHolder.addressTextView.setText("");
      } else {
         rowHolder.nameTextView.setText(printer.getName());
         // An unsaved printer is shown as detected, with its address as the second line and a
         // connection badge only when it is actually detected.
         if (!printer.Saved) {
            PrinterHelper.setPrinterListItemViewStatus(convertView, Printer.PrinterStatus.Detected, true);
            errorIcon = printer.Detected ? R.drawable.twi_connections : 0;
            rowHolder.addressTextView.setText(printer.getAddress());
         } else {
            // A saved printer is Selected when it equals the current PrintSettings printer,
            // otherwise Deselected; its detected flag is passed along.
            PrinterHelper.setPrinterListItemViewStatus(convertView, printer.equals(PrintSettings.getInstance().getPrinter()) ? Printer.PrinterStatus.Selected
                  : Printer.PrinterStatus.Deselected, printer.Detected);
            PrinterIssue issue = printer.getIssue(true);
            if (issue != null) {
               switch (issue.issueType) {
                  case Error:
                     errorIcon = R.drawable.sea_printer_error;
                     break;
                  case Warning:
                     errorIcon = R.drawable.sea_printer_attention;
                     break;
                  default:
                     break;
               }
               String issueText = issue.getLocalizedName(context);
               // An empty localized issue text falls back to the address; issue types other than
               // Error and Warning leave no badge.
               rowHolder.addressTextView.setText(issueText.length() > 0 ? issueText : printer.getAddress());
            } else {
               rowHolder.addressTextView.setText(printer.getAddress());
            }
         }
      }   

      // Also called for the add-printer row, with a null printer.
      rowHolder.updatePrinterIconResource(PrinterHelper.getPrinterIcon(printer));
      rowHolder.updateErrorIconResource(errorIcon);
      
      return convertView;

   }

   /**
    * Caches a row's child views and the resource ids last applied, so a recycled row skips
    * resetting an unchanged image.
    */
   private class RowHolder {

      /**
       * -1 differs from any id passed in, including 0, so the first update on a new row always
       * applies.
       */
      private int _printerIconResource = -1;
      private int _errorIconResource = -1;
      
      ImageView imageView;
      TextView nameTextView, addressTextView;
      ImageView detectedView;

      RowHolder(ImageView iv, TextView name, TextView addr, ImageView detected) {
         imageView = iv;
         nameTextView = name;
         addressTextView = addr;
         detectedView = detected;
      }

      void updatePrinterIconResource(int imgRes) {
         // protecting
         if (imgRes != _printerIconResource) {
            imageView.setImageResource(imgRes);
            _printerIconResource = imgRes;
         }
      }
      
      /**
       * 0 hides the badge view instead of loading an image; any other id shows it with that image.
       */
      void updateErrorIconResource(int imgRes) {
          // protecting
          if (imgRes != _errorIconResource) {
              if(imgRes == 0)
                  detectedView.setVisibility(View.INVISIBLE);
              else {
                detectedView.setVisibility(View.VISIBLE);
                detectedView.setImageResource(imgRes);
              }
              _errorIconResource = imgRes;
          }
       }
   }

}
