/*
 * Extends the Wave printer polling pass with print-job management. Before it reads the printer's
 * state, it sends any pending promote and cancel commands queued on the WavePrinter. It then
 * fetches the job queue and stores the parsed jobs on the printer. run repeats the base sequence
 * and inserts these steps between opening and closing the client session, because every job
 * request carries the session handle. Pending deletes are taken from the printer's queue under its
 * jobDeleteQueueSync lock. Network and parse failures are logged and swallowed, so one failing
 * step does not stop the rest of the pass.
 */
package com.pelsatia.publishermobile.models;

import android.util.Log;

import com.pelsatia.publishermobile.helpers.AnalyticsHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Executes several tasks in background to gather printer data from Wave printers.
 *
 */
public class WFTWithJobManagement extends WaveFetcherTask {
    public static final String CANCEL_PRINTJOB = "CancelPrintJob";
    public static final String PROMOTE_PRINT_JOB = "PromotePrintJob";
    private String _printJobMonitoringServiceAddress;
    private String _printJobManagementServiceAddress;

    public WFTWithJobManagement(WavePrinter printer, boolean isBackground) {
        super(printer, isBackground);
    }

    /**
     * Follows the same sequence as WaveFetcherTask.run, but sends the job commands right after the
     * session opens and fetches the queue afterwards, so this pass reads the queue after its own
     * promote and cancel requests.
     */
    public void run() {
        Log.i("wave fetcher", "started task for " + _printerAddress);

        if (_printerAddress == null) {
            return;
        }

        synchronized(this){
            _issues = new ArrayList<String>();

            getSystemStatus();
            // Job commands and element queries run only when getSystemStatus accepted the state;
            // otherwise the pass only publishes issues.
            if(_systemReason == 0){
                openClientSession();

                sendJobPromote();
                sendAllJobCancel();

                getMediaFeederElements();

                getJobsInQueue();
                getFinishingElements();
                getInkElements();

                getPrinterStatus();
                closeClientSession();

                if(!_printer.waveRead()) {
                    AnalyticsHelper.trackUpdatePrinter(_printer.getModel(), true, _printer.getFeederCount(), _printer.getSettings().isFolding());
                }
                _printer.markAsRead();
            }

            _printer.clearIssues();

            if(_systemReason < 0)
                _printer.addIssue("NoInfo");

            for (String issue : _issues) {
                _printer.addIssue(issue);
            }

            _printer.notifyTaskStopped();
        }
    }

    /**
     * This override is also called from the superclass constructor, before this class's
     * constructor body runs. The two address fields have no initializer, so the values set here
     * survive construction, and each later call rebuilds them from the new address.
     */
    public void setTarget(String printerAddress) {
        super.setTarget(printerAddress);
        _printJobMonitoringServiceAddress = HTTP + _printerAddress + "/eip/wave/PrintJobMonitoringService";
        _printJobManagementServiceAddress = HTTP + _printerAddress + "/eip/wave/PrintJobManagementService";
    }

    /**
     * Builds a monitoring request that carries only the session handle from openClientSession. 110
     * selects SOAP 1.1, and dotNet switches ksoap2 to .NET-style serialization, matching the
     * envelopes built in the base class.
     */
    private SoapSerializationEnvelope createJobMonitoringEnvelope(String operationName) {
        SoapObject request = new SoapObject("http://schemas.oce.com/ws/wave/services/job/control/print/monitoring", operationName);
        PropertyInfo property = new PropertyInfo();
        property.setNamespace("http://schemas.oce.com/ws/wave/data/client");
        property.setName(clientSessionHandleString);
        property.setValue(_clientSessionHandle);
        request.addProperty(property);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        return envelope;
    }

    /**
     * Builds the same kind of request as the monitoring envelope, but for the management service,
     * and adds a second jobId property in the job data namespace to name the job to act on.
     */
    private SoapSerializationEnvelope createJobManagementEnvelope(String operationName, String jobID) {
        SoapObject request = new SoapObject("http://schemas.oce.com/ws/wave/services/job/control/print/management", operationName);
        PropertyInfo property = new PropertyInfo();
        property.setNamespace("http://schemas.oce.com/ws/wave/data/client");
        property.setName(clientSessionHandleString);
        property.setValue(_clientSessionHandle);
        request.addProperty(property);

        property = new PropertyInfo();
        property.setNamespace("http://schemas.oce.com/ws/wave/data/job");
        property.setName("jobId");
        property.setValue(jobID);
        request.addProperty(property);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        return envelope;
    }

    private void getJobsInQueue() {
        SoapSerializationEnvelope envelope = createJobMonitoringEnvelope("getJobsInPrinterQueueRequest");
        HttpTransportSE transport = new HttpTransportSE(_printJobMonitoringServiceAddress, HTTP_TIMEOUT);
        try {
            transport.call("http://schemas.oce.com/ws/wave/services/job/control/print/monitoring/getJobsInPrinterQueue", envelope);
            // A primitive response is taken to mean there is no job list, so the printer's current
            // jobs are set to null rather than to an empty list.
            if (envelope.getResponse() instanceof SoapPrimitive){
                _printer.setCurrentJobs(null);
                return;
            }

            // The response holds job-list objects and each of their properties is one job; a
            // single job-list object comes without a Vector around it. Jobs that fail to parse are
            // dropped, and the rest are kept.
            Object response = envelope.getResponse();
            Vector jobsInQueue = response instanceof Vector ? (Vector) response : new Vector<Object>(Collections.singletonList(response));
            List<PrintJobInQueue> jobList = new ArrayList<PrintJobInQueue>(jobsInQueue.size());
            for (Object queueElement : jobsInQueue ){
                if(queueElement instanceof SoapObject){
                    SoapObject jobs = (SoapObject)queueElement;
                    for(int i = 0; i < jobs.getPropertyCount(); i++){
                        SoapObject job = (SoapObject)jobs.getProperty(i);
                        PrintJobInQueue printJobInQueue = parseJob(job);
                        if(printJobInQueue != null) {
                            jobList.add(printJobInQueue);
                        }
                    }
                }
            }
            // Reached only when the whole response was walked; on any exception the printer keeps
            // its previous job list.
            _printer.setCurrentJobs(jobList);
        } catch (Exception e) {
            String error = e.getMessage() == null ? "unknown exception" : e.getMessage();
            Log.e("wave - Cannot get jobs information:", error);
        }
    }

