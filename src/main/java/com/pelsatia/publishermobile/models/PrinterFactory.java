/*
 * Builds Printer or WavePrinter objects, either from a model name and address or from the
 * semicolon line written by Printer.toString. Model lookups go through PrinterModel, which
 * supplies the display name and whether the model is a wave printer.
 */
package com.pelsatia.publishermobile.models;

import com.pelsatia.publishermobile.helpers.PrinterModel;
import com.pelsatia.publishermobile.helpers.ResHelper;

public class PrinterFactory {
    public static Printer getPrinter(String model, String address) {
        // Wave models get protocol "BC_OBIS", all others "BC_OCI".
        return getPrinter(model, address, PrinterModel.getByName(model).isWave() ? "BC_OBIS" : "BC_OCI");
    }

    /**
     * The display name comes from the model's friendly name.
     */
    public static Printer getPrinter(String model, String address, String protocol) {
        Printer printer = null;
        // Any protocol other than "BC_OBIS" yields a plain Printer.
        if (protocol.equals("BC_OBIS")) {
            printer = new WavePrinter(PrinterModel.getByName(model).getFriendlyName(), model, address);
        } else {
            printer = new Printer(PrinterModel.getByName(model).getFriendlyName(), model, address);
        }
        return printer;
    }

    public static Printer fromString(String line) {
        String[] parts = line.split(";");
        // Lines with fewer than eight fields are rejected with null.
        if (parts.length < 8) {
            return null;
        }
        Printer printer = null;
        // A wave printer is chosen when field 7 is "1" or the model in field 1 is a wave model;
        // field 6 then sets its background monitor.
        if (parts[7].equals("1") || ResHelper.isWave(parts[1])) {
            printer = new WavePrinter(parts[0], parts[1], parts[2]);
            ((WavePrinter)printer).setBackgroundMonitor(parts[6].charAt(0) == '1');
        } else {
            printer = new Printer(parts[0], parts[1], parts[2]);
        }
        // Integer.parseInt throws NumberFormatException if the feeder fields are not numbers.
        printer.getSettings().setFeederCount(Integer.parseInt(parts[3]));
        printer.getSettings().setSelectedFeeder(Integer.parseInt(parts[4]));
        printer.getSettings().setCanFold(parts[5].equals("1"));
        return printer;
    }
}
