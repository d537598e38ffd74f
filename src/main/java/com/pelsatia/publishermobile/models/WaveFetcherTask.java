/*
 * Polls one Wave printer over SOAP web services and copies its state into a WavePrinter: system
 * state, media feeders, finishers, ink levels and printer state reasons. run first asks the system
 * service whether the printer is in a usable state. Only then does it open a client session, query
 * each element with requests that carry the session handle, and close the session. Problems found
 * along the way are gathered in _issues and published to the printer at the end of the pass,
 * replacing its earlier issues. Each network step catches and logs its own exceptions, so a
 * failing request leaves the related printer data as it was and the pass continues.
 */
package com.pelsatia.publishermobile.models;

import android.graphics.Color;
import android.util.Log;

import com.pelsatia.publishermobile.helpers.AnalyticsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Executes several tasks in background to gather printer data from Wave printers.
 *
 */
public class WaveFetcherTask implements Runnable {
    public static final String CANCEL_PRINTJOB = "CancelPrintJob";
    public static final String PROMOTE_PRINT_JOB = "PromotePrintJob";
    /**
     * Timeout passed to each HttpTransportSE, in milliseconds.
     */
    public static final int HTTP_TIMEOUT = 2000;

    protected final boolean _isBackground;
    protected String _printerAddress;
    protected String _clientSessionManagementServiceAddress;
    protected String _printerMonitoringServiceAddress;
    protected String _systemServiceAddress;
    protected WavePrinter _printer = null;
    public static final String HTTP = "http://";
    public static final String clientSessionHandleString = "clientSessionHandle";
    /**
     * Set by openClientSession and never reset. After a failed open, the next requests carry the
     * handle from an earlier session, or null if none has succeeded yet.
     */
    protected String _clientSessionHandle = null;
    protected List<String> _issues;
    /**
     * Result of getSystemStatus for the current pass: 0 lets the pass query the printer, 3 means
     * the state was read but not accepted, and -1 means it could not be read.
     */
    protected int _systemReason = 0;

    protected boolean _canFold;
    protected int _feederCount;

    /**
     * setTarget runs before _printer is assigned and does not use it; a subclass override of
     * setTarget also runs here, before the subclass constructor body.
     */
    public WaveFetcherTask(WavePrinter printer, boolean isBackground) {
        _isBackground = isBackground;
        setTarget(printer.getAddress());
        _printer = printer;
    }

    /**
     * Holding the task's lock keeps two runs from sharing _issues, _clientSessionHandle and
     * _systemReason at the same time. A null address returns early without telling the printer
     * that the task stopped.
     */
    public void run() {
        Log.i("wave fetcher", "started task for " + _printerAddress);

        if (_printerAddress == null) {
            return;
        }

        synchronized(this){
            // A fresh list is created each pass. getSystemStatus and getPrinterStatus add to it,
            // so it must exist before either of them runs.
            _issues = new ArrayList<String>();

            getSystemStatus();
            if(_systemReason == 0){
                // The session must be open before the monitoring calls, because
                // createMonitoringEnvelope copies the current handle into each request.
                openClientSession();

                getMediaFeederElements();

                getFinishingElements();
                getInkElements();

                getPrinterStatus();
                closeClientSession();

                // Analytics is sent only on the first pass that gets past the system check for
                // this printer. markAsRead then flips waveRead, even if some element queries
                // failed.
                if(!_printer.waveRead()) {
                    AnalyticsHelper.trackUpdatePrinter(_printer.getModel(), true, _printer.getFeederCount(), _printer.getSettings().isFolding());
                }
                _printer.markAsRead();
            }

            // Issues are replaced, not merged: the printer ends up with "NoInfo" when the system
            // state could not be read, followed by the issues collected in this pass.
            _printer.clearIssues();

            if(_systemReason < 0)
                _printer.addIssue("NoInfo");


            for (String issue : _issues) {
                _printer.addIssue(issue);
            }
            _printer.notifyTaskStopped();
        }
    }

    public void setTarget(String printerAddress){
        _printerAddress = printerAddress;
        _clientSessionManagementServiceAddress = HTTP + _printerAddress + "/eip/wave/ClientSessionManagementService";
        _printerMonitoringServiceAddress = HTTP + _printerAddress + "/eip/wave/PrinterMonitoringService";
        _systemServiceAddress = HTTP + _printerAddress + "/eip/wave/SystemService";
        _feederCount = 0;
        _canFold = false;
    }

