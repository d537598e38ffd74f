/*
 * Supplies the two fixed rows of a folding choice list: row 0 for folding on and row 1 for folding
 * off, each with text and an image from PrinterHelper. Each getView call reads the current folding
 * setting from the PrintSettings singleton. It gives the matching row the selected background, so
 * the marking follows the setting whenever the list redraws.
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

public class FoldingItemsAdapter extends ArrayAdapter<Void> {

    private Context _context;
    /**
     * Row of the current choice, 0 when folding is on and 1 when off; recomputed on every getView.
     */
    private int selected = 0;

    public FoldingItemsAdapter(Context context, int resource) {
        super(context, resource);
        _context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call and convertView is ignored, so nothing from an
        // earlier row carries over.
        View rowView = inflater.inflate(R.layout.folding_list_item, parent, false);

        selected = PrintSettings.getInstance().getFolding() ? 0 : 1;

        if(position == selected) {
            rowView.setBackgroundResource(R.drawable.selector_list_background_selected);
        }

        ImageView imgIcon = (ImageView) rowView.findViewById(R.id.foldingListItemImgIcon);
        TextView textView = (TextView) rowView.findViewById(R.id.foldingListItemTitle);

        textView.setText(PrinterHelper.getFoldingText(_context, position == 0));
        imgIcon.setImageResource(PrinterHelper.getFoldingImage(true, position == 0));
        // Copies the shown text so screen readers announce the same words.
        textView.setContentDescription(textView.getText());

        return rowView;
    }

    @Override
    public int getCount() {
        // Always two rows; the adapter holds no items, which is why it is typed
        // ArrayAdapter<Void>.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
