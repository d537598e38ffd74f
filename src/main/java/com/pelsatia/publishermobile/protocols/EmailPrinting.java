/*
 * Writes the print job to a uniquely named .oce file in the document's folder, then offers it to
 * an email app as an attachment addressed to the printer. print runs inside Printing's background
 * task, which has already set fileDirectory, _jobName, _printer and printerAddress.
 * writeOjtToStreamSameFile fills the file through _outputStream. A failure to open or write the
 * file clears _success, so the listener sees the failure.
 */
package com.pelsatia.publishermobile.protocols;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.pelsatia.publishermobile.helpers.ResHelper;
import com.pelsatia.publishermobile.models.Printer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class EmailPrinting extends Printing {

    private Context _context = null;

    /**
     * The context may be null; the job file is then still written, but no chooser is started.
     */
    public EmailPrinting(Context context) {
        super();
        this._context = context;
    }

    @Override
    void print() {
        try {
            // A random UUID name keeps repeated prints of the same document from overwriting each
            // other's job file.
            File oceJobFile = new File(fileDirectory + File.separator + UUID.randomUUID() + ".oce");
            _outputStream = new FileOutputStream(oceJobFile, false);

            // The ticket is written as ASCII bytes unless ResHelper reports the selected printer's
            // model as Wave, in which case it is written in UTF-16.
            writeOjtToStreamSameFile(!ResHelper.isWave(Printer.selectedPrinter().getModel()));

            if (oceJobFile.exists()) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, _jobName);
                emailIntent.putExtra(Intent.EXTRA_TEXT, "*Ticket for: " + _printer.getAddress());
                // EXTRA_EMAIL takes an array of recipients; here the printer's address is the only
                // one.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{printerAddress});
                emailIntent.setType("data/oce");
                // Other apps may not open file URIs, so the job goes through the app's FileProvider
                // with a read grant.
                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, _context == null ? Uri.fromFile(oceJobFile)
                        : FileProvider.getUriForFile(_context, "com.pelsatia.publishermobile.provider", oceJobFile));
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Without a context nothing is sent, yet _success stays true.
                if (_context != null) {
                    _context.startActivity(Intent.createChooser(emailIntent, "Send Email Print JOB"));
                }
            }

        } catch (FileNotFoundException e1) {

            e1.printStackTrace();
            _success = false;

        } catch (IOException e) {

            e.printStackTrace();
            _success = false;
        }
    }
}
