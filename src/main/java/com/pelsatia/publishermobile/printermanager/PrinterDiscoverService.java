/*
 * Finds printers on the local network by sending one UDP request and reading the replies.
 * onHandleIntent runs on the IntentService worker thread and reads replies until a receive times
 * out or an empty reply arrives. Each reply whose manufacturer field matches becomes a Printer in
 * a shared synchronized set. When the pass ends, the registered listener gets a copy of that set
 * on the main thread. Clients bind through DiscoveryBinder to reach the instance, then call
 * getPrinterList or setPrintersListner.
 */
package com.pelsatia.publishermobile.printermanager;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.pelsatia.publishermobile.helpers.PreferenceConstants;
import com.pelsatia.publishermobile.models.Printer;
import com.pelsatia.publishermobile.models.PrinterFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrinterDiscoverService extends IntentService {

    /**
     * Static lock held for a whole discovery pass, so passes started by any instance of this
     * service run one after another.
     */
    public static Object detectingPrinterSync = new Object();
    private final IBinder mBinder = new DiscoveryBinder();
    private static final Pattern pattern = Pattern.compile(
            "^MANUFACTURER: (.+); MODEL: (.+); RELEASE: (.+); BACKCHANNEL: (.+);$", Pattern.CASE_INSENSITIVE);

    /**
     * Printers found so far, kept across passes of this instance and not removed anywhere here;
     * duplicates collapse only as far as Printer's equals and hashCode allow.
     */
    private Set<Printer> _printers = Collections.synchronizedSet(new HashSet<Printer>());
    private IPrintersDetectionNotifiable _detectingObject;
    private static int _printerPort = 515;
    /**
     * Receive timeout in milliseconds; it applies to each receive, so discovery ends 500 ms after
     * the last reply, not 500 ms after the request.
     */
    private static int _timeout = 500;


    public class DiscoveryBinder extends Binder {
        public PrinterDiscoverService getService() {
            return PrinterDiscoverService.this;
        }
    }

    public PrinterDiscoverService() {
        super("PrinterDiscoverService");
    }

    @Override
    public synchronized void onHandleIntent(Intent workIntent) {
        synchronized (detectingPrinterSync) {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();

                socket.setBroadcast(true);

                byte[] reqData = "OCEPRINTERa\0".getBytes("UTF-8");
                reqData[10] = 10;

                byte[] recBuffer = new byte[512];

                // The broadcast address, unless the setting points discovery elsewhere.
                InetAddress broadcastAddress = InetAddress.getByName(getSharedPreferences(PreferenceConstants.PREFERENCES_NAMESPACE, MODE_PRIVATE)
                        .getString(PreferenceConstants.DISCOVERY_ADDRESS, "255.255.255.255"));

                DatagramPacket reqPack = new DatagramPacket(reqData,
                        reqData.length, broadcastAddress, _printerPort);

                // Without this timeout receive would block forever once replies stop, and the
                // finally block that notifies the listener would never run.
                socket.setSoTimeout(_timeout);

                socket.send(reqPack);

                boolean receiveLoop = true;
                do {
                    DatagramPacket recPack = new DatagramPacket(recBuffer, recBuffer.length);

                    try {
                        socket.receive(recPack);
                    } catch (SocketTimeoutException e) {
                        receiveLoop = false;
                        break;
                    }

                    int packLength = recPack.getLength();

                    if (packLength > 0) {
                        String senderAddress = recPack.getAddress().getHostAddress();
                        String line = new String(recBuffer, 0, packLength, "UTF-8");

                        Matcher matcher = pattern.matcher(line);
                        // matches() needs the whole reply to fit the pattern, so any text after
                        // the final ';' makes the reply ignored. Example: 'Manufacturer: X; Model:
                        // Y; Release: 1; Backchannel: Z;' gives groups X, Y, 1 and Z; the release
                        // group is not used.
                        if (matcher.matches()) {
                            Printer printer = null;

                            String manufacturer = matcher.group(1).toLowerCase(Locale.getDefault()).trim();
                            String model = matcher.group(2).toLowerCase(Locale.getDefault()).trim();
                            String backChannel = matcher.group(4).trim();

                            // Lowercasing and trimming make this check ignore case and surrounding
                            // spaces; replies from other manufacturers are dropped.
                            if(manufacturer.equals("oce")) {
                                printer = PrinterFactory.getPrinter(model, senderAddress, backChannel);
                            }


                            if (printer != null) {
                                printer.Detected = true;
                                _printers.add(printer);
                            }
                        }
                    }
                    // an empty answer ends the discovery
                    receiveLoop = packLength > 0;
                }
                while (receiveLoop);
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (socket != null) {
                    socket.close();
                }

                // Runs after both a successful and a failed pass, so a registered listener hears
                // back each time; the post moves the callback from the worker thread to the main
                // thread, and the copy is taken when it runs there.
                if (_detectingObject != null) {
                    Handler mainHandler = new Handler(PrinterDiscoverService.this.getApplicationContext().getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            _detectingObject.onPrintersDetected(new ArrayList<>(_printers));
                        }
                    });
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns a snapshot copy, so callers can iterate without holding the set's lock.
     */
    public List<Printer> getPrinterList() {
        return new ArrayList<>(_printers);
    }

    /**
     * Replaces any earlier listener; if printers are already known it is called at once on the
     * caller's thread.
     */
    public void setPrintersListner(IPrintersDetectionNotifiable detectingObject) {
        _detectingObject = detectingObject;
        if(_printers != null ) {
            if(_printers.size() > 0 ) {

                _detectingObject.onPrintersDetected(new ArrayList<>(_printers));
            }
        }
    }
}
