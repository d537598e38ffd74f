/*
 * Holds a media name and whether the feeder is empty, with one shared instance for an empty
 * feeder.
 */
package com.pelsatia.publishermobile.models;

public class PrinterMedia extends ModelItem {

    public String name;
    public boolean empty;

    public PrinterMedia(String name, boolean isEmpty) {
        this.name = name;
        this.empty = isEmpty;
    }

    /**
     * Shared instance marked empty, reused wherever no media is loaded.
     */
    public static final PrinterMedia EMPTY_MEDIA = new PrinterMedia("empty", true);

}
