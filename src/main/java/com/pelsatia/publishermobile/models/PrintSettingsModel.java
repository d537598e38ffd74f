/*
 * Holds the print options for one printer. Feeders are keyed by position, with 0 for Auto and
 * 1..count for rolls; the model also keeps the selected feeder, scaling, folding and copy count.
 * setFeederCount keeps the key set in line with the count, and getMedia or setMedia create a
 * missing feeder when asked for one.
 */
package com.pelsatia.publishermobile.models;

import android.util.Log;
import android.util.SparseArray;

// model for printing settings
public class PrintSettingsModel {

    /**
     * Static, so the copy count is shared by every instance; setCopies on one model changes it for
     * all.
     */
    private static int _copies = 1;
    private SparseArray<Feeder> _feeders = new SparseArray<>();

    /**
     * Position key of the selected feeder; it starts at 0, which is Auto.
     */
    private int _selectedRoll = 0;
    private int _feederCount = 0;
    private int _scaling;
    private boolean _canFold;
    private boolean _folding;

    /**
     * Leaves no feeders and a feeder count of 0.
     */
    public PrintSettingsModel() {
        _canFold = true;
        _folding = false;
        _scaling = 0;
        Log.i("DVA", "Shouldn't be called");
    }

    public PrintSettingsModel(int feederCount, boolean canFold) {
        _canFold = true;
        _folding = false;
        _scaling = 0;

        // setFeederCount first creates Enabled rolls at positions 0..count; the loop then replaces
        // 1..count with Disabled rolls, so only Auto stays Enabled.
        setFeederCount(feederCount);
        for(int pos = 1; pos <= _feederCount; pos++){
            _feeders.put(pos, Feeder.createFeeder(pos, Feeder.FeederType.Roll, Feeder.FeederState.Disabled, PrinterMedia.EMPTY_MEDIA));
        }

        _canFold = canFold;
    }

    public SparseArray<Feeder> getFeeders() {
        return _feeders;
    }

    public Feeder getFeeder(int position) {
        return _feeders.get(position);
    }

    public int getSelectedFeeder() {
        return _selectedRoll;
    }

    public void setSelectedFeeder(int position) {
        _selectedRoll = position;
    }

    /**
     * The number of rolls, Auto (position 0) not counted.
     */
    public int getFeederCount() {
        return _feederCount;
    }

    /**
     * Keeps Auto and positions 1..count, adding the missing ones, so the feeders list just those.
     */
    public void setFeederCount(int count) {
        _feederCount = count;
        for (int pos = 0; pos <= count; pos++) getMedia(pos);
        // SparseArray keys are kept in ascending order, so walking back from the end removes
        // exactly the keys above count. With keys 0..4 and a count of 2, it removes 4 and 3 and
        // stops at 2.
        for (int i = _feeders.size() - 1; _feeders.keyAt(i) > count; i--) _feeders.removeAt(i);
    }

    public boolean isFolding() {
        return _folding;
    }

    public void setFolding(boolean folding) {
        _folding = folding;
    }

    public boolean canFold() {
        return _canFold;
    }

    public void setCanFold(boolean can) {
        _canFold = can;
    }

    public int getScaling() {
        return _scaling;
    }

    public void setScaling(int scaling) {
        _scaling = scaling;
    }

    public int getCopies() {
        return _copies;
    }

    public void setCopies(int copies) {
        PrintSettingsModel._copies = copies;
    }

    public void setMedia(int position, PrinterMedia media) {
        if (_feeders.get(position) == null) {
            // A missing feeder is created as an Enabled roll recording position 0, whatever key it
            // is stored under, and then gets the media.
            _feeders.put(position, new Roll(0, Feeder.FeederState.Enabled, PrinterMedia.EMPTY_MEDIA));
        }
        _feeders.get(position).setMedia(media);
    }

    /**
     * Reading an unknown position also inserts a feeder, without changing the feeder count.
     */
    public PrinterMedia getMedia(int position) {
        if (_feeders.get(position) == null) {
            _feeders.put(position, new Roll(0, Feeder.FeederState.Enabled, PrinterMedia.EMPTY_MEDIA));

        }
        return _feeders.get(position).getMedia();
    }
}
