/*
 * A feeder of type Tray that shows the busy drawable as its icon.
 */
package com.pelsatia.publishermobile.models;

import com.pelsatia.publishermobile.R;

public class Tray extends Feeder {

    public Tray(int id, FeederState state, PrinterMedia media) {
        super(id, FeederType.Tray, state, media);
    }

    @Override
    public int getIcon() {
        return R.drawable.busy;
    }
}