    /**
     * Holding jobDeleteQueueSync keeps the delete queue from changing while it is walked and
     * cleared. Jobs whose supported operations lack CancelPrintJob are skipped. The queue is
     * cleared afterwards whatever happened, so skipped or failed cancels are not retried on the
     * next pass.
     */
    private void sendAllJobCancel(){
        synchronized(_printer.jobDeleteQueueSync) {
            for (PrintJobInQueue jobInDeleteQueue : _printer.getDeleteCommandQueue()) {
                if (jobInDeleteQueue.getOperationSupported().contains(CANCEL_PRINTJOB)){
                    sendJobCancel(jobInDeleteQueue.getJobId());
                }
            }
            _printer.clearDeleteQueue();
        }
    }

    /**
     * Sends one cancel for jobId to the management service; errors are only logged, so the caller
     * cannot tell whether the job was cancelled.
     */
    private void sendJobCancel(String jobId) {
        SoapSerializationEnvelope envelope = createJobManagementEnvelope("cancelJobRequest", jobId);
        HttpTransportSE transport = new HttpTransportSE(_printJobManagementServiceAddress, HTTP_TIMEOUT);
        try {
            transport.call("http://schemas.oce.com/ws/wave/services/job/control/print/management/cancelJob", envelope);
            // Reading the response reports a SOAP fault as an exception
            envelope.getResponse();

        } catch (Exception e) {
            String error = e.getMessage() == null ? "unknown exception" : e.getMessage();
            Log.e("wave - Cannot cancel job :", error);
        }
    }

    /**
     * The pending promote is cleared when the job does not list PromotePrintJob or when the call
     * succeeds; if the call throws, it stays set and is sent again on the next pass.
     */
    private void sendJobPromote(){
        if(_printer.getJobToPromote() == null) return;

        if(!_printer.getJobToPromote().getOperationSupported().contains(PROMOTE_PRINT_JOB)){
            _printer.promotePrintJob(null);
            return;
        }
        SoapSerializationEnvelope envelope = createJobManagementEnvelope("promoteJobRequest", _printer.getJobToPromote().getJobId());
        HttpTransportSE transport = new HttpTransportSE(_printJobManagementServiceAddress, HTTP_TIMEOUT);
        try {
            transport.call("http://schemas.oce.com/ws/wave/services/job/control/print/management/promoteJob", envelope);
            // Reading the response reports a SOAP fault as an exception
            envelope.getResponse();
            _printer.promotePrintJob(null);
        } catch (Exception e) {
            String error = e.getMessage() == null ? "unknown exception" : e.getMessage();
            Log.e("wave - Cannot cancel job :", error);
        }
    }

    /**
     * Returns a job built from the jobStatus and jobDescription children, or null if any expected
     * property is missing, has the wrong type, or holds a creation time that does not parse; a
     * partly filled job is never returned.
     */
    private PrintJobInQueue parseJob(SoapObject job) {
        PrintJobInQueue result = null;
        try{
            result = new PrintJobInQueue();

            SoapObject jobStatus = (SoapObject)job.getProperty("jobStatus");
            result.setJobId(jobStatus.getProperty("jobId").toString());
            result.setUri(jobStatus.getProperty("jobUri").toString());
                result.setState(jobStatus.getProperty("jobState").toString());

                SoapObject jobStateReasons = (SoapObject)jobStatus.getProperty("jobStateReasons");
                List<String> jobStateReasonsList = new ArrayList<String>();
                // State reasons and supported operations are children of their container objects;
                // the string form of each child becomes one list entry, in response order.
                for(int i=0; i<jobStateReasons.getPropertyCount(); i++) {
                    jobStateReasonsList.add(jobStateReasons.getProperty(i).toString());
                }
                result.setStateReason(jobStateReasonsList);

                SoapObject operationsSupported = (SoapObject) jobStatus.getProperty("jobOperationSupported");
                List<String> operationsSupportedList = new ArrayList<String>();
                for(int i=0; i<operationsSupported.getPropertyCount(); i++) {
                    operationsSupportedList.add(operationsSupported.getProperty(i).toString());
                }
                result.setOperationSupported(operationsSupportedList);
            // The pattern expects milliseconds and a zone suffix and is parsed with the device's
            // default locale; a mismatch throws ParseException, which drops the job.
            result.setDate( new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSzzz", Locale.getDefault() )
                    .parse(jobStatus.getProperty("dateTimeAtCreation").toString()));

            SoapObject jobDescription = (SoapObject)job.getProperty("jobDescription");
            result.setName(jobDescription.getProperty("jobName").toString());
            result.setOwner(jobDescription.getProperty("jobOriginatingUserName").toString());
        } catch (Exception ex){
            String error = ex.getMessage() == null ? "unknown exception" : ex.getMessage();
            Log.e("Cannot parse job information:", error);
            result = null;
        }

        return result;
    }

}
