/*
 * Printer variant that takes its capabilities from a background fetcher task once its data has
 * been read, and uses the base Printer values until then. updatePrinterCapabilities starts that
 * task on the shared executor. The read flag decides whether feeder count, fold support and
 * auto-configuration come from the task. The class also holds the ink list, the current job list,
 * one job chosen for promotion and a delete queue guarded by jobDeleteQueueSync.
 */
package com.pelsatia.publishermobile.models;

import com.pelsatia.publishermobile.helpers.ResHelper;

import java.util.ArrayList;
import java.util.List;

public class WavePrinter extends Printer {

    /**
     * Lock for the delete queue; code that reads getDeleteCommandQueue while push or clear may run
     * should hold it too.
     */
    public Object jobDeleteQueueSync = new Object();

    //region Fields
    private boolean _waveRead = false;
    private boolean _backgroundMonitor = false;

    //temporary job for promotion
    private PrintJobInQueue _jobToPromote;

    /**
     * wave printer controller interface accessor
     */
    protected WaveFetcherTask _controllerTask = new WFTWithJobManagement(this, false);

    private List<WaveInkColor> _inks = new ArrayList<WaveInkColor>();
    private List<PrintJobInQueue> _currentJobs = new ArrayList<PrintJobInQueue>();
    private List<PrintJobInQueue> _deleteCommandQueue = new ArrayList<PrintJobInQueue>();

    //endregion

    protected WavePrinter(String name, String model, String address) {
        super(name, model, address);
    }

    @Override
    public String toString() {
        // Builds name;model;address;feeders;selectedFeeder;fold;monitor;read with each flag as 0
        // or 1, e.g. a two-feeder folding printer with feeder 1 selected and no monitor ends in
        // ";2;1;1;0;1"; the last field is written as the constant 1.
        int intCanFold = getSettings().canFold() ? 1 : 0;
        int intBackMonitor = _backgroundMonitor ? 1 : 0;
        int intWaveRead = 1;
        final String result = String.format("%s;%s;%s;%1d;%1d;%1d;%1d;%1d", getName(), getModel(), getAddress(), getSettings().getFeederCount(), getSettings().getSelectedFeeder(), intCanFold, intBackMonitor, intWaveRead);
        return result;
    }

    @Override
    public void updatePrinterCapabilities() {
        //mark previous fetcher's task as obsolete
        markNewTask();
        super.updatePrinterCapabilities();
        // Starts only after the base update and the obsolete marking, so the new task runs against
        // the refreshed printer.
        ResHelper.getTaskExecutor().execute(_controllerTask);
    }

    public boolean waveRead() {
        return _waveRead;
    }

    public void markAsUnread() {
        _waveRead = false;
    }

    protected void markAsRead() {
        _waveRead = true;
    }

    public boolean getBackgroundMonitor() {
        return _backgroundMonitor;
    }

    public void setBackgroundMonitor(boolean backgroundMonitor) {
        this._backgroundMonitor = backgroundMonitor;
    }

    @Override
    public int getFeederCount() {
        // Until the printer is marked as read, the value comes from the base Printer rather than
        // the fetcher task.
        if (!waveRead())
            return super.getFeederCount();
        return _controllerTask.getFeederCount();
    }

    @Override
    public boolean canFold() {
        if(!waveRead()){
            return super.canFold();
        }
        return _controllerTask.canFold();
    }

    /**
     * sets (puts / overwrites) wave ink
     *
     * @param ink
     */
    public void setInk(WaveInkColor ink) {
        // Matching relies on WaveInkColor.equals; an equal ink updates the stored object in place
        // so existing references see the change, otherwise the new ink is appended.
        if (_inks.contains(ink)) {
            final WaveInkColor oldInk = _inks.get(_inks.indexOf(ink));
            oldInk.updateFrom(ink);
        } else {
            _inks.add(ink);
        }
    }

    public List<WaveInkColor> getInks() {
        return _inks;
    }

    @Override
    public boolean isAutoConfigured() {
        return waveRead();
    }

    public List<PrintJobInQueue> getCurrentJobs() {
        return _currentJobs;
    }

    public void setCurrentJobs(List<PrintJobInQueue> currentJobs) {
        // Null empties the held list in place instead of storing null; a non-null list is stored
        // as given, so later changes to it show through getCurrentJobs.
        if(currentJobs==null){
            this._currentJobs.clear();
            return;
        }
        this._currentJobs = currentJobs;
    }

    public List<PrintJobInQueue> getDeleteCommandQueue() {
        return _deleteCommandQueue;
    }


    public void clearDeleteQueue() {
        synchronized (jobDeleteQueueSync) {
            _deleteCommandQueue.clear();
        }
    }

    public void pushToDeleteQueue(PrintJobInQueue job) {
        synchronized (jobDeleteQueueSync) {
            if(job!=null)_deleteCommandQueue.add(job);
        }
    }

    public PrintJobInQueue getJobToPromote() {
        return _jobToPromote;
    }

    /**
     * Only records the job for getJobToPromote; nothing is sent to the printer here.
     */
    public void promotePrintJob(PrintJobInQueue job) {
        this._jobToPromote = job;
    }
}
