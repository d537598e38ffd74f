/*
 * A feeder of type Roll that shows the roll icon.
 */
package com.pelsatia.publishermobile.models;

import com.pelsatia.publishermobile.R;

public class Roll extends Feeder {

    public Roll(int id, FeederState state, PrinterMedia media) {
        super(id, FeederType.Roll, state, media);
    }

    @Override
    public int getIcon() {
        return R.drawable.spo_roll_auto;
    }
}
