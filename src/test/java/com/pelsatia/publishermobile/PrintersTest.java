/*
 * Drives the printer selection UI of MainActivity under Robolectric and checks what it lists,
 * stores and restores. The static helpers are shared with other tests: start prepares the host
 * before launching, openList clicks a selector and populates the shared item list, position finds
 * a printer row by address, and dialog settles the main looper before looking up a fragment by
 * tag. Tests that use discovered printers keep them in the printers field so the After method
 * stops them even when an assertion fails. Saved printers are read back from the app's shared
 * preferences under the SavedPrinters key.
 */
package com.pelsatia.publishermobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.pelsatia.publishermobile.helpers.PrinterModel;
import com.pelsatia.publishermobile.models.Printer;
import com.pelsatia.publishermobile.models.WavePrinter;
import com.pelsatia.publishermobile.printermanager.PrintSettings;
import com.pelsatia.publishermobile.ui.AddPrinterDialog;
import com.pelsatia.publishermobile.ui.ConfigureManualPrinterDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrintersTest extends HostedTest {
    /**
     * Null for tests that never call Host.printers, which the After method checks before stopping
     * anything.
     */
    private List<StandInPrinter> printers;

    @After
    public void stopPrinters() {
        if (printers != null) for (StandInPrinter printer : printers) printer.stop();
    }

    static SharedPreferences preferences() {
        // Mode 0 is MODE_PRIVATE; the file is named after the package, and the tests read the
        // SavedPrinters set from it.
        return Host.app().getSharedPreferences("com.pelsatia.publishermobile", 0);
    }

    static ActivityController<MainActivity> start(String screen) {
        // First run, screen, wifi and services are set before launch and the services started only
        // after it, the order every caller of this method gets.
        Host.firstRunDone();
        Host.screen(screen);
        Host.wifi(true);
        Host.services();
        ActivityController<MainActivity> controller = Host.launch();
        Host.startServices();
        return controller;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(MainActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Clicking a selector row shows the one shared item list; populateItems makes Robolectric lay
     * out its rows so getChildAt returns views, and the visibility assertion fails fast if the
     * click did not open the list.
     */
    static ListView openList(MainActivity activity, int selector) {
        activity.findViewById(selector).performClick();
        ListView list = activity.findViewById(R.id.itemListView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.itemsListLayout).getVisibility());
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Scans rows in order and returns the first whose item is a Printer with the given address;
     * null items such as the Add printer row are skipped. Throws instead of returning -1 so a
     * missing printer fails the test with its address.
     */
    static int position(ListView printerList, String address) {
        for (int i = 0; i < printerList.getCount(); i++) {
            Printer printer = (Printer) printerList.getItemAtPosition(i);
            if (printer != null && printer.getAddress().equals(address)) return i;
        }
        throw new AssertionError(address + " not listed");
    }

    static void waitForPrinters(int count) {
        // Waits for exact equality, so a count that overshoots keeps waiting until the wait gives
        // up.
        Host.waitUntil(count + " printers", () -> PrintSettings.getInstance().getPrinters().size() == count);
    }

    @Test
    public void discoveryFindsBothStandInPrinters() throws Exception {
        printers = Host.printers();
        MainActivity activity = start(Host.PHONE).get();
        waitForPrinters(2);
        ListView list = openList(activity, R.id.selectedPrinterItem);
        // Two discovered printers plus the trailing Add printer row, whose item is null.
        assertEquals(3, list.getCount());
        int wavePosition = position(list, "127.0.0.3");
        // Discovery order is not fixed, so with the two printers at rows 0 and 1 the other one
        // sits at 1 - wavePosition: if the Wave printer is at row 0 this reads row 1, and if it is
        // at row 1 this reads row 0.
        Printer lpr = (Printer) list.getItemAtPosition(1 - wavePosition);
        Printer wave = (Printer) list.getItemAtPosition(wavePosition);
        assertEquals("127.0.0.2", lpr.getAddress());
        assertFalse(lpr instanceof WavePrinter);
        assertEquals("127.0.0.3", wave.getAddress());
        assertTrue(wave instanceof WavePrinter);
        assertNull(list.getItemAtPosition(2));
        assertEquals("Add printer", text(list.getChildAt(2), R.id.printerListItemTitle));
        assertEquals("Océ Colorwave 650", text(list.getChildAt(wavePosition), R.id.printerListItemTitle));
    }

    @Test
    public void choicesAreShownAndKeptAcrossRestart() throws Exception {
        printers = Host.printers();
        ActivityController<MainActivity> controller = start(Host.PHONE);
        MainActivity activity = controller.get();
        waitForPrinters(2);
        ListView list = openList(activity, R.id.selectedPrinterItem);
        shadowOf(list).performItemClick(position(list, "127.0.0.3"));
        assertEquals("127.0.0.3", text(activity.findViewById(R.id.selectedPrinterItem), R.id.selectedPrinterItemAddressText));
        // Media are read only after the printer reports two feeders, so the media list reflects
        // the printer's own rolls.
        Host.waitUntil("the Wave printer's media", () -> PrintSettings.getInstance().getPrinter().getFeederCount() == 2);

        ListView mediaList = openList(activity, R.id.selectedMediaItem);
        assertEquals("Auto and the two rolls the printer reports, not its model's six", 3, mediaList.getCount());
        shadowOf(mediaList).performItemClick(1);
        shadowOf(openList(activity, R.id.selectedScalingItem)).performItemClick(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selectedFoldingItem).getVisibility());
        shadowOf(openList(activity, R.id.selectedFoldingItem)).performItemClick(0);
        // Copies start from 1 here, so two plus clicks and one minus leave 2, the value checked
        // now and after restart.
        PrintSettings.getInstance().setCopies(1);
        activity.findViewById(R.id.plusbutton).performClick();
        activity.findViewById(R.id.plusbutton).performClick();
        activity.findViewById(R.id.minusbutton).performClick();
        // The medium's text is captured rather than written out because its name comes from the
        // printer; after restart it is awaited until the printer names it again.
        String media = text(activity, R.id.selectedMediaText);
        assertEquals("Scale to media", text(activity, R.id.selectedScalingText));
        assertEquals("Fold", text(activity, R.id.selectedFoldingText));
        assertEquals("2", text(activity, R.id.copiesview));

        // Full teardown before a fresh activity starts, so every value shown afterwards must come
        // back from stored state.
        controller.pause().stop().destroy();
        MainActivity again = start(Host.PHONE).get();
        assertEquals("127.0.0.3", text(again, R.id.selectedPrinterItemAddressText));
        Host.waitUntil("the kept medium, named by the printer", () -> media.equals(text(again, R.id.selectedMediaText)));
        assertEquals("Scale to media", text(again, R.id.selectedScalingText));
        assertEquals("Fold", text(again, R.id.selectedFoldingText));
        assertEquals("2", text(again, R.id.copiesview));
        // Only the one chosen printer is in the saved set, though two were discovered.
        assertEquals(1, preferences().getStringSet("SavedPrinters", null).size());
    }

    static DialogFragment dialog(MainActivity activity, String tag) {
        // Idling first lets pending fragment transactions commit, so the lookup sees dialogs just
        // shown or dismissed; it returns null when no fragment has the tag.
        Host.idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void addConfigureAndRemoveAPrinter() {
        MainActivity activity = start(Host.PHONE).get();
        activity.findViewById(R.id.selectedPrinterItem).performClick();
        DialogFragment add = dialog(activity, MainActivity.ADD_PRINTER_TAG);
        assertTrue(add instanceof AddPrinterDialog);
        View view = add.getView();
        Spinner models = view.findViewById(R.id.printerConfigModelSpinner);
        models.setSelection(PrinterModel.COLORWAWE650PP.ordinal());
        Host.idle();

        // Saving with no host entered must leave the dialog open and select no printer.
        view.findViewById(R.id.printerSaveButton).performClick();
        assertNotNull(dialog(activity, MainActivity.ADD_PRINTER_TAG));
        assertNull(PrintSettings.getInstance().getPrinter());

        ((EditText) view.findViewById(R.id.printerConfigHostEdit)).setText("127.0.0.9");
        // With a host set, saving closes the dialog and selects the added printer, named after the
        // chosen model.
        view.findViewById(R.id.printerSaveButton).performClick();
        assertNull(dialog(activity, MainActivity.ADD_PRINTER_TAG));
        Printer added = PrintSettings.getInstance().getPrinter();
        assertEquals("colorwave650pp", added.getModel());
        assertEquals("Océ Colorwave 650PP", added.getName());
        assertEquals("Océ Colorwave 650PP", text(activity, R.id.selectedPrinterItemModelText));

        activity.findViewById(R.id.buttonPrinterConfig).performClick();
        DialogFragment configure = dialog(activity, MainActivity.CONFIGURE_PRINTER_TAG);
        assertTrue(configure instanceof ConfigureManualPrinterDialog);
        models = configure.getView().findViewById(R.id.printerConfigModelSpinner);
        assertEquals(PrinterModel.COLORWAWE650PP, models.getSelectedItem());
        ((EditText) configure.getView().findViewById(R.id.printerConfigNameEdit)).setText("Plotter");
        configure.getView().findViewById(R.id.printerSaveButton).performClick();
        Host.idle();
        assertEquals("colorwave650pp", PrintSettings.getInstance().getPrinter().getModel());
        assertEquals("Plotter", text(activity, R.id.selectedPrinterItemModelText));
        // The stored entry begins with name, model key and host separated by semicolons, so the
        // renamed printer keeps its model key.
        assertTrue(preferences().getStringSet("SavedPrinters", null).iterator().next().startsWith("Plotter;colorwave650pp;127.0.0.9;"));

        activity.findViewById(R.id.buttonPrinterConfig).performClick();
        // Remove in the configure dialog must clear both the selection and the saved set.
        dialog(activity, MainActivity.CONFIGURE_PRINTER_TAG).getView().findViewById(R.id.printerRemoveButton).performClick();
        assertNull(PrintSettings.getInstance().getPrinter());
        assertTrue(preferences().getStringSet("SavedPrinters", null).isEmpty());
    }

    @Test
    public void chosenModelSetsRollsFolderAndName() {
        MainActivity activity = start(Host.PHONE).get();
        activity.findViewById(R.id.selectedPrinterItem).performClick();
        View view = dialog(activity, MainActivity.ADD_PRINTER_TAG).getView();
        Spinner models = view.findViewById(R.id.printerConfigModelSpinner);
        // For each model the dialog must take the name hint and folder switch from the model,
        // always enable the first roll, and enable the third only when the model has more than two
        // feeders.
        for (PrinterModel model : new PrinterModel[] {PrinterModel.COLORWAVE600, PrinterModel.TDS450}) {
            models.setSelection(model.ordinal());
            Host.idle();
            assertEquals(model.getFriendlyName(), ((EditText) view.findViewById(R.id.printerConfigNameEdit)).getHint().toString());
            assertEquals(model.isFolder(), ((Switch) view.findViewById(R.id.printerConfigFolderToggleButton)).isChecked());
            assertTrue(view.findViewById(R.id.printerConfigRolls1).isEnabled());
            assertEquals(model.getFeeders() > 2, view.findViewById(R.id.printerConfigRolls3).isEnabled());
        }
    }

    /**
     * Counts the roll images whose drawable's resource entry name starts with the checked prefix,
     * found through Robolectric's record of the resource each drawable was created from; the
     * result is between 0 and 6.
     */
    private static int rollsShown(View dialog) {
        int count = 0;
        for (int roll : new int[] {R.id.printerConfigRolls1, R.id.printerConfigRolls2, R.id.printerConfigRolls3,
                R.id.printerConfigRolls4, R.id.printerConfigRolls5, R.id.printerConfigRolls6}) {
            String image = Host.app().getResources().getResourceEntryName(
                    shadowOf(((ImageView) dialog.findViewById(roll)).getDrawable()).getCreatedFromResId());
            if (image.startsWith("sea_")) count++;
        }
        return count;
    }

    @Test
    public void turnedDialogKeepsItsRollsUntilAnotherModelAndStaysAlone() {
        ActivityController<MainActivity> controller = start(Host.PHONE);
        controller.get().findViewById(R.id.selectedPrinterItem).performClick();
        View view = dialog(controller.get(), MainActivity.ADD_PRINTER_TAG).getView();
        ((Spinner) view.findViewById(R.id.printerConfigModelSpinner)).setSelection(PrinterModel.COLORWAVE600.ordinal());
        Host.idle();
        // Clicking the fifth roll sets five rolls shown, the count the recreated dialog must keep.
        view.findViewById(R.id.printerConfigRolls5).performClick();

        // recreate rebuilds the activity as a configuration change does; the dialog is then
        // fetched from the new activity's fragment manager.
        controller.recreate();
        View turned = dialog(controller.get(), MainActivity.ADD_PRINTER_TAG).getView();
        assertEquals(5, rollsShown(turned));
        ((Spinner) turned.findViewById(R.id.printerConfigModelSpinner)).setSelection(PrinterModel.TDS450.ordinal());
        Host.idle();
        // Choosing another model replaces the kept count with that model's feeder count.
        assertEquals(PrinterModel.TDS450.getFeeders(), rollsShown(turned));

        // Closed, it lets the next dialog open, and only one at a time.
        turned.findViewById(R.id.printerConfigX).performClick();
        assertNull(dialog(controller.get(), MainActivity.ADD_PRINTER_TAG));
        controller.get().findViewById(R.id.selectedPrinterItem).performClick();
        // Two clicks in a row must still leave a single add dialog among the fragments.
        controller.get().findViewById(R.id.selectedPrinterItem).performClick();
        Host.idle();
        int open = 0;
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AddPrinterDialog) open++;
        }
        assertEquals(1, open);
    }
}
