/*
 * Runs print jobs end to end, from the UI or the protocol classes, and checks what reaches the
 * receiving side. appWithDocument opens a file through a view intent and waits until it is on the
 * desk; selectPrinter then waits for two discovered printers, picks one by address and waits for
 * the print button to enable, and printer finds the matching StandInPrinter so its received jobs
 * can be read. Failures are provoked by stopping a printer and by a socket that hangs up, an email
 * printer must hand the job file to a chooser, and an in-process FTP server receives a job sent
 * straight through FtpPrinting.
 */
package com.pelsatia.publishermobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.pelsatia.publishermobile.helpers.PrinterModel;
import com.pelsatia.publishermobile.models.Document;
import com.pelsatia.publishermobile.models.Printer;
import com.pelsatia.publishermobile.models.PrinterFactory;
import com.pelsatia.publishermobile.printermanager.PrintSettings;
import com.pelsatia.publishermobile.protocols.FtpPrinting;
import com.pelsatia.publishermobile.protocols.PrintingParams;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintingTest extends HostedTest {
    private List<StandInPrinter> printers;
    /**
     * Set only by the FTP test; null otherwise, which the After method checks.
     */
    private FtpServer ftp;

    @After
    public void stop() {
        if (printers != null) for (StandInPrinter printer : printers) printer.stop();
        if (ftp != null) ftp.stop();
    }

    /** The app with the stand-in printers found and a picture opened in it, selected on the desk. */
    static ActivityController<MainActivity> appWithDocument(File document) {
        Host.firstRunDone();
        ActivityController<MainActivity> controller = DocumentsTest.start(Host.PHONE, new Intent(Intent.ACTION_VIEW, Uri.fromFile(document)));
        Host.startServices();
        DocumentsTest.waitForDocument(controller.get(), document.getName());
        return controller;
    }

    static void selectPrinter(MainActivity activity, String address) {
        PrintersTest.waitForPrinters(2);
        ListView list = PrintersTest.openList(activity, R.id.selectedPrinterItem);
        shadowOf(list).performItemClick(PrintersTest.position(list, address));
        // The wait ends only once the print button is enabled, which callers rely on before
        // clicking it.
        Host.waitUntil("the print button enabled", () -> activity.findViewById(R.id.printLargeButtonContainer).isEnabled());
    }

    static StandInPrinter printer(List<StandInPrinter> printers, String address) {
        // Throws with the address so a missing printer fails the test with its name.
        for (StandInPrinter printer : printers) if (printer.address.equals(address)) return printer;
        throw new AssertionError(address);
    }

    @Test
    public void printButtonSendsTheJobWithItsSettings() throws Exception {
        printers = Host.printers();
        File picture = DocumentsTest.image(Host.app().getCacheDir(), "Küche.png", "png");
        MainActivity activity = appWithDocument(picture).get();
        selectPrinter(activity, "127.0.0.2");
        // Row 1 of the scaling list is the Scale to media option, as the next assertion confirms.
        shadowOf(PrintersTest.openList(activity, R.id.selectedScalingItem)).performItemClick(1);
        assertEquals("Scale to media", PrintersTest.text(activity, R.id.selectedScalingText));
        activity.findViewById(R.id.plusbutton).performClick();
        // Two plus clicks take the copies to 3, as the JobCopies line expects, so the count starts
        // at 1.
        activity.findViewById(R.id.plusbutton).performClick();

        activity.findViewById(R.id.printLargeButtonContainer).performClick();
        StandInPrinter lpr = printer(printers, "127.0.0.2");
        Host.waitUntil("the job at the printer", () -> lpr.jobs.size() == 1);
        StandInPrinter.Job job = lpr.jobs.get(0);
        // In the LPD control file the N line names the source file; here it is a fixed prefix plus
        // the document's file name, non-ASCII letter included.
        assertEquals("Printjob from Android - Küche.png", job.control('N'));
        String ticket = job.dataText();
        assertTrue(ticket, ticket.startsWith("*OceJobBegin\nBeginTicket 2.2\n"));
        assertTrue(ticket.contains("  JobCopies 3\n"));
        assertTrue(ticket.contains("    MediaSource auto\n    Adjustzoom tofit\n    Fold off\n"));
        byte[] bytes = Files.readAllBytes(picture.toPath());
        // ISO-8859-1 maps each byte to one char, so the picture's bytes can be compared as text
        // with the end of the ticket.
        String data = new String(bytes, "ISO-8859-1");
        // The data section must hold the file bytes unchanged between the job data marker and the
        // end marker.
        assertTrue(ticket.endsWith("*OceJobData\n\n" + data + "*OceJobEnd\n\n"));
        // An animation on the glass view marks the accepted job; no failure dialog may be showing
        // then.
        Host.waitUntil("the +1", () -> !shadowOf((View) activity.findViewById(R.id.glassView)).getAnimations().isEmpty());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void printerAddedByHandWithOneRollPrintsToThatRoll() throws Exception {
        printers = Host.printers();
        ActivityController<MainActivity> controller = appWithDocument(DocumentsTest.image(Host.app().getCacheDir(), "site.png", "png"));
        MainActivity activity = controller.get();
        PrintersTest.waitForPrinters(2);
        ListView list = PrintersTest.openList(activity, R.id.selectedPrinterItem);
        // Row 2 is the Add printer row after the two discovered printers, and clicking it opens
        // the add dialog.
        shadowOf(list).performItemClick(2);
        View add = PrintersTest.dialog(activity, MainActivity.ADD_PRINTER_TAG).getView();
        ((Spinner) add.findViewById(R.id.printerConfigModelSpinner)).setSelection(PrinterModel.TDS600.ordinal());
        Host.idle();
        // Clicking the first roll leaves a single roll configured, which the two-row media list
        // below relies on.
        add.findViewById(R.id.printerConfigRolls1).performClick();
        ((EditText) add.findViewById(R.id.printerConfigHostEdit)).setText("127.0.0.2");
        // The host is a discovered printer's address, so the manually added printer sends to a
        // receiver that records jobs.
        add.findViewById(R.id.printerSaveButton).performClick();
        Host.waitUntil("the print button enabled", () -> activity.findViewById(R.id.printLargeButtonContainer).isEnabled());

        ListView media = PrintersTest.openList(activity, R.id.selectedMediaItem);
        // Auto plus the one configured roll.
        assertEquals(2, media.getCount());
        assertEquals("Auto", PrintersTest.text(media.getChildAt(0), R.id.mediaListItemTitle));
        assertEquals("Roll 1", PrintersTest.text(media.getChildAt(1), R.id.mediaListItemTitle));
        assertTrue(media.getChildAt(1).isEnabled());
        shadowOf(media).performItemClick(1);
        activity.findViewById(R.id.printLargeButtonContainer).performClick();
        StandInPrinter lpr = printer(printers, "127.0.0.2");
        Host.waitUntil("the job at the printer", () -> lpr.jobs.size() == 1);
        assertTrue(lpr.jobs.get(0).dataText().contains("    MediaSource roll 1\n"));
        // The saved entry carries model key, host and then the roll count 1, separated by
        // semicolons.
        assertTrue(PrintersTest.preferences().getStringSet("SavedPrinters", null).iterator().next().contains(";tds600;127.0.0.2;1;"));

        controller.pause().stop().destroy();
        // After a full restart the chosen roll and the two-row media list must come back from
        // saved state.
        MainActivity again = PrintersTest.start(Host.PHONE).get();
        assertEquals("Roll 1", PrintersTest.text(again, R.id.selectedMediaText));
        assertEquals(2, PrintersTest.openList(again, R.id.selectedMediaItem).getCount());
    }

    @Test
    public void unreachablePrinterShowsTheFailureDialog() throws Exception {
        printers = Host.printers();
        MainActivity activity = appWithDocument(DocumentsTest.image(Host.app().getCacheDir(), "site.png", "png")).get();
        selectPrinter(activity, "127.0.0.2");
        // Stopping the receiver after selection makes the print attempt fail when it connects.
        printer(printers, "127.0.0.2").stop();

        activity.findViewById(R.id.printLargeButtonContainer).performClick();
        Host.waitUntil("the failure dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.printing_failed_close) != null);
        Dialog failure = ShadowDialog.getLatestDialog();
        // The failure dialog's OK button must dismiss it.
        failure.findViewById(R.id.buttonDeleteOk).performClick();
        assertFalse(failure.isShowing());

        // A printer that hangs up instead of answering has not taken the job either.
        try (ServerSocket hangUp = new ServerSocket()) {
            // Port 515 is the LPD port; binding it on the address whose receiver was stopped makes
            // the second attempt connect here.
            hangUp.bind(new InetSocketAddress("127.0.0.2", 515));
            Thread printer = new Thread(() -> {
                while (true) {
                    try (Socket client = hangUp.accept()) {
                        // Each client is accepted, its output shut at once and its input drained
                        // to the end, so nothing is ever sent back.
                        client.shutdownOutput();
                        client.getInputStream().transferTo(OutputStream.nullOutputStream());
                    } catch (Exception closed) {
                        // accept fails once try-with-resources closes the server socket, which
                        // ends the thread.
                        return;
                    }
                }
            });
            // As a daemon the thread cannot keep the JVM running.
            printer.setDaemon(true);
            printer.start();
            activity.findViewById(R.id.printLargeButtonContainer).performClick();
            // The latest dialog must be a new failure dialog, not the one already closed.
            Host.waitUntil("the failure dialog again", () -> ShadowDialog.getLatestDialog() != failure
                    && ShadowDialog.getLatestDialog().findViewById(R.id.printing_failed_close) != null);
        }
    }

    @Test
    public void emailPrinterOffersTheJobFileToAnEmailApp() throws Exception {
        MainActivity activity = appWithDocument(DocumentsTest.image(Host.app().getCacheDir(), "site.png", "png")).get();
        activity.findViewById(R.id.selectedPrinterItem).performClick();
        View add = PrintersTest.dialog(activity, MainActivity.ADD_PRINTER_TAG).getView();
        ((EditText) add.findViewById(R.id.printerConfigHostEdit)).setText("plotter@example.com");
        // A host given as an email address makes the added printer one that hands the job to an
        // email app, as the chooser below shows.
        add.findViewById(R.id.printerSaveButton).performClick();
        Host.waitUntil("the print button enabled", () -> activity.findViewById(R.id.printLargeButtonContainer).isEnabled());

        activity.findViewById(R.id.printLargeButtonContainer).performClick();
        Intent[] chooser = new Intent[1];
        // The one-element array lets the polled lambda both test the started intent and keep it
        // for the assertions.
        Host.waitUntil("the chooser", () -> (chooser[0] = shadowOf(Host.app()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] {"plotter@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri job = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The job is shared by content URI with read permission granted, and its ticket header is
        // read back through the content resolver.
        assertEquals("content", job.getScheme());
        assertTrue(job.getPath().endsWith(".oce"));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = Host.app().getContentResolver().openInputStream(job)) {
            assertTrue(new String(in.readAllBytes(), "ISO-8859-1").startsWith("*OceJobBegin\nBeginTicket 2.2\n"));
        }
    }

    @Test
    public void ftpStoresTheJobsExactBytes() throws Exception {
        File root = Files.createTempDirectory("ftp").toFile();
        new File(root, "jobs").mkdir();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        // The listener takes the address and port that the tds450 printer below is given.
        listener.setServerAddress("127.0.0.4");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        // An anonymous user with write permission and the temporary root as home; the jobs
        // directory made above is where the stored file is expected.
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(root.getAbsolutePath());
        anonymous.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(anonymous);
        ftp = factory.createServer();
        ftp.start();

        // Set before the Document is built, since Document takes its cache directory statically.
        Document.setCacheDir(Host.app().getCacheDir());
        byte[] bytes = new byte[512];
        // i * 7 cast to byte wraps modulo 256, so the 512 bytes cover many values; for example i =
        // 40 gives 280, stored as 24.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(bytes);
        Document document = new Document(data, "sheet.plt");
        Printer printer = PrinterFactory.getPrinter("tds450", "127.0.0.4");
        Printer.setSelectedPrinter(printer);
        printer.getFeederMedia(0); // as PrintSettings reads it when the printer is chosen
        AtomicBoolean success = new AtomicBoolean();
        AtomicBoolean finished = new AtomicBoolean();
        // success is set before finished, so once the wait sees finished the outcome is already
        // recorded.
        new FtpPrinting().execute(new PrintingParams(document, (ok, doc) -> {
            success.set(ok);
            finished.set(true);
        }, printer, null, false));
        Host.waitUntil("the FTP job", finished::get);
        assertTrue(success.get());
        // The stored file name is the fixed job prefix plus the document name without its
        // extension.
        File stored = new File(root, "jobs/Printjob from Android - sheet");
        byte[] job = Files.readAllBytes(stored.toPath());
        String text = new String(job, "ISO-8859-1");
        assertTrue(text.startsWith("*OceJobBegin\nBeginTicket 2.2\n"));
        assertTrue(text.endsWith("*OceJobData\n\n" + new String(bytes, "ISO-8859-1") + "*OceJobEnd\n\n"));
    }
}
