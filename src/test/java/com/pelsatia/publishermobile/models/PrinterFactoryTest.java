/*
 * Round-trip tests of printer persistence: a printer from PrinterFactory.getPrinter is written
 * with toString and read back with PrinterFactory.fromString. The read-back printer must keep its
 * kind, name, model, address and feeder settings, and a WavePrinter keeps its folding and its
 * background monitor flag.
 */
package com.pelsatia.publishermobile.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterFactoryTest {

    @Test
    public void savedPrinterIsReadBack() {
        Printer plain = PrinterFactory.getPrinter("tds450", "127.0.0.2");
        plain.getSettings().setSelectedFeeder(2);
        Printer read = PrinterFactory.fromString(plain.toString());
        assertFalse(read instanceof WavePrinter);
        // Only the model and the address were given, so the name comes from the model code.
        assertEquals("Océ TDS 450", read.getName());
        assertEquals("tds450", read.getModel());
        assertEquals("127.0.0.2", read.getAddress());
        assertEquals(2, read.getSettings().getFeederCount());
        assertEquals(2, read.getSettings().getSelectedFeeder());
        assertFalse(read.getSettings().canFold());
    }

    @Test
    public void wavePrinterKeepsFolderAndBackgroundMonitor() {
        WavePrinter wave = (WavePrinter) PrinterFactory.getPrinter("colorwave650", "127.0.0.3");
        wave.setBackgroundMonitor(true);
        Printer read = PrinterFactory.fromString(wave.toString());
        assertTrue(read instanceof WavePrinter);
        assertTrue(read.getSettings().canFold());
        assertTrue(((WavePrinter) read).getBackgroundMonitor());
    }

    @Test
    public void shortLineIsNoPrinter() {
        // Name, model and address alone, joined by ';', give null rather than a printer with
        // default settings.
        assertNull(PrinterFactory.fromString("Océ TDS 450;tds450;127.0.0.2"));
    }
}
