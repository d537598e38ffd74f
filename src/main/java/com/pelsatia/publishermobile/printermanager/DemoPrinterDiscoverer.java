/*
 * Discoverer that skips the network and returns two fixed printers built by PrinterFactory,
 * passing them straight to the detection listener.
 */
package com.pelsatia.publishermobile.printermanager;

import android.util.Log;

import com.pelsatia.publishermobile.models.Printer;
import com.pelsatia.publishermobile.models.PrinterFactory;

import java.util.ArrayList;

/**
 * Printers detector returning a fixed set of demo printers
 */
class DemoPrinterDiscoverer extends PrinterManager {

    public DemoPrinterDiscoverer(int timeout, IPrintersDetectionNotifiable detectingObject) {
        super(timeout,detectingObject);
    }

    @Override
    public void getPrinters() {
        Log.d("MobilePublisher", "DemoPrinterDiscoverer.getPrinters called");
        // A new list on each call, so earlier results are not mixed in.
        _printerList = new ArrayList<Printer>();
        Printer printer = PrinterFactory.getPrinter("plotwave900", "10.40.10.126","BC_OCI");
        // Only the first printer gets its roll count and fold support overridden.
        printer.updateRollCount(4);
        printer.updateCanFold(false);
        _printerList.add(printer);
        printer = PrinterFactory.getPrinter("oce_color_wave_650", "10.40.10.155","BC_OBIS");
        _printerList.add(printer);
        // Notification happens synchronously on the calling thread and is skipped when there is no
        // listener.
        if(_detectingObject!=null){
            _detectingObject.onPrintersDetected(_printerList);
        }
    }
}
