/*
 * Base type for a printer paper source at a numbered position, holding its type, state and loaded
 * media. Subclasses supply getIcon, and createFeeder picks the subclass from the requested type.
 */
package com.pelsatia.publishermobile.models;

public abstract class Feeder {
    protected FeederState state;
    protected FeederType type;
    protected PrinterMedia media;
    protected int position;

    public Feeder(int position, FeederType type, FeederState state, PrinterMedia media) {
        this.position = position;
        this.type = type;
        this.state = state;
        this.media = media;
    }

    /**
     * Returns a Roll or a Tray to match the type. A null type matches neither and returns null, so
     * callers must check the result.
     */
    public static Feeder createFeeder(int position, FeederType type, FeederState state, PrinterMedia media) {
        if(type == FeederType.Roll) {
            return new Roll(position, state, media);
        }
        if(type == FeederType.Tray) {
            return new Tray(position, state, media);
        }
        return null;
    }

    public abstract int getIcon();

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public FeederType getType() {
        return type;
    }

    public void setType(FeederType type) {
        this.type = type;
    }

    public PrinterMedia getMedia() {
        return media;
    }

    public void setMedia(PrinterMedia media) {
        this.media = media;
    }

    public FeederState getState() {
        return state;
    }

    public void setState(FeederState state) {
        this.state = state;
    }

    public enum FeederType {
        Roll,
        Tray
    }

    public enum FeederState {
        Empty,
        Disabled,
        Enabled
    }
}
