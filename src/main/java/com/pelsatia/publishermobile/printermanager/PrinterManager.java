/*
 * Starts printer discovery in the background: getPrinters wraps the timeout and callback given to
 * the constructor in DiscovererParams and starts a new DiscovererTask on the executor from
 * ResHelper.
 */
package com.pelsatia.publishermobile.printermanager;

import com.pelsatia.publishermobile.helpers.ResHelper;
import com.pelsatia.publishermobile.models.Printer;

import java.util.List;

public class PrinterManager {

    protected List<Printer> _printerList;
    private int _timeout;

    protected IPrintersDetectionNotifiable _detectingObject;

    public PrinterManager(int timeout, IPrintersDetectionNotifiable callback) {
        _timeout = timeout;
        _detectingObject = callback;
    }

    /**
     * Each call starts a separate task; an exception while starting is printed and swallowed, so
     * the caller gets no signal.
     */
    public void getPrinters() {
        try {

            DiscovererParams params = new DiscovererParams(_timeout, _detectingObject);
            new DiscovererTask().executeOnExecutor(ResHelper.getTaskExecutor(), params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
