/*
 * Checks the desk thumbnail of PDF files opened through a view intent. Each test writes a file to
 * the cache directory and hands it to openPdf, which launches the phone-screen activity and polls
 * until that document is selected, unlocked and on the desk. A readable PDF must give a thumbnail
 * shaped like its first page, and a damaged one a square icon.
 */
package com.pelsatia.publishermobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.pelsatia.publishermobile.printermanager.PrintSettings;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfPreviewTest extends HostedTest {

    private static DocumentWrapper openPdf(File pdf) {
        Host.firstRunDone();
        MainActivity activity = DocumentsTest.start(Host.PHONE, new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf))).get();
        Host.waitUntil("the PDF on the desk, unlocked", () -> {
            // Services are started inside the polled condition, so the call repeats on each check
            // until the document appears.
            Host.startServices();
            DocumentWrapper selected = PrintSettings.getInstance().getSelectedDocument();
            return selected != null && !selected.isDocLoked() && DocumentsTest.desk(activity).contains(selected);
        });
        return PrintSettings.getInstance().getSelectedDocument();
    }

    @Test
    public void pdfGetsAThumbnailOfItsFirstPage() throws Exception {
        File pdf = new File(Host.app().getCacheDir(), "drawing.pdf");
        PDDocument document = new PDDocument();
        // The first page, 400 x 200, gives the expected 2:1 ratio; the 100 x 300 second page would
        // give 1:3 if it were used instead.
        document.addPage(new PDPage(new PDRectangle(400, 200)));
        document.addPage(new PDPage(new PDRectangle(100, 300)));
        document.save(pdf);
        document.close();

        Bitmap thumbnail = DocumentsTest.thumbnail(openPdf(pdf));
        assertEquals(2.0, thumbnail.getWidth() / (double) thumbnail.getHeight(), 0.05);
        // The page fills the 96 x 72 dp thumbnail's width.
        assertEquals(96 * Host.app().getResources().getDisplayMetrics().density, thumbnail.getWidth(), 1);
    }

    @Test
    public void damagedPdfGetsTheGenericIcon() throws Exception {
        File pdf = new File(Host.app().getCacheDir(), "broken.pdf");
        // Only the header is valid PDF, so the file is recognized by its start but cannot be
        // parsed.
        Files.write(pdf.toPath(), "%PDF-1.4 this is not a PDF".getBytes("UTF-8"));
        Bitmap thumbnail = DocumentsTest.thumbnail(openPdf(pdf));
        assertEquals(thumbnail.getWidth(), thumbnail.getHeight());
        assertFalse(thumbnail.getWidth() == 0);
    }
}
