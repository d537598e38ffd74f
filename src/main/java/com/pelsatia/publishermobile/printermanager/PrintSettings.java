/*
 * Keeps one shared set of print options for the app: the selected printer, paper roll, scaling,
 * folding and copy count. Each setter mirrors a change into the printer's settings, the on-screen
 * controls and shared preferences. getInstance creates the single object, and init must run next,
 * since it looks up the views, restores saved printers from preferences and creates the
 * main-thread handler that later calls rely on. Printer discovery, started by detectPrinters,
 * reports back through onPrintersDetected, which merges detected printers with saved ones under
 * the discover service's lock and reselects the current printer when it appears in the result.
 * setPrinter is the central path: it saves the printer, makes it the selected one, then refreshes
 * the media, scaling and folding controls. Property changes from listed printers arrive in
 * onPropertiesChanged and become posted UI refreshes.
 */
package com.pelsatia.publishermobile.printermanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatia.publishermobile.DocumentWrapper;
import com.pelsatia.publishermobile.MainActivity;
import com.pelsatia.publishermobile.R;
import com.pelsatia.publishermobile.helpers.LayoutFactory;
import com.pelsatia.publishermobile.models.Feeder;
import com.pelsatia.publishermobile.models.ModelItem;
import com.pelsatia.publishermobile.models.ModelListener;
import com.pelsatia.publishermobile.models.Printer;
import com.pelsatia.publishermobile.models.PrinterFactory;
import com.pelsatia.publishermobile.models.PrinterIssue;
import com.pelsatia.publishermobile.models.WavePrinter;
import com.pelsatia.publishermobile.ui.PrinterInfoWithManagementDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class PrintSettings implements IPrintersDetectionNotifiable,ModelListener {
    /**
     * Single instance, created lazily by getInstance.
     */
    private static PrintSettings _instance;

    /**
     * Last folding state pushed to the controls; setFolding compares against these to skip
     * repeated updates, and resetStatus restores both to true.
     */
    private boolean _canFold = true;
    private boolean _isFolding = true;
    private MainActivity _activity;
    /**
     * Time of the last started discovery, used by detectPrinters to allow at most one unforced
     * scan per 30 seconds.
     */
    private Time _lastDetection;
    private SharedPreferences _sharedPreferences;
    private DocumentWrapper _selectedDocument;
    private View _statusBarView;

    private View _selectedPrinterView;
    private TextView _selectedPrinterTitleTextView;
    private ImageView _selectedPrinterIconView;
    private TextView _selectedPrinterAddressTextView;

    private View _selectedScalingItemView;
    private TextView _selectedScalingTextView;
    private ImageView _selectedScalingImageView;

    private View _selectedMediaItemView;
    private TextView _selectedMediaTextView;
    private ImageView _selectedMediaImageView;

    private View _selectedFinishingItemView;
    private TextView _selectedFoldingTextView;
    private ImageView _selectedFoldingImageView;

    private View _printerConfigureButtonContainer;
    private View _printerConfigureButton;
    private View _printerInfoButtonContainer;
    private View _printerInfoButton;
    private View _printLargeButtonContainer;
    private TextView _copiesTextView;
    private TextView _printTextView;
    private View _copiesMinusButton;
    private View _copiesPlusButton;

    /**
     * _detectedPrinters holds the latest discovery result, _savedPrinters the ones persisted in
     * preferences, and _allPrinters the merged list built by refreshPrinterList; all three are
     * read and rebuilt under PrinterDiscoverService.detectingPrinterSync.
     */
    private List<Printer> _detectedPrinters;
    private List<Printer> _savedPrinters;
    private List<Printer> _allPrinters;

    private boolean _emulatorMode;
    private Handler _mainHandler;

    /**
     * Clears any selected printer and creates the shared lock object that discovery callbacks and
     * list rebuilding synchronize on.
     */
    private PrintSettings(){
        Printer.setSelectedPrinter(null);
        _detectedPrinters = new ArrayList<>();
        _savedPrinters = new ArrayList<>();
        _allPrinters = new ArrayList<>();

        _lastDetection = new Time();
        _activity = null;
        _selectedDocument = null;

        PrinterDiscoverService.detectingPrinterSync = new Object();

        // A build fingerprint containing "generic" or "unknown" switches discovery to the demo
        // discoverer in detectPrinters.
        _emulatorMode = (Build.FINGERPRINT.contains("generic") || Build.FINGERPRINT.contains("unknown"));
        // Puts the last detection at a date in 1970, so the first detectPrinters call is never
        // inside the 30 second window.
        _lastDetection.set(1, 1, 1970);
    }

    public static PrintSettings getInstance() {
        // Creation happens under the class lock so concurrent first calls still construct only one
        // instance.
        synchronized (PrintSettings.class) {
            if (_instance == null)
                _instance = new PrintSettings();
        }
        return _instance;
    }

    /**
     * Must run before any method that touches views, preferences or the handler; a later call
     * binds the views of the new activity and rebuilds the saved list from preferences.
     */
    public void init(MainActivity activity, SharedPreferences sharedPreferences) {
        this._activity = activity;
        this._sharedPreferences = sharedPreferences;

        _selectedPrinterView = _activity.findViewById(R.id.selectedPrinterItem);
        _selectedPrinterTitleTextView = (TextView) _activity.findViewById(R.id.selectedPrinterItemModelText);
        _selectedPrinterIconView = (ImageView)_activity.findViewById(R.id.selectedPrinterItemImage);
        _selectedPrinterAddressTextView = (TextView) _activity.findViewById(R.id.selectedPrinterItemAddressText);

        _selectedScalingItemView = _activity.findViewById(R.id.selectedScalingItem);
        _selectedScalingImageView = (ImageView)_activity.findViewById(R.id.selectedScalingImage);
        _selectedScalingTextView = (TextView)_activity.findViewById(R.id.selectedScalingText);

        _selectedMediaItemView = _activity.findViewById(R.id.selectedMediaItem);
        _selectedMediaImageView = (ImageView)_activity.findViewById(R.id.selectedMediaImage);
        _selectedMediaTextView = (TextView)_activity.findViewById(R.id.selectedMediaText);

        _selectedFinishingItemView = _activity.findViewById(R.id.selectedFoldingItem);
        _selectedFoldingImageView = (ImageView)_activity.findViewById(R.id.selectedFoldingImage);
        _selectedFoldingTextView = (TextView)_activity.findViewById(R.id.selectedFoldingText);

        this._printerConfigureButtonContainer =_activity.findViewById(R.id.buttonPrinterConfig);
        this._printerConfigureButton =_activity.findViewById(R.id.buttonPrinterConfigIcon);
        this._printerInfoButtonContainer =_activity.findViewById(R.id.buttonPrinterInfo);
        this._printerInfoButton =_activity.findViewById(R.id.buttonPrinterInfoIcon);

        _copiesTextView = (TextView)_activity.findViewById(R.id.copiesview);
        _printTextView = (TextView)_activity.findViewById(R.id.printView);
        _printLargeButtonContainer = _activity.findViewById(R.id.printLargeButtonContainer);
        // Both copy buttons share one listener, which tells them apart by view id.
        _copiesMinusButton = _printLargeButtonContainer.findViewById(R.id.minusbutton);
        _copiesMinusButton.setOnClickListener(changeCopiesItemClick);
        _copiesPlusButton = _printLargeButtonContainer.findViewById(R.id.plusbutton);
        _copiesPlusButton.setOnClickListener(changeCopiesItemClick);

        _statusBarView = _activity.findViewById(R.id.statusBar);

        // Grab all the saved printers and restore the cached list
        Set<String> printers = sharedPreferences.getStringSet("SavedPrinters", new HashSet<String>());
        _savedPrinters.clear();
        for (String printer : printers) {
            // Each stored entry is the string form written by savePrinter; entries PrinterFactory
            // cannot turn back into a printer come back null and are skipped, and each restored
            // printer starts its own monitoring.
            Printer newPrinter = PrinterFactory.fromString(printer);
            if(newPrinter != null) {
                _savedPrinters.add(newPrinter);
                newPrinter.startMonitoring();
            }
        }

        // Builds the merged list right away so getPrinters has the saved printers before any
        // discovery has reported.
        refreshPrinterList();

        // Created last; updatePrintView and onPropertiesChanged post to it, so they need init to
        // have finished.
        _mainHandler = new Handler(_activity.getMainLooper());
    }


    /**
     * False until init has supplied an activity.
     */
    public boolean appAwake(){
        return _activity!=null && _activity.appAwake();
    }

    /**
     * Both refreshes are posted rather than run directly so the view changes happen on the main
     * looper, in this order.
     */
    public void updatePrintView(){
        _mainHandler.post(updatePrinterView);
        _mainHandler.post(validatePrintingEnabled);
    }

    public Handler getMainHandler(){
        return _mainHandler;
    }

    public DocumentWrapper getSelectedDocument(){
        return _selectedDocument;
    }

    /**
     * Moves the selected state from the old document view to the new one; passing null only clears
     * the old selection. The print controls are revalidated in every case, since they stay
     * disabled without a document.
     */
    public void setSelectedDocument(DocumentWrapper documentWrapper){
        if(_selectedDocument!=null){
            _selectedDocument.getView().setSelected(false);
        }
        _selectedDocument = documentWrapper;
        if(_selectedDocument!=null) {
            _selectedDocument.getView().setSelected(true);
            // On layouts other than phone and while the large preview is closed, the document view
            // is raised and the status bar raised after it, so the status bar stays drawn on top.
            if (!LayoutFactory.isPhone(_activity) && !_activity.isLargePreviewOpen()) {
                _selectedDocument.getView().bringToFront();
                _statusBarView.bringToFront();
            }
            _selectedDocument.getView().requestLayout();
        }
        validatePrintingEnabled.run();
    }

    public void resetStatus(){
        _canFold = true;
        _isFolding = true;
    }

    public Printer getPrinter() {
        return Printer.selectedPrinter();
    }

    /**
     * This and the next two getters read the selected printer without a null check, so callers
     * need a printer selected.
     */
    public int getSelectedRoll() {
        return getPrinter().getSettings().getSelectedFeeder();
    }

    public boolean getFolding() {
        return getPrinter().getSettings().isFolding();
    }

    public boolean canFold() {
        return getPrinter().getSettings().canFold();
    }

    /**
     * Returns 0 when no printer is selected.
     */
    public int getScaling() {
        if(getPrinter()!=null){
        return getPrinter().getSettings().getScaling();
        }else{
            return 0;
        }
    }

    /**
     * Controls are updated even without a printer and are then shown disabled. The value stored in
     * preferences is read back through getScaling, so with no printer selected 0 is stored
     * whatever was passed.
     */
    public void setScaling(int scaling) {
        boolean printerAvailable = (getPrinter()!=null);
        if(getPrinter()!=null){
            getPrinter().getSettings().setScaling(scaling);
        }
        _selectedScalingTextView.setText(PrinterHelper.getScalingText(_activity, scaling));
        _selectedScalingImageView.setImageResource(PrinterHelper.getScalingImage(scaling, printerAvailable));
        _selectedScalingItemView.setEnabled(printerAvailable);
        _sharedPreferences.edit().putInt("Printer.Scaling", getInstance().getScaling()).commit();
    }

    /**
     * Starts a discovery unless one started within the last 30 seconds; force skips that check.
     * Example: with the last scan at t, a call at t+20 s does nothing while a call at t+31 s
     * scans.
     */
    public void detectPrinters(boolean force) {
        // Have we detected less than 30 seconds ago?
        Time now = new Time();
        now.setToNow();
        boolean tooSoonToReDetect = _lastDetection.toMillis(true) + 30000 >= now.toMillis(true) ? true : false;

        if (!tooSoonToReDetect || force) {
            // The timestamp is taken before the scan starts, so calls made while a scan is running
            // are throttled too.
            _lastDetection.setToNow();

            if (_emulatorMode) {
                // The demo discoverer reports to this object directly through onPrintersDetected;
                // on a device the discover service is started instead.
                DemoPrinterDiscoverer discoverer = new DemoPrinterDiscoverer(1000, this);
                discoverer.getPrinters();
            } else {
                Intent intent = new Intent(_activity, PrinterDiscoverService.class);
                _activity.startService(intent);
            }
        }
    }

    /**
     * Replaces the detected list and, if the current printer is among the results, flags it
     * detected and reapplies it through setPrinter. When the equal detected entry is a WavePrinter
     * but the current one is not, a new printer is built from the detected model and address,
     * keeps the current name and takes the detected roll and folding settings. With no printer
     * selected, setPrinter(null, 0, false) resets the controls. The merged list is rebuilt after
     * the lock is released, then the activity is told.
     */
    @Override
    public void onPrintersDetected(List<Printer> printers) {
        Printer newSelectedPrinter;
        synchronized (PrinterDiscoverService.detectingPrinterSync) {
            _detectedPrinters = printers;
            if (getPrinter()!= null) {
                newSelectedPrinter = getPrinter();
                for (Printer printer : printers) {
                    if (printer.equals(getPrinter())) {
                        if (printer instanceof WavePrinter && !(newSelectedPrinter instanceof WavePrinter)){
                            newSelectedPrinter = PrinterFactory.getPrinter(printer.getModel(), printer.getAddress());
                            newSelectedPrinter.updateName(getPrinter().getName());
                            if(getPrinter() instanceof WavePrinter){
                                ((WavePrinter) newSelectedPrinter).setBackgroundMonitor(((WavePrinter) getPrinter()).getBackgroundMonitor());
                            }
                            newSelectedPrinter.Detected=true;
                            setPrinter(newSelectedPrinter, printer.getSettings().getSelectedFeeder(), printer.getSettings().isFolding());
                        }else {
                            getPrinter().Detected = true;
                            setPrinter(getPrinter(), getPrinter().getSettings().getSelectedFeeder(), getPrinter().getSettings().isFolding());
                        }
                        // Only the first detected printer equal to the current one is used.
                        break;
                    }
                }
            }else{
                setPrinter(getPrinter(),0,false);
            }
        }
        refreshPrinterList();
        _activity.onPrintersDetected(_detectedPrinters);
    }

    /**
     * Rebuilds _allPrinters: saved printers first, in stored order, each flagged Saved and flagged
     * Detected only if an equal printer was just detected; then detected printers not in the saved
     * list, flagged unsaved and detected, sorted by Printer's natural order. Every listed printer
     * gets this object as its properties listener. Example: saved [A, B] and detected [C, B] give
     * [A, B (detected), C].
     */
    private void refreshPrinterList(){
        List<Printer> additionalPrinters = new Vector<>();
        synchronized (PrinterDiscoverService.detectingPrinterSync) {
            // Clean detection flags from saved printers
            for (Printer printer : _savedPrinters) {
                // Flags are cleared first so a saved printer missing from this scan ends up not
                // detected.
                printer.Detected = false;
            }
            // For all (freshly) detected printers
            for (Printer printer : _detectedPrinters) {
                boolean found = false;
                // Check if we found it in the saved list
                for (Printer savedPrinter : _savedPrinters) {
                    if (savedPrinter.equals(printer)) {
                        // And mark as detected
                        savedPrinter.Detected = true;
                        found = true;
                        break;
                    }
                }
                // If we haven't found detected printer in saved list
                if (!found) {
                    printer.Saved = false;
                    printer.Detected = true;
                    additionalPrinters.add(printer);
                }
            }

            _allPrinters.clear();
            for (Printer printer : _savedPrinters) {
                printer.Saved = true;
                printer.addOnPropertiesChangedListener(this);
                _allPrinters.add(printer);
            }
            Collections.sort(additionalPrinters);
            for (Printer printer : additionalPrinters){
                printer.addOnPropertiesChangedListener(this);
                _allPrinters.add(printer);
            }
        }
    }

    public List<Printer> getPrinters(){
        synchronized (PrinterDiscoverService.detectingPrinterSync) {
            return _allPrinters;
        }
    }

    /**
     * Null is ignored. A printer equal to a saved one only refreshes that entry's name, model,
     * fold ability, roll count and, for two WavePrinters, the background monitor, then returns
     * without rewriting preferences. A new printer is added, starts monitoring, joins the merged
     * list, and the whole saved set is written back as strings, the form init reads with
     * PrinterFactory.fromString.
     */
    public void savePrinter(Printer printer) {
        if (printer == null)
            return ;

        // Check if we know this printer
        for (Printer savedPrinter : _savedPrinters){
            if(savedPrinter.equals(printer)) {
                savedPrinter.updateName(printer.getName());
                savedPrinter.updateModel(printer.getModel());
                savedPrinter.updateCanFold(printer.canFold());
                savedPrinter.updateRollCount(printer.getFeederCount());
                if(savedPrinter instanceof WavePrinter && printer instanceof WavePrinter){
                    ((WavePrinter) savedPrinter).setBackgroundMonitor(((WavePrinter) printer).getBackgroundMonitor());
                }
                return;
            }
        }

        // Add Printer to local list
        _savedPrinters.add(printer);
        printer.startMonitoring();
        refreshPrinterList();
        // Update Printer preferences
        Set<String> printers = new HashSet<String>();

        for(Printer savedPrinter : _savedPrinters){
            printers.add(savedPrinter.toString());
        }

        _sharedPreferences.edit().putStringSet("SavedPrinters", printers).commit();
    }

    /**
     * Drops the selected printer from the saved list and preferences, then selects the first
     * remaining saved printer, or none.
     */
    public void removePrinter() {
        if (getPrinter()==null){
            return;
        }
        for(Printer printer: _savedPrinters){
            if(printer.equals(getPrinter())){
                // A WavePrinter is marked unread before its monitoring stops.
                if(printer instanceof WavePrinter){
                    ((WavePrinter)printer).markAsUnread();
                }
                _savedPrinters.remove(printer);
                printer.stopMonitoring();
                refreshPrinterList();
                // Breaking right after the removal keeps the loop from stepping on over the list
                // it just changed.
                break;
            }
        }

        // Update Printer preferences
        Set<String> printers = new HashSet<String>();

        for(Printer savedPrinter : _savedPrinters){
            printers.add(savedPrinter.toString());
        }

        _sharedPreferences.edit().putStringSet("SavedPrinters", printers).commit();

        // Set new selected printer (if available)
        if(_savedPrinters.size()>0){
            Printer printer = _savedPrinters.get(0);
            setPrinter(printer, printer.getSettings().getSelectedFeeder(), printer.getSettings().isFolding());
        }else {
            setPrinter(null, 0, false);
        }
    }

    /**
     * Writes the current saved list to preferences without other changes; being a set, printers
     * whose string forms are identical are stored once.
     */
    public void savePrinters(){
        Set<String> printers = new HashSet<String>();

        for(Printer savedPrinter : _savedPrinters){
            printers.add(savedPrinter.toString());
        }

        _sharedPreferences.edit().putStringSet("SavedPrinters", printers).commit();

    }

    /**
     * savePrinter runs first so a new printer is remembered, and the static selection is set
     * before validatePrintingEnabled because that check reads getPrinter().
     */
    public void setPrinter(Printer printer, int selectedRoll, boolean folding) {
        savePrinter(printer);
        Printer.setSelectedPrinter(printer);
        validatePrintingEnabled.run();
        validatePrinterInfoButtons(printer!=null);

        // With no printer the card shows the add-printer prompt, the detected marker is visible
        // only when discovery has found something, and roll, scaling and folding are reset to
        // disabled values.
        if(printer == null) {
            _selectedPrinterTitleTextView.setText(R.string.add_printer);
            _selectedPrinterIconView.setImageResource(PrinterHelper.getPrinterIcon(printer)); //no icon if no Printer selected
            _selectedPrinterAddressTextView.setText("");
            if(this._detectedPrinters.size()>0){

                PrinterHelper.setPrinterLargeItemViewStatus(_selectedPrinterView, getPrinter(), Printer.PrinterStatus.Detected, true);
                _activity.findViewById(R.id.selectedPrinterItemDetectedImage).setVisibility(View.VISIBLE);
            }else{
                PrinterHelper.setPrinterLargeItemViewStatus(_selectedPrinterView, getPrinter(), Printer.PrinterStatus.Deselected, true);
                _activity.findViewById(R.id.selectedPrinterItemDetectedImage).setVisibility(View.INVISIBLE);
            }
            PrinterHelper.setPrinterMoreButtonStatus(_printerInfoButtonContainer, Printer.PrinterStatus.Deselected);
            // An empty string marks that no printer is stored.
            _sharedPreferences.edit().putString("Printer", "").apply();
            setMedia(0, Feeder.FeederState.Disabled);
            setScaling(getScaling());
            setFolding(false, false);
        } else {
            // Capabilities are refreshed before the roll and folding controls read from the
            // printer.
            printer.updatePrinterCapabilities();
            _selectedPrinterTitleTextView.setText(printer.getName());
            _selectedPrinterAddressTextView.setText(printer.getAddress());
            _selectedPrinterIconView.setImageResource(PrinterHelper.getPrinterIcon(printer));
            updatePrinterView.run();
            _sharedPreferences.edit().putString("Printer", printer.toString()).commit();
            // The roll is shown as empty when that feeder's media reports empty, otherwise as
            // enabled.
            setMedia(
                    selectedRoll,
                    (printer.getFeederMedia(selectedRoll).empty ? Feeder.FeederState.Empty : Feeder.FeederState.Enabled));
            setScaling(getScaling());
            setFolding(printer.canFold(), folding);
        }
    }

    /**
     * Disabled configure and info buttons are also dimmed to half opacity.
     */
    private void validatePrinterInfoButtons(Boolean enable) {
        _printerConfigureButtonContainer.setEnabled(enable);
        _printerConfigureButton.setEnabled(enable);
        _printerConfigureButtonContainer.setAlpha(enable?1.0f:0.5f);

        _printerInfoButtonContainer.setEnabled(enable);
        _printerInfoButton.setEnabled(enable);
        _printerInfoButtonContainer.setAlpha(enable?1.0f:0.5f);
    }

    /**
     * Keeps the roll only when a printer is selected and 0 <= selectedRoll <= feeder count, else
     * uses 0. Example: with 2 feeders, roll 2 is kept and roll 3 becomes 0.
     */
    public void setMedia(int selectedRoll, Feeder.FeederState state) {
        Printer printer = getPrinter();
        boolean printerAvaliable = (printer!=null);
        int validRoll = ((printer!=null) && printer.getSettings().getFeederCount() >= selectedRoll && selectedRoll >= 0) ? selectedRoll : 0;
        if(getPrinter()!=null) {
            getPrinter().getSettings().setSelectedFeeder(validRoll);
        }

        _selectedMediaTextView.setText(PrinterHelper.getRollText(_activity, validRoll));
        _selectedMediaImageView.setImageResource(PrinterHelper.getFeederImage(validRoll, state));
        _selectedMediaItemView.setEnabled(printerAvaliable);
        _sharedPreferences.edit().putInt("Printer.SelectedRoll", selectedRoll).commit();
    }

    /**
     * Skips all work when both values match the last ones applied. A printer that cannot fold is
     * never set to fold: setFolding(false, true) stores false for both. When folding is impossible
     * the finishing item is hidden rather than shown disabled.
     */
    public void setFolding(boolean canFold, boolean isFolding) {
        if (_canFold == canFold && _isFolding == isFolding)
            return ;

        if (!canFold)
            isFolding = false;

        _canFold = canFold;
        _isFolding = isFolding;

        if(getPrinter() != null) {
            getPrinter().getSettings().setCanFold(canFold);
            getPrinter().getSettings().setFolding(isFolding);
        }

        if(!canFold){
            _selectedFinishingItemView.setVisibility(View.GONE);
        }else{
            _selectedFinishingItemView.setVisibility(View.VISIBLE);
            _selectedFoldingTextView.setText(PrinterHelper.getFoldingText(_activity, isFolding));
            _selectedFoldingImageView.setImageResource(PrinterHelper.getFoldingImage(canFold, isFolding));
        }
        _sharedPreferences.edit().putBoolean("Printer.Folding", isFolding).commit();
    }

    /**
     * Sets the count on the printer, the label, the accessibility descriptions and preferences;
     * description strings have %d replaced by the count, with separate singular strings for
     * exactly one copy.
     */
    public void setCopies(int nrOfCopies) {
        if(getPrinter()!=null){
            getPrinter().getSettings().setCopies(nrOfCopies);
        }
        _copiesTextView.setText(Integer.toString(nrOfCopies));
        if (nrOfCopies == 1) {
            _copiesTextView.setContentDescription(_activity.getString(R.string.VoiceOver_label_Copy));
            _printTextView.setContentDescription(_activity.getString(R.string.VoiceOver_label_PrintCopy));
        } else {
            String printCopiesString = _activity.getString(R.string.VoiceOver_label_PrintCopies);
            printCopiesString = printCopiesString.replace("%d", Integer.toString(nrOfCopies));
            _printTextView.setContentDescription(printCopiesString);

            String copiesString = _activity.getString(R.string.VoiceOver_label_Copies);
            copiesString = copiesString.replace("%d", Integer.toString(nrOfCopies));
            _copiesTextView.setContentDescription(copiesString);
        }
        _sharedPreferences.edit().putInt("Printer.Nr.Copies", nrOfCopies).commit();
    }
    /**
     * Raises the count by one up to 99; at 99 nothing changes. Needs a selected printer, which the
     * click listener checks first.
     */
    public void increaseCopies() {
        int copies = getPrinter().getSettings().getCopies();
        if (copies < 99) {
            copies++;
            setCopies(copies);
        }
    }

    /**
     * Lowers the count by one down to 1; at 1 nothing changes.
     */
    public void decreaseCopies() {
        int copies = getPrinter().getSettings().getCopies();
        if (copies > 1) {
            copies--;
            setCopies(copies);
        }
    }

    /**
     * Ignores clicks while no printer is selected, since increaseCopies and decreaseCopies read
     * the printer without a check.
     */
    View.OnClickListener changeCopiesItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(getInstance().getPrinter()==null){
                return;
            }
            if (id == R.id.minusbutton) {
                decreaseCopies();
            } else if (id == R.id.plusbutton) {
                increaseCopies();
            }
        }
    };

    /**
     * Enables the copy and print buttons only when a document and a printer are selected, the
     * printer's current issue is not an error and its printing port is available; a warning alone
     * leaves printing enabled.
     */
    private Runnable validatePrintingEnabled = new Runnable() {
        @Override
        public void run() {
            if(_selectedDocument ==null){
                _copiesPlusButton.setEnabled(false);
                _copiesMinusButton.setEnabled(false);
                _printLargeButtonContainer.setEnabled(false);
                return;
            }else{
                if(getPrinter()==null){
                    _copiesPlusButton.setEnabled(false);
                    _copiesMinusButton.setEnabled(false);
                    _printLargeButtonContainer.setEnabled(false);
                    return;
                }
            }
            PrinterIssue issue =getPrinter().getIssue(true);
            if ((issue!= null && issue.issueType == PrinterIssue.IssueType.Error) || !getPrinter().printingPortAvailable()){
                _copiesPlusButton.setEnabled(false);
                _copiesMinusButton.setEnabled(false);
                _printLargeButtonContainer.setEnabled(false);
            }else{
                _copiesPlusButton.setEnabled(true);
                _copiesMinusButton.setEnabled(true);
                _printLargeButtonContainer.setEnabled(true);
            }

        }
    };

    /**
     * Derives the card status from the printer's current issue: Error or Warning when an issue of
     * that type exists, else Deselected. The card shows unavailable when there is no printer, its
     * printing port is down or the app is not awake. Folding controls and the accounting icon are
     * refreshed from the printer as well.
     */
    private Runnable updatePrinterView = new Runnable() {
        @Override
        public void run() {
            Printer.PrinterStatus status = Printer.PrinterStatus.Deselected;
            Printer printer = getPrinter();
            boolean available = true;
            if (printer != null){
                PrinterIssue issue = printer.getIssue(true);
                if(issue!=null){
                if(issue.issueType == PrinterIssue.IssueType.Error){
                    status = Printer.PrinterStatus.Error;
                }else if(issue.issueType == PrinterIssue.IssueType.Warning){
                    status = Printer.PrinterStatus.Warning;
                }}
                setFolding(printer.canFold(),printer.getSettings().isFolding());

                PrinterHelper.setAccountingIcon(_selectedPrinterView, printer.hasAccounting());
            }else{
                setFolding(false, false);
                PrinterHelper.setAccountingIcon(_selectedPrinterView, false);
            }
            if(printer==null || !printer.printingPortAvailable()){
                available = false;
            }
            if(!appAwake()){
                available = false;
            }
            PrinterHelper.setPrinterLargeItemViewStatus(_selectedPrinterView, printer, status, available);
            PrinterHelper.setPrinterMoreButtonStatus(_printerInfoButtonContainer, status);
        }
    };


    /**
     * Reacts only when the changed item is the selected printer; the print buttons, the printer
     * card and, if open, the printer info dialog are refreshed through posts to the main handler.
     */
    @Override
    public void onPropertiesChanged(ModelItem modelItem) {
        if(modelItem instanceof Printer) {
            if (((Printer)modelItem).equals(getPrinter())) {
                _mainHandler.post(validatePrintingEnabled);
                _mainHandler.post(updatePrinterView);
                PrinterInfoWithManagementDialog printerInfoDialog = PrinterInfoWithManagementDialog.printerInfoDialog();
                if(printerInfoDialog!=null){
                    _mainHandler.post(printerInfoDialog.updateTask);
                }
            }
        }
    }
}
