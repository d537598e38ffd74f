/*
 * Uploads the job over FTP. It logs in anonymously at the printer's address and stores a file
 * named after _jobName in /jobs, filled through writeOjtToStreamSameFile. Any IOException,
 * including a refused login or a transfer the server does not confirm, clears _success. The client
 * is disconnected in every case.
 */
package com.pelsatia.publishermobile.protocols;

import android.util.Log;

import com.pelsatia.publishermobile.helpers.ResHelper;
import com.pelsatia.publishermobile.models.Printer;

import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpPrinting extends Printing {

    @Override
    void print() {
        FTPClient client = new FTPClient();

        try {
            client.connect(printerAddress);
            client.login("anonymous", "");
            // The reply code checked here is the one from the login command.
            if (FTPReply.isPositiveCompletion(client.getReplyCode()) == false)
                throw new IOException("cannot connect to FTP server");

            client.changeWorkingDirectory("/jobs");
            // Binary, so the document's bytes arrive as they are.
            client.setFileType(FTP.BINARY_FILE_TYPE);
            // The stream returned here becomes the target of writeOjtToStreamSameFile; it must be
            // closed before completePendingCommand.
            _outputStream = client.storeFileStream(_jobName);
            writeOjtToStreamSameFile(!ResHelper.isWave(Printer.selectedPrinter().getModel()));
            // Closing the upload ends the file; the server then confirms the transfer.
            _outputStream.close();
            if (!client.completePendingCommand())
                throw new IOException("the FTP server did not store the job");

        } catch (IOException e) {
            // The failure is not logged; onPostExecute reports it to the listener.
            _success = false;
        } finally {
            try {
                client.disconnect();
            } catch (IOException ex) {
                Log.e("could not disconnect ftp client", ex.getMessage());
            }
        }
    }
}
