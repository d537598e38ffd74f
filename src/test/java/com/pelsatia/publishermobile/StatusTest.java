/*
 * Robolectric tests of the printer information dialog against StandInPrinter objects from
 * Host.printers(). One test covers the status text, the ink and media lists, and the text shown
 * once the printer stops answering; the other covers the job queue page, whose long-press menu
 * promotes and cancels jobs. The app's view of a printer changes later than the click or the
 * update call, so each step waits with Host.waitUntil on a condition before it asserts. The
 * printers list is kept in a field so that the @After method can stop every StandInPrinter, even
 * when an assertion fails. The helpers open the info dialog by its tag, open a job's menu, pick a
 * menu entry by its text and join the queue's job names.
 */
package com.pelsatia.publishermobile;

import static com.pelsatia.publishermobile.PrintersTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelsatia.publishermobile.models.PrintJobInQueue;
import com.pelsatia.publishermobile.models.Printer;
import com.pelsatia.publishermobile.models.WavePrinter;
import com.pelsatia.publishermobile.printermanager.PrintSettings;
import com.pelsatia.publishermobile.ui.PrinterInfoWithManagementDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatusTest extends HostedTest {
    private List<StandInPrinter> printers;

    /**
     * Each test sets printers as its first step, so the list is ready when this runs after the
     * test.
     */
    @After
    public void stopPrinters() {
        for (StandInPrinter printer : printers) printer.stop();
    }

    /**
     * Clicks the info button, runs Host.idle(), then finds the dialog under the tag "printer info
     * dialog". It fails unless that dialog is a PrinterInfoWithManagementDialog, and returns the
     * dialog's root view for the lookups that follow.
     */
    private static View openInfo(MainActivity activity) {
        activity.findViewById(R.id.buttonPrinterInfo).performClick();
        Host.idle();
        DialogFragment info = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("printer info dialog");
        assertTrue(info instanceof PrinterInfoWithManagementDialog);
        return info.getView();
    }

    @Test
    public void statusFromThePrinterIsShownAndNoInfoWhenUnreachable() throws Exception {
        printers = Host.printers();
        StandInPrinter wave = PrintingTest.printer(printers, "127.0.0.3");
        // The reason is added before the app starts, so the jam is present from the printer's
        // first answer.
        wave.stateReasons.add("MediaJam");
        ActivityController<MainActivity> controller = PrintersTest.start(Host.PHONE);
        MainActivity activity = controller.get();
        PrintersTest.waitForPrinters(2);
        ListView list = PrintersTest.openList(activity, R.id.selectedPrinterItem);
        shadowOf(list).performItemClick(PrintersTest.position(list, "127.0.0.3"));
        // The dialog is opened right after this, so the wait needs the printer auto-configured and
        // its issue already set to MediaJam.
        Host.waitUntil("the media jam", () -> {
            Printer printer = PrintSettings.getInstance().getPrinter();
            return printer.isAutoConfigured() && printer.getIssue() != null && printer.getIssue().description.equals("MediaJam");
        });

        View info = openInfo(activity);
        // The raw reason MediaJam is shown as a sentence for the user.
        assertEquals("Media is jammed in the printer.", text(info, R.id.printerStatusText));
        // Away and back, the open dialog still takes the status updates.
        controller.pause().stop().start().resume();
        // The view info was taken before the pause-stop-start-resume cycle, so the ink and media
        // checks below read that same view.
        assertNotNull(PrinterInfoWithManagementDialog.printerInfoDialog());
        ViewGroup inks = info.findViewById(R.id.ink_status_container);
        assertEquals(2, inks.getChildCount());
        assertEquals("Cyan", text(inks.getChildAt(0), R.id.ink_name));
        assertEquals("20%", text(inks.getChildAt(1), R.id.ink_percent));
        ViewGroup media = info.findViewById(R.id.media_status_container);
        assertEquals(2, media.getChildCount());
        assertEquals("Plain 914", text(media.getChildAt(0), R.id.mediaInfoItemTitle));
        info.findViewById(R.id.printerInfoCloseButton).performClick();
        Host.idle();

        // After the StandInPrinter stops, the test asks for a capability update itself and expects
        // the issue to become NoInfo, which the dialog shows as an unreachable printer.
        wave.stop();
        PrintSettings.getInstance().getPrinter().updatePrinterCapabilities();
        Host.waitUntil("no information", () -> PrintSettings.getInstance().getPrinter().getIssue().description.equals("NoInfo"));
        assertEquals("The printer cannot be reached.", text(openInfo(activity), R.id.printerStatusText));
    }

    /**
     * getChildAt counts the rows now laid out, which matches the adapter position only while the
     * list is not scrolled; the long press opens an AlertDialog whose list holds the menu entries.
     */
    private static ListView openMenu(ListView jobs, int position) {
        jobs.getChildAt(position).performLongClick();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /**
     * populateItems makes the shadow list build its rows, so getCount and getItemAtPosition follow
     * the adapter. The first entry whose text equals choice is clicked, and a missing entry fails
     * the test with an AssertionError naming it.
     */
    private static void choose(ListView items, String choice) {
        shadowOf(items).populateItems();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(choice)) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(choice + " not in the menu");
    }

    /**
     * Puts a ';' after each name, so two jobs named A give "A;A;" and an empty queue gives "".
     */
    private static String jobNames(ListView jobs) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < jobs.getAdapter().getCount(); i++) {
            names.append(((PrintJobInQueue) jobs.getAdapter().getItem(i)).getName()).append(';');
        }
        return names.toString();
    }

    @Test
    public void jobQueueListsJobsAndCancelAndPromoteReachThePrinter() throws Exception {
        printers = Host.printers();
        StandInPrinter wave = PrintingTest.printer(printers, "127.0.0.3");
        File first = DocumentsTest.image(Host.app().getCacheDir(), "first.png", "png");
        MainActivity activity = PrintingTest.appWithDocument(first).get();
        PrintingTest.selectPrinter(activity, "127.0.0.3");
        activity.findViewById(R.id.printLargeButtonContainer).performClick();
        Host.waitUntil("the first job at the printer", () -> wave.jobs.size() == 1);
        // The second print starts after a click on the first desk item, so both queue entries
        // carry the first.png name checked below.
        DocumentsTest.desk(activity).get(0).getView().performClick();
        activity.findViewById(R.id.printLargeButtonContainer).performClick();
        Host.waitUntil("two jobs at the printer", () -> wave.jobs.size() == 2);
        PrintSettings.getInstance().getPrinter().updatePrinterCapabilities();
        Host.waitUntil("the queue read", () -> ((WavePrinter) PrintSettings.getInstance().getPrinter()).getCurrentJobs().size() == 2);

        View info = openInfo(activity);
        // Clicking the printer icon turns the dialog to its job page, so the wait is on the jobs
        // list being shown.
        info.findViewById(R.id.printerIcon).performClick();
        Host.waitUntil("the job page", () -> info.findViewById(R.id.jobs_list).isShown());
        ListView jobs = info.findViewById(R.id.jobs_list);
        shadowOf(jobs).populateItems();
        String name = "Printjob from Android - first.png;";
        assertEquals(name + name, jobNames(jobs));

        // Row 1 holds the second job, id 2. Promoting it must send "promoteJob 2", move job 2 to
        // the front of wave.jobs, and give the list "2" as its first job id.
        choose(openMenu(jobs, 1), "Promote job");
        Host.waitUntil("the promote at the printer", () -> wave.operations.contains("promoteJob 2"));
        assertEquals(2, wave.jobs.get(0).id);
        Host.waitUntil("the list shows the new order", () -> {
            shadowOf(jobs).populateItems();
            return ((PrintJobInQueue) jobs.getAdapter().getItem(0)).getJobId().equals("2");
        });
        // The queue changes while the menu is open: the cancel still takes the job pressed.
        ListView menu = openMenu(jobs, 1);
        // Before this line the queue is [2, 1] and the menu was opened on row 1, job 1. Moving job
        // 1 back to the front gives [1, 2], so row 1 now shows job 2; the cancel must still reach
        // job 1, which leaves only job 2.
        wave.jobs.add(0, wave.jobs.remove(1));
        PrintSettings.getInstance().getPrinter().updatePrinterCapabilities();
        Host.waitUntil("the list shows the printer's order", () -> {
            shadowOf(jobs).populateItems();
            return ((PrintJobInQueue) jobs.getAdapter().getItem(0)).getJobId().equals("1");
        });
        choose(menu, "Cancel job");
        Host.waitUntil("the cancel at the printer", () -> wave.jobs.size() == 1 && wave.jobs.get(0).id == 2);
        Host.waitUntil("the list shows the one job left", () -> {
            shadowOf(jobs).populateItems();
            return jobs.getAdapter().getCount() == 1;
        });
    }
}
