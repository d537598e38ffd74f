/*
 * Holds one ink supply reported by the printer: its name, packed color and fill level, identified
 * by id.
 */
package com.pelsatia.publishermobile.models;

/**
 * Wave ink
 *
 */
public class WaveInkColor extends ModelItem {
    public int id;
    public String inkName;
    public int colorCode;
    public int fillLevel;

    public WaveInkColor(int id, String name, int color, int fill){
        this.id=id;
        inkName = name;
        colorCode = color;
        fillLevel = fill;
    }

    /**
     * Two inks are equal when their ids match, whatever their name, color or level; hashCode
     * returns the id to agree with this.
     */
    @Override
    public boolean equals(Object other){
        if(other == null){ return false; }
        if(other instanceof WaveInkColor == false){ return false; }
        WaveInkColor otherInk = (WaveInkColor)other;
        if (this.id == otherInk.id){
            return true;
        }
        return false;
    }

    @Override
    public int hashCode(){
        return id;
    }

    /**
     * Copies only the fill level, and only when the ids match; otherwise nothing changes.
     */
    public void updateFrom(WaveInkColor val) {
        if(this.id == val.id)
            this.fillLevel = val.fillLevel;
    }
}
