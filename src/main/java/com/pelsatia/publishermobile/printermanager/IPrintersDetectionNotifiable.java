/*
 * Callback that receives the printers found by a detection pass.
 */
package com.pelsatia.publishermobile.printermanager;

import com.pelsatia.publishermobile.models.Printer;

import java.util.List;

public interface IPrintersDetectionNotifiable {
    void onPrintersDetected(List<Printer> resultsList);
}