    public int getFeederCount(){
        return _feederCount;
    }

    public boolean canFold(){
        return _canFold;
    }

    /**
     * The localization sent is the default locale with its underscore turned into a hyphen.
     * English and Chinese keep the region, while other languages keep only their first two
     * characters, so en_US gives "en-US" and de_DE gives "de".
     */
    protected void openClientSession() {
        SoapObject request = new SoapObject("http://schemas.oce.com/ws/wave/services/client/session/management", "openClientSessionRequest");
        PropertyInfo property = new PropertyInfo();
        property.setNamespace("http://schemas.oce.com/ws/wave/data/client");
        property.setName("localization");
        String locale = Locale.getDefault().toString().replace("_","-");
        property.setValue(locale.startsWith("en") || locale.startsWith("zh") ? locale : locale.substring(0,2));
        request.addProperty(property);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE transport = new HttpTransportSE(_clientSessionManagementServiceAddress, HTTP_TIMEOUT);
        try {
            transport.call("http://schemas.oce.com/ws/wave/services/client/session/management/openClientSession", envelope);
            SoapObject response = (SoapObject) envelope.getResponse();
            // Stores the handle for the later requests; on failure the previous handle is kept.
            _clientSessionHandle = response.getProperty(clientSessionHandleString).toString();
        } catch (Exception e) {
            String error = e.getMessage() == null ? "unknown exception" : e.getMessage();
            Log.e("open wave session", "Cannot open session:" + error);
        }
    }

    /**
     * The close response is not read, so a fault returned by the service goes unnoticed here.
     */
    protected void closeClientSession() {
        SoapObject request = new SoapObject("http://schemas.oce.com/ws/wave/services/client/session/management", "closeClientSessionRequest");
        PropertyInfo property = new PropertyInfo();
        property.setNamespace("http://schemas.oce.com/ws/wave/data/client");
        property.setName(clientSessionHandleString);
        property.setValue(_clientSessionHandle);
        request.addProperty(property);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE transport = new HttpTransportSE(_clientSessionManagementServiceAddress, HTTP_TIMEOUT);
        try {
            transport.call("http://schemas.oce.com/ws/wave/services/client/session/management/closeClientSession", envelope);
        } catch (Exception e) {
            String error = e.getMessage() == null ? "unknown exception" : e.getMessage();
            Log.e("close wave session", "Cannot close session:" + error);
        }
    }

