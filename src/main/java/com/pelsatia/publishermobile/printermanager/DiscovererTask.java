/*
 * Finds printers on the local network by broadcasting one UDP request and parsing the text replies
 * until the socket times out. doInBackground copies the timeout and listener from the first
 * DiscovererParams and runs the search on the worker thread. onPostExecute then hands the
 * collected list to the listener on the main thread. Replies must match a fixed pattern, and only
 * those from the expected manufacturer become Printer objects.
 */
package com.pelsatia.publishermobile.printermanager;

import android.os.AsyncTask;
import android.util.Log;

import com.pelsatia.publishermobile.models.Printer;
import com.pelsatia.publishermobile.models.PrinterFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Deprecated
class DiscovererTask extends AsyncTask<DiscovererParams, Void, Void> implements Runnable {
    //region Fields
    private static final Pattern pattern = Pattern.compile("^MANUFACTURER: (.+); MODEL: (.+); RELEASE: (.+); BACKCHANNEL: (.+);$", Pattern.CASE_INSENSITIVE);
    private static int _printerPort = 515;
    //endregion

    List<Printer> _printers;

    int _timeout;

    private IPrintersDetectionNotifiable _detectingObject;

    @Override
    protected Void doInBackground(DiscovererParams... params) {
        Thread.currentThread().setName("Discoverer task");
        // run adds to this list, so these fields must be set before run is called.
        _printers = new ArrayList<Printer>();
        _timeout = params[0].Timeout;
        _detectingObject = params[0].DetectingObject;
        run();
        return null;
    }

    @Override
    public void run() {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            byte[] discoverRequest = "OCEPRINTERa\0".getBytes("UTF-8");
            discoverRequest[10] = 10;
            byte[] responseBuffer = new byte[512];
            InetAddress broadcastIP = InetAddress.getByName("255.255.255.255");
            DatagramPacket dgramPacketOut = new DatagramPacket(discoverRequest, discoverRequest.length,
                    broadcastIP, _printerPort);
            // The timeout in milliseconds applies to each receive, so every reply restarts the
            // wait; a value of 0 waits indefinitely.
            socket.setSoTimeout(_timeout);
            socket.send(dgramPacketOut);
            int packetLength;

            do {
                //Reset buffer size every time
                DatagramPacket dgramPacketIn = new DatagramPacket(responseBuffer, responseBuffer.length);
                try {
                    socket.receive(dgramPacketIn);
                } catch (SocketTimeoutException timeout) {
                    Log.i("DVA", "Socket timeout");
                    break;
                }
                // An empty datagram ends the loop just as a timeout does.
                packetLength = dgramPacketIn.getLength();

                if (packetLength > 0) {
                    Printer foundPrinter = null;
                    String address = dgramPacketIn.getAddress().getHostAddress();
                    String resultStr = new String(responseBuffer, 0, packetLength, "UTF-8");
                    Log.d("DVA", resultStr);
                    Matcher matcher = pattern.matcher(resultStr);
                    if (matcher.matches()) {
                        // Manufacturer and model are lowercased with the default locale and
                        // trimmed before the comparison and the factory lookup; the backchannel
                        // keeps its case.
                        String manufacturer = matcher.group(1).toLowerCase(Locale.getDefault()).trim();
                        String model = matcher.group(2).toLowerCase(Locale.getDefault()).trim();
                        String backchannel = matcher.group(4).trim();
                        if (manufacturer.equals("oce")) {
                            // A null result from the factory is dropped by the check below.
                            foundPrinter = PrinterFactory.getPrinter(model, address, backchannel);
                        }
                        // responses from other manufacturers are skipped
                        if (foundPrinter != null) {
                            foundPrinter.Detected = true;
                            _printers.add(foundPrinter);
                        }
                    }
                }
                //break loop if we didn't receive anything
            } while (packetLength > 0);
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the main thread; without a listener the results are discarded.
        if (_detectingObject != null) {
            _detectingObject.onPrintersDetected(_printers);
        }

    }
}
