/*
 * Models one network printer: its identity (name, model, address), how jobs reach it, its feeder
 * settings and a set of issue flags, and it polls itself in the background. startMonitoring
 * schedules _updateTask, which calls updatePrinterCapabilities while the app is awake; that queues
 * a port probe and, for the selected printer only, an accounting run on the shared task executor.
 * Each queued run is counted by markNewTask and uncounted by notifyTaskStopped, so listeners are
 * notified once all runs of a round have finished. One semaphore permit is shared between printing
 * (lockForPrinting/unlockFromPrinting) and the port probe.
 */
package com.pelsatia.publishermobile.models;

import android.util.Log;

import com.pelsatia.publishermobile.helpers.ResHelper;
import com.pelsatia.publishermobile.printermanager.PrintSettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Printer extends ModelItem implements Comparable<Printer> {
    /**
     * Connect timeout in milliseconds for port probes; also bounds the random jitter used by
     * startMonitoring.
     */
    public static final int SOCKET_TIMEOUT = 2000;
    private static Printer _selectedPrinter;
    /**
     * Cached controller kept in step with the selected printer by checkCurrentController.
     */
    private static AccountController _currentAccountingController;
    private String _model, _name, _address;
    private AccountController _accountingController;
    private SubmissionType _submissionType;
    private ScheduledFuture<?> _future;
    /**
     * Flags indexed like PrinterIssue's fixed issue table; true means that issue is present.
     */
    private boolean _printingPortAvailable, _issues[];
    public boolean Saved = false;
    public boolean Detected = false;
    private PrintSettingsModel _settings = null;
    private boolean _shouldCancel = false;
    /**
     * Number of queued status runs not yet finished; guarded by synchronizing on this.
     */
    private int _tasksStarted = 0;
    /**
     * Single-permit semaphore, so a print and a port probe never hold it at the same time.
     */
    private Semaphore _printingMutex;

    protected Printer(String name, String model, String address) {
        _printingMutex = new Semaphore(1);
        _model = model;
        _name = name;
        _address = address;
        // Any address that is a valid e-mail is submitted by e-mail, anything else by LPR; this
        // constructor never picks FTP.
        _submissionType = ResHelper.isValidEmailAddress(address) ?
                SubmissionType.EMAIL : SubmissionType.LPR;
        _printingPortAvailable = false;
        _settings = new PrintSettingsModel(ResHelper.getRolls(model),
                ResHelper.getFolder(model));
        _issues = PrinterIssue.createIssueList();
    }

    public static Printer selectedPrinter() {
        return _selectedPrinter;
    }

    public static void setSelectedPrinter(Printer printer) {
        _selectedPrinter = printer;
    }

    /**
     * Refreshes the cached controller only when a printer is selected; with no selection the
     * previous value stays.
     */
    public static void checkCurrentController() {
        if (_selectedPrinter != null) {
            if (_currentAccountingController == null) {
                _currentAccountingController =
                        _selectedPrinter.getAccountingController();
            } else if (!_currentAccountingController.
                    equals(_selectedPrinter.getAccountingController())) {
                _currentAccountingController =
                        _selectedPrinter.getAccountingController();
            }
        }
    }

    public static AccountController getCurrentAccountingController() {
        return _currentAccountingController;
    }

    public void startMonitoring() {
        // First run after 0 to 1999 ms, then every 15000 to 16999 ms, so printers started together
        // do not all probe at the same moment.
        _future = ResHelper.getUpdateTimer().scheduleWithFixedDelay(_updateTask,
                new Random().nextInt(SOCKET_TIMEOUT),
                15000 + new Random().nextInt(SOCKET_TIMEOUT),
                TimeUnit.MILLISECONDS);
    }

    public void stopMonitoring() {
        // Only sets a flag; the future is cancelled by the next scheduled run of _updateTask.
        _shouldCancel = true;
    }

    @Override
    protected void finalize() {
        stopMonitoring();
    }

    private final Runnable _updateTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (_shouldCancel) {
                _future.cancel(false);
                return;
            }
            try {
                if (PrintSettings.getInstance().appAwake()) {
                    updatePrinterCapabilities();
                }
            } catch (Exception e) {
                Log.w("Something bad happened at status update for printer " +
                                getAddress(), String.valueOf(e.getMessage()));
            }
        }
    };

    public void lockForPrinting() {
        try {
            // Blocks until the probe or another print gives the permit back.
            _printingMutex.acquire();
        } catch (InterruptedException e) {
            // On interrupt the method returns without holding the permit.
            Log.e("DVA:", String.format("Cannot aquire mutex for printing: %s",
                    e.getMessage()));
        }
    }

    public void unlockFromPrinting() {
        _printingMutex.release();
    }

    protected void markNewTask() {
        synchronized (this) { _tasksStarted++; }
    }

    protected void notifyTaskStopped() {
        synchronized (this) {
            // Never drops below zero, even if stops outnumber starts.
            if (_tasksStarted > 0) {
                _tasksStarted--;
            }
            // Listeners hear about a change only when the last outstanding run has ended.
            if (_tasksStarted == 0) {
                notifyPropertiesChanged();
            }
        }
    }

    protected Runnable _checkPrintingPortTask = new Runnable() {
        @Override
        public void run() {
            switch (_submissionType) {
                case LPR:
                    // 515 is the LPR printer port and 21 the FTP control port.
                    _printingPortAvailable = checkPort(515);
                    break;
                case FTP:
                    _printingPortAvailable = checkPort(21);
                    break;
                case EMAIL:
                    _printingPortAvailable = true;
                    break;
            }
            if (!_printingPortAvailable) {
                addIssue("NoInfo");
            } else {
                removeIssue("NoInfo");
            }
            // Balances the markNewTask made in updatePrinterCapabilities for this probe.
            notifyTaskStopped();
        }
    };

    private boolean checkPort(int port) {
        Socket connectedSocket = null;
        boolean lockAcquired = false;
        boolean result = false;
        try {
            // tryAcquire returns at once instead of waiting, so a probe started during a print
            // does not block the executor thread.
            lockAcquired = _printingMutex.tryAcquire();
            result = lockAcquired;
            InetSocketAddress socketAddress = new InetSocketAddress(_address, port);
            Socket sock = new Socket();
            sock.connect(socketAddress, Printer.SOCKET_TIMEOUT);
            sock.setTcpNoDelay(false);
            if (sock.isConnected()) {
                connectedSocket = sock;
                result = true;
            }
            sock.close();
        } catch (IOException ex) {
            Log.w("DVA:", String.format("port %s not available for %s %s",
                    port, _address, ex.getMessage()));
            result = false;
        } finally {
            if (connectedSocket != null) {
                try {
                    connectedSocket.close();
                } catch (Exception e) {
                    Log.e("DVA:", String.format("cannot close socket for %s %s",
                            _address, e.getMessage()));
                }
            }
            // only give back a permit that this check actually took
            if (lockAcquired) {
                _printingMutex.release();
            }
        }
        return result;
    }

    public String toString() {
        // Writes eight semicolon-separated fields: name, model, address, feeder count, selected
        // feeder, fold flag (1 or 0), then 0 and 0; PrinterFactory.fromString reads this layout
        // back.
        return String.format("%s;%s;%s;%1d;%1d;%1d;%1d;0",
                getName(), getModel(),
                getAddress(), getSettings().getFeederCount(),
                getSettings().getSelectedFeeder(),
                getSettings().canFold() ? 1 : 0, 0);
    }

    public String getName() {
        return _name;
    }

    public void updateName(String name) {
        _name = name;
    }

    public void updateAddress(String address) {
        _address = address;
    }

    public String getModel() {
        return _model;
    }

    public void updateModel(String model) {
        _model = model;
    }

    public String getAddress() {
        return _address;
    }

    public SubmissionType getSubmissionType() {
        return _submissionType;
    }

    public boolean printingPortAvailable() {
        // E-mail submission counts as available whatever the last probe found.
        return _printingPortAvailable ||
                _submissionType == SubmissionType.EMAIL;
    }

    public int getFeederCount() {
        return _settings.getFeederCount();
    }

    public void updateRollCount(int rollCount) {
        // Clamps to the range 1 to 6: a value of 0 becomes 1 and 9 becomes 6.
        if (rollCount <= 0) rollCount = 1;
        if (rollCount >= 7) rollCount = 6;
        _settings.setFeederCount(rollCount);
    }

    public boolean canFold() {
        return _settings.canFold();
    }

    public void updateCanFold(boolean canFold) {
        _settings.setCanFold(canFold);
    }

    public AccountController getAccountingController() {
        // Looks the controller up in the shared map by this printer's address string; null when
        // none is registered.
        return AccountController.accountingControllerMap.
                get(this._address);
    }

    @Override
    public int compareTo(Printer other) {
        // A null other or a null own name sorts this printer first.
        if (other == null || _name == null) {
            return -1;
        }
        // Orders by name ignoring case, with the address as a tie-breaker.
        int result = _name.compareToIgnoreCase(other.getName());
        if (result == 0) {
            result = _address.compareToIgnoreCase(other.getAddress());
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (!(other instanceof Printer)) {
            return false;
        }
        Printer otherPrinter = (Printer) other;
        // Two printers are equal when their addresses match ignoring case; name and model are not
        // compared.
        return _address.equalsIgnoreCase(otherPrinter._address);
    }

    @Override
    public int hashCode() {
        return _address.hashCode();
    }

    public boolean hasAccounting() {
        // True only if the map exists, has an entry for this address and that controller reports
        // accounting as available.
        return AccountController.accountingControllerMap != null &&
                AccountController.accountingControllerMap.
                        containsKey(this._address) &&
                AccountController.accountingControllerMap.get(this._address).
                        isAccountingAvailable();
    }

    public boolean isAutoConfigured() {
        return false;
    }

    public PrintSettingsModel getSettings() {
        return _settings;
    }

    public PrinterIssue getIssue() {
        return PrinterIssue.getMostSignificantIssue(_issues);
    }

    public PrinterIssue getIssue(boolean skipSleeping) {
        return PrinterIssue.getMostSignificantIssue(_issues, skipSleeping);
    }

    public void clearIssues() {
        PrinterIssue.clearIssues(_issues);
    }

    public void addIssue(String issue) {
        PrinterIssue.addIssue(_issues, issue);
    }

    private void removeIssue(String issue) {
        PrinterIssue.removeIssue(_issues, issue);
    }

    public void setFeederMedia(int feeder, PrinterMedia media) {
        _settings.setMedia(feeder, media);
    }

    public PrinterMedia getFeederMedia(int feeder) {
        return _settings.getMedia(feeder);
    }

    public void updatePrinterCapabilities() {
        // Counts the port probe queued below.
        markNewTask();
        // The selected printer also reads its accounting fields; that run ends with its own
        // notifyTaskStopped.
        if (equals(_selectedPrinter)) {
            markNewTask();
            // The controller is created once and reused on later rounds.
            if (_accountingController == null)
                _accountingController = new AccountController(this);
            ResHelper.getTaskExecutor().execute(_accountingController);
        }
        ResHelper.getTaskExecutor().execute(_checkPrintingPortTask);
    }

    public enum SubmissionType { LPR, FTP, EMAIL }

    public enum PrinterStatus { Detected, Selected, Deselected, Warning, Error, Add }
}