    protected SoapSerializationEnvelope createMonitoringEnvelope(String operationName) {
        SoapObject request = new SoapObject("http://schemas.oce.com/ws/wave/services/printer/monitoring", operationName);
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
     * System requests carry no session handle, which lets getSystemStatus run before any session
     * is opened.
     */
    protected SoapSerializationEnvelope createSystemServiceEnvelope(String operationName){
        SoapObject request = new SoapObject("http://schemas.oce.com/ws/wave/services/system", operationName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        return envelope;
    }

    /**
     * Sets _systemReason for every outcome. "Running" and "Down" pass with 0 and mark the printer
     * detected. "Sleeping" passes, and is also recorded as an issue, only for the selected printer
     * when it has not yet been read, so a sleeping printer is queried once. Any other state, or
     * "Sleeping" in other cases, keeps 3 and records the state as an issue. Any exception,
     * including a missing systemStatus, sets -1.
     */
    protected void getSystemStatus(){
        SoapSerializationEnvelope envelope = createSystemServiceEnvelope("getSystemElementsRequest");
        HttpTransportSE transport = new HttpTransportSE(_systemServiceAddress, HTTP_TIMEOUT);
        try {
            transport.call("http://schemas.oce.com/ws/wave/services/client/session/system/getSystemElements", envelope);
            SoapObject response = (SoapObject) envelope.getResponse();
            Log.d("wave printer system status", _printerAddress + " response: " + response);
            SoapObject systemStatus = (SoapObject) response.getProperty("systemStatus");
            String reason = systemStatus.getPropertyAsString("systemState");
            Log.d("wave printer", "system reason = " + reason);
            _systemReason = 3;

            if(reason.equals("Running") || reason.equals("Down")){
                _systemReason = 0;
                _printer.Detected = true;
            }
            else{
                if(reason.equals("Sleeping") && _printer.equals(Printer.selectedPrinter()) && !_printer.waveRead()){
                    _systemReason = 0;
                    _printer.Detected = true;
                    _issues.add(reason);
                }else {
                    _issues.add(reason);
                    Log.d("wave printer", "System issue set on " + _printerAddress);
                }
            }
        } catch (Exception e) {
            String error = e.getMessage() == null ? "unknown exception" : e.getMessage();
            _systemReason = -1;
            Log.e("wave printer", "Cannot get the printer " + _printerAddress + "system state: " + error);
        }
    }


    /**
     * This method also locks the task; run already holds that lock, and Java monitors are
     * reentrant, so the call does not block.
     */
    protected synchronized void getMediaFeederElements() {
        SoapSerializationEnvelope envelope = createMonitoringEnvelope("getMediaFeederElementsRequest");
        HttpTransportSE transport = new HttpTransportSE(_printerMonitoringServiceAddress, HTTP_TIMEOUT);
        try {
            transport.call("http://schemas.oce.com/ws/wave/services/printer/monitoring/getMediaFeederElements", envelope);
            SoapObject response = (SoapObject) envelope.getResponse();
            // The feeder count is the number of child elements. It is stored on the settings
            // before the loop, so it stays even if a later element fails and aborts the loop.
            int count = _feederCount = response.getPropertyCount();
            _printer.getSettings().setFeederCount(_feederCount);

            if(count > 0){
                for (int i = 0; i < count; i++) {
                    SoapObject feederElement = (SoapObject) response.getProperty(i);//mediaFeeder;
                    SoapObject status = (SoapObject) feederElement.getProperty("mediaFeederStatus");
                    SoapObject description = (SoapObject) feederElement.getProperty("mediaFeederDescription");
                    String stateStr = status.getPropertyAsString("mediaFeederState");
                    String typeStr = description.getPropertyAsString("mediaFeederType");
                    Log.d("DVA", i + " " + typeStr);
                    Feeder.FeederType type;
                    if(typeStr.equalsIgnoreCase("ContinuousRollFeeder"))
                        type = Feeder.FeederType.Roll;
                    else
                        type = Feeder.FeederType.Tray;

                    // Feeders are keyed from 1, so element 0 maps to feeder 1. A missing feeder is
                    // created and added to the map before its type is set.
                    Feeder feeder = _printer.getSettings().getFeeder(i + 1) ;
                    if (feeder == null) {
                        Log.d("DVA", "Null feeder");
                        feeder = Feeder.createFeeder(0, type, Feeder.FeederState.Enabled, PrinterMedia.EMPTY_MEDIA);
                        _printer.getSettings().getFeeders().put(i + 1, feeder);
                    }
                    feeder.setType(type);

                    // Defaults to empty, so a missing state string counts as not loaded; only
                    // "loaded", in any letter case, means media is present.
                    boolean empty = true;
                    try{
                        empty = !stateStr.equalsIgnoreCase("loaded");
                    }catch(Exception ex){
                        Log.w("wave media feeder elements - Invalid property at printer: " + _printerAddress + " - media loaded state ", ex.getMessage() == null ? "unknown exception" : ex.getMessage());
                    }

                    try{
                        SoapObject supply = (SoapObject) status.getProperty("mediaSupplyDescription");
                        String mediaName = supply.getPropertyAsString("mediaSupplyName");
                        _printer.setFeederMedia(i + 1, new PrinterMedia(mediaName, empty));
                    }catch(Exception ex){
                        // A missing supply name still records the media, under "unknown", with the
                        // loaded state found above.
                        _printer.setFeederMedia(i + 1, new PrinterMedia("unknown", empty));
                        Log.w("wave media feeder elements - Invalid property at printer: " + _printerAddress + " - media supply name ", ex.getMessage() == null ? "unknown exception" : ex.getMessage());
                    }
                }
            }

        } catch (Exception e) {
            String error = e.getMessage() == null ? "unknown exception" : e.getMessage();
            Log.e("wave - Cannot get media information:", error);
        }
    }

    protected void getFinishingElements() {
        SoapSerializationEnvelope envelope = createMonitoringEnvelope("getFinishingElementsRequest");
        HttpTransportSE transport = new HttpTransportSE(_printerMonitoringServiceAddress, HTTP_TIMEOUT);
        try {
            transport.call("http://schemas.oce.com/ws/wave/services/printer/monitoring/getFinishingElements", envelope);
            SoapObject response = (SoapObject) envelope.getResponse();
            // Folding becomes true as soon as one finisher has type "Folder", and false when there
            // are no finishers. An exception leaves the previous _canFold and setting unchanged.
            boolean canFold = false;
            String typeStr;

            int count = response.getPropertyCount();
            if(count > 0){
                for (int i = 0; i < count; i++) {
                    SoapObject finishingElement = (SoapObject) response.getProperty(i);
                    SoapObject finisherDescription = (SoapObject) finishingElement.getProperty("finisherDescription");
                    typeStr = finisherDescription.getPropertyAsString("finisherType");
                    if(typeStr.equalsIgnoreCase("Folder")){
                        canFold = true;
                        break;
                    }
                }
            }
            _canFold = canFold;
            _printer.getSettings().setCanFold(_canFold);

        } catch (Exception e) {
            String error = e.getMessage() == null ? "unknown exception" : e.getMessage();
            Log.e("wave - Cannot get folder: ", error);
        }
    }

    protected void getInkElements() {
        SoapSerializationEnvelope envelope = createMonitoringEnvelope("getMarkerFeederElementsRequest");
        HttpTransportSE transport = new HttpTransportSE(_printerMonitoringServiceAddress, HTTP_TIMEOUT);
        try {
            transport.call("http://schemas.oce.com/ws/wave/services/printer/monitoring/getMarkerFeederElements", envelope);
            SoapObject response = (SoapObject) envelope.getResponse();

            int count = response.getPropertyCount();
            if(count > 0){
                for (int i = 0; i < count; i++) {
                    // The element's index becomes the ink id, which WaveInkColor uses for
                    // equality. A failing element aborts the loop, but inks already set are kept.
                    WaveInkColor inkInfo = parseMarkerInk(i, (SoapObject) ((SoapObject)response.getProperty(i)).getProperty("markerFeederStatus"));
                    _printer.setInk(inkInfo);
                }
            }

        } catch (Exception e) {
            String error = e.getMessage() == null ? "unknown exception" : e.getMessage();
            Log.e("wave - Cannot get marker information:", error);
        }
    }

    /**
     * Throws if any part is missing or not numeric, and getInkElements catches that. The red,
     * green and blue attributes are packed by Color.rgb into an opaque color, so 255, 0, 0 gives
     * 0xFFFF0000.
     */
    protected WaveInkColor parseMarkerInk(int id, SoapObject status){
        SoapObject supply = (SoapObject)status.getProperty("markerSupplyDescription");
        String name = supply.getPropertyAsString("markerSupplyName");

        SoapPrimitive levelSoap = (SoapPrimitive) status.getPrimitiveProperty("markerSupplyLevel");
        SoapObject colorSoap = (SoapObject)supply.getProperty("markerSupplyColor");

        int level = Integer.parseInt(levelSoap.toString());
        int r = Integer.parseInt(colorSoap.getAttribute("red").toString());
        int g = Integer.parseInt(colorSoap.getAttribute("green").toString());
        int b = Integer.parseInt(colorSoap.getAttribute("blue").toString());

        return new WaveInkColor(id, name, Color.rgb(r,g,b), level);
    }

    protected void getPrinterStatus(){
        SoapSerializationEnvelope envelope = createMonitoringEnvelope("getPrinterElementsRequest");
        HttpTransportSE transport = new HttpTransportSE(_printerMonitoringServiceAddress, HTTP_TIMEOUT);
        try {
            transport.call("http://schemas.oce.com/ws/wave/services/printer/monitoring/getPrinterElements", envelope);
            SoapObject response = (SoapObject) envelope.getResponse();
            Log.d("wave printer status", _printerAddress + " response: " + response);
            SoapObject printerStatus = (SoapObject) response.getProperty("printerStatus");
            SoapObject stateReasonsSoap = (SoapObject) printerStatus.getProperty("printerStateReasons");

            for(int i=0; i<stateReasonsSoap.getPropertyCount(); i++) {
                String reason = stateReasonsSoap.getPropertyAsString(i);
                Log.d("wave printer", "reason = " + reason);
                // A printer-level "Sleeping" is recorded as "PrinterSleeping", which keeps it
                // apart from the system-level "Sleeping" issue; every other reason is stored as
                // sent.
                if(reason.equalsIgnoreCase("Sleeping")){
                    _issues.add("PrinterSleeping");
                }
                else{
                    _issues.add(reason);
                }

                Log.d("wave printer", "issue set on printer " + _printerAddress);
            }


        } catch (Exception e) {
            String error = e.getMessage() == null ? "unknown exception" : e.getMessage();
            Log.e("wave printer", "Cannot get the printer state: " + error);
        }
    }
}
