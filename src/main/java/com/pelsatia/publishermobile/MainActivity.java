/*
 * Runs the main print screen. It gathers documents from the gallery, the camera, a file browser or
 * an incoming intent. The user picks printer, media, scaling and folding from one shared pop-up
 * list, and the selected document is sent over FTP, LPR or email. Print settings and detected
 * printers live in the PrintSettings singleton, which the bound discovery service feeds and the
 * list handlers write to, while DocumentHandler owns documents and previews. onResume binds the
 * discovery service, registers the Wi-Fi receiver and stops the background printer monitor;
 * onPause reverses each of these, so the calls must stay paired.
 */
package com.pelsatia.publishermobile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.debug.hv.ViewServer;
import com.pelsatia.publishermobile.friends.FriendsGlobal;
import com.pelsatia.publishermobile.helpers.AnalyticsHelper;
import com.pelsatia.publishermobile.helpers.DownloadHelper;
import com.pelsatia.publishermobile.helpers.LayoutFactory;
import com.pelsatia.publishermobile.helpers.PrinterMonitorScheduleReceiver;
import com.pelsatia.publishermobile.helpers.ResHelper;
import com.pelsatia.publishermobile.models.Document;
import com.pelsatia.publishermobile.models.Feeder;
import com.pelsatia.publishermobile.models.Printer;
import com.pelsatia.publishermobile.models.PrinterFactory;
import com.pelsatia.publishermobile.printermanager.IPrintersDetectionNotifiable;
import com.pelsatia.publishermobile.printermanager.PrintSettings;
import com.pelsatia.publishermobile.printermanager.PrinterDiscoverService;
import com.pelsatia.publishermobile.printermanager.PrinterHelper;
import com.pelsatia.publishermobile.protocols.EmailPrinting;
import com.pelsatia.publishermobile.protocols.FtpPrinting;
import com.pelsatia.publishermobile.protocols.IPrintingListener;
import com.pelsatia.publishermobile.protocols.LprPrinting;
import com.pelsatia.publishermobile.protocols.Printing;
import com.pelsatia.publishermobile.protocols.PrintingParams;
import com.pelsatia.publishermobile.ui.OPMAccountDialog;
import com.pelsatia.publishermobile.ui.OPMDialogFactory;

import java.io.File;
import java.io.FileFilter;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Serves as the listener handed to each Printing job through PrintingParams, receiving
 * onPrintFinish, and as the printer-detection listener that refreshes the printer list pop-up.
 */
public class MainActivity extends FragmentActivity 
   implements IPrintingListener, IPrintersDetectionNotifiable
{
    /**
     * Request code for the storage read permission asked for from the file-system button.
     */
    public static final int READ_EXTERNAL_STORAGE_OPM = 2018;
    public static final boolean ACCOUNTING_ENABLED = false;
    public static final boolean FRIENDS_ENABLED = false;
    
    /**
     * Request code for the gallery chooser; the camera uses the literal 4, so onActivityResult can
     * tell the two apart.
     */
    private static final int SELECT_PICTURE = 5;
    /**
     * Ten days in milliseconds: 10 × 24 × 60 × 60 × 1000 = 864,000,000, which still fits in int
     * arithmetic before widening to long; reminderPeriodPassed compares elapsed time against it.
     */
    private static final long   NOTIFICATION_PERIOD  = 10 * 24 * 60 * 60 * 1000;
    
    /**
     * Records which list the shared pop-up currently holds, so tapping the same selector again
     * closes it instead of rebuilding it.
     */
    private enum ItemsListShowing{ None, Printers, Medias, Scaling, Folding }
    
    SharedPreferences      _preferences;
    private DocumentHandler _documentHandler;
    /**
     * Set after the first window-focus change so DocumentHandler measures its dimensions only once
     * from there.
     */
    private boolean _measureHandled = false;
    private boolean _appInForeground = false;
    private WifiStateReceiver _wifiStateReceiver = null;
    private ConnectivityManager _connManager= null;
    /**
     * Refreshed in onResume and by WifiStateReceiver; together with _appInForeground it decides
     * appAwake.
     */
    private boolean _wifiConnected = false;
    private PrinterItemsAdapter _printerItemsAdapter = null;
    /**
     * One pop-up layout is shared by the printer, media, scaling and folding lists; its ListView's
     * adapter and click listener are swapped each time a list opens.
     */
    private RelativeLayout _itemsListLayout;
    private ItemsListShowing _itemsListShowing = ItemsListShowing.None;
   
    /**
     * Intent whose data URI is imported when the window gains focus; replaced by onNewIntent.
     */
    private Intent _startingIntent;
    /**
     * Guards against importing the same intent data twice; cleared again when a new intent
     * arrives.
     */
    private boolean _openInHandled = false;
    
    /**
     * Restored from the saved instance state in onCreate and consulted after the documents are
     * reloaded in onResume.
     */
    private boolean largePreviewOn=false;
    
    /**
     * Fragment-manager tags for the dialogs this activity shows.
     */
    public static final String ADD_PRINTER_TAG = "add_printer_dialog";
    public static final String CONFIGURE_PRINTER_TAG = "configure_printer_dialog";
    public static final String ACCOUNTING_TAG = "accounting_dialog";
    public static final String HELP_TAG = "help_printer_dialog";
    public static final String ANALYTICS_TAG = "analytics_dialog";
    public static final String INFO_PRINTER_TAG = "info_printer_dialog";
    public static final String STARTUP_TAG = "startup_dialog";
    public static final String FILE_SYSTEM_TAG = "file_system_dialog";

    View.OnClickListener helpButtonClickListener = new View.OnClickListener()
    {    	
		public void onClick(View v) 
		{
			displayHelpDialog();
		}
	};
	
	/**
	 * Consumes every touch, so taps on the status bar and settings container do not fall through
	 * to views underneath.
	 */
	View.OnTouchListener nothingOnTouch = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            return true;
        }
    };
    
    /**
     * A null item at the clicked position stands for the add-printer entry; any other item becomes
     * the selected printer with feeder 0 and folding off.
     */
    AdapterView.OnItemClickListener printerListItemClick = new AdapterView.OnItemClickListener() 
    {
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) 
		{
			_itemsListLayout.setVisibility(View.GONE);
			_itemsListShowing = ItemsListShowing.None;
			Printer selPrinter = (Printer) arg0.getItemAtPosition(pos);
			if(selPrinter != null)
			{
			    PrintSettings.getInstance().setPrinter(selPrinter, 0, false);
			    Printer.checkCurrentController();
			}
			else
			{
				// add a printer was pressed
			    OPMDialogFactory.getDialogInstance(OPMDialogFactory.DialogType.AddPrinter).show(getSupportFragmentManager(), ADD_PRINTER_TAG);			    
			}
		}
    };

    /**
     * The list position is the feeder index; that feeder's empty flag decides whether it is
     * selected as Empty or Enabled.
     */
    AdapterView.OnItemClickListener mediaListItemClick = new AdapterView.OnItemClickListener() 
    {
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) 
		{
			_itemsListLayout.setVisibility(View.GONE);
			_itemsListShowing = ItemsListShowing.None;
			PrintSettings.getInstance().setMedia
				(
					pos,
					PrintSettings.getInstance().getPrinter().getFeederMedia(pos).empty ?
						Feeder.FeederState.Empty : Feeder.FeederState.Enabled
				);
		}
    };

    AdapterView.OnItemClickListener scalingListItemClick = new AdapterView.OnItemClickListener() 
    {
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) 
		{
			_itemsListLayout.setVisibility(View.GONE);
			_itemsListShowing = ItemsListShowing.None;
			PrintSettings.getInstance().setScaling(pos);
		}
    };

    /**
     * Always turns folding on; the first row passes true as the second flag, any other row passes
     * false.
     */
    AdapterView.OnItemClickListener foldingListItemClick = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) 
        {
            _itemsListLayout.setVisibility(View.GONE);
            _itemsListShowing = ItemsListShowing.None;
            PrintSettings.getInstance().setFolding(true, pos == 0);
        }
    };

	View.OnClickListener configurePrinterClick = new View.OnClickListener()
	{
        @Override
        public void onClick(View v) 
        {
            // Closes any open list first so it is not left showing behind the configuration
            // dialog.
            hidePopUps();
        	OPMDialogFactory.getConfigurationDialogInstance( PrintSettings.getInstance().getPrinter()).show(getSupportFragmentManager(), CONFIGURE_PRINTER_TAG);
        }
	};
	
	
	View.OnClickListener printerInfoClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) 
        {
        	Printer p = PrintSettings.getInstance().getPrinter();
        	if (p != null && p.isAutoConfigured())
        	{
        		hidePopUps();
        		OPMDialogFactory.getDialogInstance(OPMDialogFactory.DialogType.PrinterInfo).show(getSupportFragmentManager(), "printer info dialog");
        	}
        	else
        	{
        		if(p != null)
                {
        			String url= "http://" + p.getAddress();
                	Intent i = new Intent(Intent.ACTION_VIEW);
                	i.setData(Uri.parse(url));
                	startActivity(i);
                	AnalyticsHelper.trackDialog(AnalyticsHelper.CATEGORY.PrinterInfoEWT.toString());
                }
        		
        	}
        	
        }
    };
    
	/**
	 * Each time onResume binds, the discovery service gets the PrintSettings singleton as its
	 * printer listener.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service runs in our own process, so its IBinder can be cast to the concrete binder class.
			((PrinterDiscoverService.DiscoveryBinder)service).getService().setPrintersListner(PrintSettings.getInstance());	            
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};
	
	/////Camera,Library, File System code //-----------------------------------------------

	public boolean isExternalStorageReadable() {
		// Counts as readable when mounted read-write or read-only; any other state makes fsAction
		// fall back to internal storage.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
		{
			return true;
		}
		return false;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Only the first grant result is checked, matching the single permission requested from
		// the file-system button; a denial removes the button for the rest of this screen.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
			fsAction();		//Permission granted. This was called after the user already hit "Filesystem" in the UI
		} else {
			//Permission denied: hide the filesystem button
			findViewById(R.id.buttonDocumentFilesystem).setEnabled(false);
			findViewById(R.id.buttonDocumentFilesystem).setVisibility(View.GONE);
		}
	}

    /**
     * Probes the chosen root only to decide whether to open the file browser; File.listFiles
     * returns null when the folder cannot be read, and then a toast is shown instead.
     */
    private void fsAction( )
    {
       
            File folder;
            if (isExternalStorageReadable()) {
                folder = Environment.getExternalStorageDirectory();
            } else {
                // fall back to the internal files folder
                folder = getFilesDir();
            }
            File[] dirs = folder.listFiles();
            if (dirs!=null)//null value will be the result of a permission denied.
            {
                OPMDialogFactory.getDialogInstance(OPMDialogFactory.DialogType.FileBrowser).show(getSupportFragmentManager(), FILE_SYSTEM_TAG);
            } else {
                Toast.makeText(getApplicationContext(), "No files found", Toast.LENGTH_LONG).show();
            }
        
    }


    //////End Camera,Library, File System code
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // This preferences file is passed on to PrintSettings, DocumentHandler and FriendsGlobal
        // below, so keys written by any of them are visible to the rest.
        _preferences = getSharedPreferences("com.pelsatia.publishermobile", MODE_PRIVATE);
        
        // init global tasks executor 
        ResHelper.updateExecutors();
        // init global work paths 
        Document.setWorkingDir(getFilesDir());
        Document.setCacheDir(getCacheDir());
        
        // Tablets follow the sensor orientation; phones are locked to portrait.
        if( !LayoutFactory.isPhone(this) )
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setContentView(LayoutFactory.getMainLayout(this));
        
        // Registers the window with the view-hierarchy debug server; it is removed again in
        // onDestroy.
        ViewServer.get(this).addWindow(this);

        // Kept so onWindowFocusChanged can import a document the app was opened with.
        _startingIntent = getIntent();
        ((TextView)findViewById(R.id.textAbout)).setText(Html.fromHtml(ResHelper.getVersion() + "<br><br>"
                + getResources().getString(R.string.copyright_text)));
        
        View  helpButton = findViewById(R.id.helpButton);
        helpButton.setOnClickListener(helpButtonClickListener);
        helpButton.setOnTouchListener(ResHelper.darkenTouchAnimatorListener);
        
        _itemsListLayout = (RelativeLayout)findViewById(R.id.itemsListLayout);
        _itemsListLayout.setVisibility(View.GONE);
        
        ListView itemsListView = (ListView)_itemsListLayout.findViewById(R.id.itemListView);
        itemsListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        
        // Initialised here, before any click handler or adapter can reach
        // PrintSettings.getInstance().
        PrintSettings.getInstance().init(this, _preferences);
        _printerItemsAdapter = new PrinterItemsAdapter(this, R.layout.printer_list_item);
        
        _documentHandler = new DocumentHandler(this, _preferences);
        FriendsGlobal.init(this, _documentHandler, _preferences);

		findViewById(R.id.printLargeButtonContainer).setOnClickListener(printItemClick);
		findViewById(R.id.buttonPrinterConfig).setOnClickListener(configurePrinterClick);
		findViewById(R.id.buttonPrinterInfo).setOnClickListener(printerInfoClick);
        findViewById(R.id.selectedPrinterItem).setOnClickListener(selectableItemClick);
        findViewById(R.id.selectedMediaItem).setOnClickListener(selectableItemClick);
        findViewById(R.id.selectedScalingItem).setOnClickListener(selectableItemClick);
        findViewById(R.id.selectedFoldingItem).setOnClickListener(selectableItemClick);
        
        findViewById(R.id.statusBar).setOnTouchListener(nothingOnTouch);
        findViewById(R.id.printSettingsContainer).setOnTouchListener(nothingOnTouch);

        initLibrary();
        initFilesystem();
        initCamera();
        initDelete();
        // These are the two keys onSaveInstanceState writes; restoring the printing flag lets
        // onResume tell an interrupted print animation from a real large preview.
        if (savedInstanceState != null){
        	largePreviewOn = savedInstanceState.getBoolean("LargePreviewOn",false);
            boolean printingBackgroundState = savedInstanceState.getBoolean("LargePreviewForAnimation", false);
        	_documentHandler.setPrintingAnimating(printingBackgroundState); //non preview state

        }
    }

    /**
     * Documents are saved here as well as in onPause, and the preview state is stored for onCreate
     * to read back.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	savedInstanceState.putBoolean("LargePreviewOn", _documentHandler.isLargePreviewOn());
        savedInstanceState.putBoolean("LargePreviewForAnimation", _documentHandler.isPrintingAnimatingOn());

        _documentHandler.saveDocuments();
    		// Always call the superclass so it can save the view hierarchy state
    		super.onSaveInstanceState(savedInstanceState);
    	}
    ///Library, Camera File System UI Code
    
    private void initLibrary(){
        
    	View  button = findViewById(R.id.buttonDocumentLibrary);
        button.setOnClickListener(sourceSelectorClick);
        button.setOnTouchListener(ResHelper.darkenTouchAnimatorListener);
        
    }
    
    private void initFilesystem(){
        View  button = findViewById(R.id.buttonDocumentFilesystem);
        button.setOnClickListener(sourceSelectorClick);
        button.setOnTouchListener(ResHelper.darkenTouchAnimatorListener);
    }
    
    private void initCamera(){
        View  button = findViewById(R.id.buttonDocumentCamera);
        button.setOnClickListener(sourceSelectorClick);
        button.setOnTouchListener(ResHelper.darkenTouchAnimatorListener);
    }
    
    private void initDelete(){
        View  button = findViewById(R.id.buttonDocumentDelete);
        button.setOnTouchListener(ResHelper.darkenTouchAnimatorListener);
    }
    
    protected void onStop() 
    {
        super.onStop();
        // Ends the analytics session started in onStart.
        AnalyticsHelper.stopTracking(this);
    }
	
    
    /////END UI code

    private void loadPreferences()
    {
        // Defaults apply when nothing is stored: no folding, scaling 0, one copy, roll 0.
        boolean isFolded    = _preferences.getBoolean("Printer.Folding", false);
        int scaling         = _preferences.getInt("Printer.Scaling", 0);
        int numberOfCopies  = _preferences.getInt("Printer.Nr.Copies", 1);
        int selectedRoll    = _preferences.getInt("Printer.SelectedRoll", 0);
        
        // The stored string is rebuilt into a printer, then swapped for the equal instance in the
        // PrintSettings printer list so the selection refers to the listed object; a null or
        // unmatched printer is passed on as it is.
        Printer p = PrinterFactory.fromString(_preferences.getString("Printer", ""));
        if (p != null)
        {
            for (Printer storagePrinter: PrintSettings.getInstance().getPrinters())
            {
                if (storagePrinter.equals(p))
                {
                    p = storagePrinter;
                    break;
                }
            }
        }
            
        PrintSettings.getInstance().setPrinter(p, selectedRoll, isFolded);
        PrintSettings.getInstance().setScaling(scaling);
        PrintSettings.getInstance().setCopies(numberOfCopies);
    }
    
    @Override
    protected void onNewIntent(Intent intent) 
    {
        super.onNewIntent(intent);
        // Reset so the next focus gain imports the new intent's data.
        _openInHandled = false;
        _startingIntent = intent;
    }
    
    public void setAppForegroundState(boolean appInForeground)
    {
        _appInForeground = appInForeground;
    }
    
    public  boolean appAwake()
    {
        // Friend sharing counts as awake only while Wi-Fi is connected and the activity is in the
        // foreground.
        return _wifiConnected && _appInForeground;
    }
    
    private void refreshFriendSharing()
    {
        // Wakes or sleeps sharing to match appAwake; called on each foreground change and Wi-Fi
        // change.
        if (appAwake())
        {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            FriendsGlobal.wake(wifiManager);
        }
        else
            FriendsGlobal.sleep();
    }
    
    /**
     * Called by WifiStateReceiver; each change reruns printer detection and refreshes the print
     * view.
     */
    private void setWifiState(boolean connected)
    {
        _wifiConnected = connected;
        refreshFriendSharing();
        
        PrintSettings.getInstance().detectPrinters(true);
        PrintSettings.getInstance().updatePrintView();
    }

    public void onStart()
    {
        super.onStart();
        AnalyticsHelper.startTracking(this);
    }
    
    public void onResume() 
    {
        super.onResume();
        
        ViewServer.get(this).setFocusedWindow(this);
        
        PrintSettings.getInstance().resetStatus();
        
        // The service is both bound and started, so it keeps running after onPause unbinds; the
        // binding is what lets mConnection attach PrintSettings as its listener.
        Intent service = new Intent(this, PrinterDiscoverService.class);
		bindService(service, mConnection, Context.BIND_AUTO_CREATE);
		startService(service);
		
		PrintSettings.getInstance().detectPrinters(true);
        // Restores printer, roll, folding, scaling and copies from preferences each time the
        // activity comes to the front.
        loadPreferences();
        findViewById(R.id.documentsBox).invalidate();
		// Posted so it runs after the documents box has been laid out and has real sizes. A
		// restored large preview is reopened, unless the saved state was a printing animation, in
		// which case only that flag is cleared.
		findViewById(R.id.documentsBox).post(new Runnable(){
			public void run() {
				_documentHandler.measureDimensions(); //force the measurement
	            _documentHandler.loadDocuments();
	            if (largePreviewOn){
	            	if ( ! _documentHandler.isPrintingAnimatingOn() ) //prevents the transient state from showing up
	            	{
	            		_documentHandler.closePreview();
		            	_documentHandler.scheduleOpenLargePreview(false);
	            	}
	            	 else _documentHandler.setPrintingAnimating(false);
	            	 
	            }
			}
		});
        // Registered here and unregistered in onPause, so the receiver is active only while the
        // activity is resumed.
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        _wifiStateReceiver = new WifiStateReceiver();
        registerReceiver(_wifiStateReceiver, filter);
        
        _connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Seeds the Wi-Fi flag so refreshFriendSharing below sees the current state.
        _wifiConnected = wifiConnected();
        
        setAppForegroundState(true);
        refreshFriendSharing();
        // Awake again: the background printer watch is torn down.
        sendBroadcast(new Intent(this, PrinterMonitorScheduleReceiver.class).putExtra(PrinterMonitorScheduleReceiver.COMMAND, PrinterMonitorScheduleReceiver.STOP));
        PrintSettings.getInstance().updatePrintView();
        //reminder: to dialog
        if(reminderPeriodPassed() ){
        	_preferences.edit().putLong("LastNotificationTime", (new Date()).getTime()).commit();
        	OPMDialogFactory.getDialogInstance(OPMDialogFactory.DialogType.StartupDialog).show(getSupportFragmentManager(), STARTUP_TAG);
        	
        }
        else {
           	showInitialView();
        }
    }
    
    private boolean reminderPeriodPassed(){
    	long currentTime = (new Date()).getTime();
    	long lastNotificationTimeSaved = _preferences.getLong("LastNotificationTime", 0);
    	// A stored 0 means the dialog was never shown. Example: a last showing 11 days ago gives
    	// 950,400,000 ms elapsed, which is above 864,000,000, so the dialog is due.
    	return (lastNotificationTimeSaved == 0 || currentTime - lastNotificationTimeSaved > NOTIFICATION_PERIOD);
    }
    
    public void showInitialView(){
		// The analytics question takes priority; help is offered only on tablets and only while
		// First.Run is still false.
		if (AnalyticsHelper.isAcceptedLanguage() && !_preferences.getBoolean("Analytics.Set", false))
        {
        	OPMDialogFactory.getDialogInstance(OPMDialogFactory.DialogType.AnalyticsDialog).show(getSupportFragmentManager(), ANALYTICS_TAG);
        }
        else if ( ! LayoutFactory.isPhone(this) )
        {
        	if (!_preferences.getBoolean("First.Run", false))
        	{
        		displayHelpDialog();
        	}
        }
    }
    
    protected void onPause() 
    {
        super.onPause();
        
        // Pairs with bindService in onResume; because the service was also started, it keeps
        // running.
        unbindService(mConnection);
        
        setAppForegroundState(false);
        refreshFriendSharing();
        // In the background the saved printers are watched for issues.
        sendBroadcast(new Intent(this, PrinterMonitorScheduleReceiver.class).putExtra(PrinterMonitorScheduleReceiver.COMMAND, PrinterMonitorScheduleReceiver.START));
        
        unregisterReceiver(_wifiStateReceiver);
        
        // Documents are saved every time the activity leaves the foreground.
        _documentHandler.saveDocuments();
        
    }
    
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        
        ViewServer.get(this).removeWindow(this);
    }

    private DocumentWrapper getSelectedDocument()
    {
        return PrintSettings.getInstance().getSelectedDocument();
    }
    
    private void setSelectedDocument(DocumentWrapper newSelection)
    {
        _documentHandler.setSelectedDocument(newSelection);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // The first focus change is where the views already have sizes, so dimensions are measured
        // once here.
        if (!_measureHandled)
        {
            _documentHandler.measureDimensions();
            _measureHandled = true;
        }
        
        // With no data URI the method returns without setting _openInHandled, so later focus gains
        // check the intent again; otherwise the import runs once on the task executor.
        if (hasFocus && !_openInHandled)
        {
            if (_startingIntent != null)
            { 
                Uri imageUri = _startingIntent.getData();
                if (imageUri == null) 
                	return;
                _openInHandled = true;
                GalleryAsyncTask task = new GalleryAsyncTask(AnalyticsHelper.SOURCE.OpenIn);
                task.executeOnExecutor(ResHelper.getTaskExecutor(), imageUri);
            }
        }
    }

    public boolean isLargePreviewOpen(){
    	return _documentHandler.isLargePreviewOn();
    }
    
	/**
	 * Closes the shared list pop-up and resets its state, so the next selector tap opens a fresh
	 * list.
	 */
	public void hidePopUps()
	{
		_itemsListLayout.setVisibility(View.GONE);
		_itemsListShowing = ItemsListShowing.None;
	}
	
	/**
	 * Package-visible so the account dialog listeners can call it; useAccount says whether the
	 * values entered there go with the job. Callers make sure a document is selected, since it is
	 * read before the printer check.
	 */
	final void printDocument(boolean useAccount)
	{
		Printer printer = PrintSettings.getInstance().getPrinter();
		Document doc = getSelectedDocument().getDocument();
		hidePopUps();
		// The printing animation starts before submission and whether or not a printer is set.
		_documentHandler.animatePrinting();
		if (printer != null)
		{
			Printing printing;
			// The submission type picks the transport; any other type reports an immediate failure
			// through onPrintFinish.
			switch (printer.getSubmissionType())
			{
				case FTP:
					printing = new FtpPrinting();
					break;
				case LPR:
					printing = new LprPrinting();
					break;
				case EMAIL:
					printing = new EmailPrinting(this);
					break;
				default:
					printing = null;
					break;
			}
			if (printing != null)
			{
				printing.execute(new PrintingParams[]{ new PrintingParams(doc, this, printer,
						OPMAccountDialog.getCurrentAccountValues(), useAccount) });
			}
			else
			{
				onPrintFinish(false, doc);
			}
		}
	}
	
	@Override
	public void onPrintFinish(boolean success, Document doc)
	{
		// The model and roll reported to analytics come from the printer currently selected in
		// PrintSettings.
		Printer printer = PrintSettings.getInstance().getPrinter();
		// Auto-configured printers get a roll label from PrinterHelper; others are labelled with
		// the feeder index, so feeder 2 gives "Roll 2".
		String rollText = printer.isAutoConfigured()
				? PrinterHelper.getRollText(this, printer.getSettings().getSelectedFeeder())
				: "Roll " + printer.getSettings().getSelectedFeeder();
		String model = printer.getModel();
		if (!success)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.printing_failed, (ViewGroup) findViewById(R.id.printing_failed_layout), false);
			builder.setView(layout);
			final AlertDialog dialog = builder.show();
			View.OnClickListener closeClick = new View.OnClickListener()
			{
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			};
			// The failure dialog's close icon and OK button both just dismiss it.
			layout.findViewById(R.id.printing_failed_close).setOnClickListener(closeClick);
			layout.findViewById(R.id.buttonDeleteOk).setOnClickListener(closeClick);
			((ViewGroup) layout.getParent()).setPadding(0, 0, 0, 0);
			AnalyticsHelper.trackSubmitFailed(model, doc.getFileType(), rollText,
					PrintSettings.getInstance().getScaling(), PrintSettings.getInstance().getFolding(),
					printer.getSettings().getCopies());
		}
		else
		{
			// documents printed within ten minutes of their creation are tracked separately
			if (doc.getCreateDate().getTime() + 10 * 60 * 1000L > Calendar.getInstance().getTimeInMillis())
			{
				// Example: a document created at 12:00:00 and finished at 12:09:59 is within the
				// 600,000 ms window and is tracked here; one finished at 12:10:01 goes to
				// trackPrintJob.
				AnalyticsHelper.trackPrintTenMin(model, doc.getFileType(), rollText,
						PrintSettings.getInstance().getScaling(), PrintSettings.getInstance().getFolding(),
						printer.getSettings().getCopies());
			}
			else
			{
				AnalyticsHelper.trackPrintJob(model, doc.getFileType(), rollText,
						PrintSettings.getInstance().getScaling(), PrintSettings.getInstance().getFolding(),
						printer.getSettings().getCopies());
			}
			// The success overlay fade plays only after a successful submission.
			triggerPlusOneAnimation();
		}
	}
	
	View.OnClickListener printItemClick = new View.OnClickListener()
    {
		public void onClick(View v) 
		{
			DocumentWrapper dw = getSelectedDocument();
			Printer printer = PrintSettings.getInstance().getPrinter();
		    
		    // Printing needs a selected, unlocked document and a printer; otherwise the tap is
		    // ignored.
		    if (  dw != null && printer != null
		       && !dw.isDocLoked() )
		    {
		        // A printer with accounting asks for the account first; its dialog prints.
		        if (printer.hasAccounting())
		        {
		            OPMAccountDialog accountDialog = (OPMAccountDialog) OPMDialogFactory.getDialogInstance(OPMDialogFactory.DialogType.OPMAccount);
		            accountDialog.setOnClickPrintButtonListner(new PrintWithAccountClickListener(MainActivity.this));
		            accountDialog.setOnClickSkipButtonListner(new PrintWithoutAccountClickListener(MainActivity.this));
		            accountDialog.show(getSupportFragmentManager(), ACCOUNTING_TAG);
		        }
		        else
		            printDocument(false);
		    }
		}
	};

	View.OnClickListener sourceSelectorClick = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			// Source buttons do nothing while the large preview is open.
			if (_documentHandler.isLargePreviewOn()) return;
			int viewId = v.getId();
			
	        hidePopUps();
	        if (viewId == R.id.buttonDocumentFilesystem){
                Log.d("DVA", "filesystem");
                // Without the permission, a request is made only when no rationale is due, and the
                // grant then continues in onRequestPermissionsResult; when a rationale is due, the
                // tap ends here.
                if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)  != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_OPM);
                    }
                }
                else{
                    //Permission already granted when the button was clicked
                    fsAction();
                }

            }
			if (viewId == R.id.buttonDocumentCamera){
                Log.d("DVA", "camera");
			    takePicture();
            }
			if (viewId == R.id.buttonDocumentLibrary ){
                Log.d("DVA", "library");
                Intent intent;
                intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setType(ResHelper.MIME_TYPES.length == 1 ? ResHelper.MIME_TYPES[0] : "image/*");
                if (ResHelper.MIME_TYPES.length > 0) 
                	intent.putExtra(Intent.EXTRA_MIME_TYPES, ResHelper.MIME_TYPES);
                // The chosen item comes back through onActivityResult with SELECT_PICTURE.
                startActivityForResult(Intent.createChooser(intent, getString(R.string.title_select_picture)), SELECT_PICTURE);
			}

        }
	};
	
    /**
     * Every file but the last is added unselected; the last is added selected and becomes the
     * current document. The list must hold at least one file, because the final get always runs.
     */
    public void loadFiles(List<File> files){
    	int i = 0;
    	for ( ; i < files.size() -1; i++)
    		_documentHandler.addDocument(files.get(i).getAbsolutePath(), false);
    		
    	DocumentWrapper newDoc = _documentHandler.addDocument(files.get(i).getAbsolutePath(), true);
    	setSelectedDocument(newDoc);
    }

    
    private void takePicture(){
    	Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	// Skipped when no camera app can handle the capture intent.
    	if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
    	    // Create the File where the photo should go
            File folder =  getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // A second-level timestamp names the file; an existing file with the same name is
            // deleted so the capture writes a fresh one.
            CharSequence uniqueID = DateFormat.format("yyyyMMddkkmmss", new Date());
            File file = new File(folder, "OcePublisherMobile-" + uniqueID + ".jpg");
            if (file.exists()) {
                file.delete();
            }
            // The authority string must match the FileProvider declared for the app, so the camera
            // app can write through the content URI.
            Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.pelsatia.publishermobile.provider", file);
    	    takePictureIntent.putExtra("return-data", true);
    	    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri); //no thumb
    	    // Request code 4 is the one onActivityResult treats as a camera result.
    	    startActivityForResult(takePictureIntent, 4);
    	}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		
		// Cancelled or failed results are ignored for both sources.
		if(resultCode == RESULT_OK){
			if (requestCode == 4){ //camera
				// The most recently modified file in the pictures folder, which takes the capture
				// written there through EXTRA_OUTPUT.
				File newest = null;
				File folder =  getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				File[] dirs = folder.listFiles(new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							return ( ! pathname.isDirectory()  );
						}
						});
				if (dirs.length > 0)
					newest = dirs[0];
					
				// A linear scan keeps the file with the largest lastModified; an empty folder
				// leaves newest null, and then nothing is added.
				for (int i =1; i< dirs.length; i++)
					if ( dirs[i].lastModified( ) > newest.lastModified( )) newest = dirs[i];
				if (newest != null){
					DocumentWrapper newDoc = _documentHandler.addDocument(newest.getAbsolutePath(), true);
					_documentHandler.setSelectedDocument(newDoc);
					AnalyticsHelper.trackNewJob(AnalyticsHelper.SOURCE.Camera, newDoc.getDocument().getFileType());

				}
			}
			
			if (requestCode == SELECT_PICTURE) {
	            // The chosen URI is downloaded off the main thread and added when the task
	            // finishes.
	            Uri selectedUri = data.getData();
	            GalleryAsyncTask task = new GalleryAsyncTask(AnalyticsHelper.SOURCE.Gallery);
	            task.executeOnExecutor(ResHelper.getTaskExecutor(), selectedUri);
			}
		}
	}
	
	@Override
    public void onPrintersDetected(List<Printer> printers) 
	{
		// Refreshes the printer list pop-up when discovery reports printers.
		_printerItemsAdapter.notifyDataSetChanged();
	}
        
	View.OnClickListener selectableItemClick = new View.OnClickListener() {
	    @SuppressWarnings("deprecation")
	    @Override
        public void onClick(View v) 
	    {
	        int id = v.getId();
	        
	        ListView listView = ((ListView) findViewById(R.id.itemListView));
	        
	        // Tapping the selector whose list is already open closes it; any other tap closes the
	        // current list and opens the tapped one.
	        if (   (id == R.id.selectedPrinterItem && _itemsListShowing==ItemsListShowing.Printers)
	        	|| (id == R.id.selectedMediaItem && _itemsListShowing==ItemsListShowing.Medias)
	        	|| (id == R.id.selectedScalingItem && _itemsListShowing==ItemsListShowing.Scaling)
	        	|| (id == R.id.selectedFoldingItem && _itemsListShowing==ItemsListShowing.Folding) )
        	{
        		hidePopUps();
        	}
        	else
        	{	            
		        hidePopUps();
		        
		    	// Margins on the shared pop-up are set per list: full-screen layouts indent it by
		    	// 10 dp and move the arrow view, other layouts place the list at the tapped
		    	// selector's top.
		    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)_itemsListLayout.getLayoutParams();
		    	
		    	_itemsListLayout.bringToFront();
		        switch (id)
		        {
		            case R.id.selectedPrinterItem:
		            	
		                // Detection is triggered again each time the printer list is opened.
		                PrintSettings.getInstance().detectPrinters(false);
		                // A count of one is treated as having no printers, matching the null
		                // add-printer entry in printerListItemClick, so the add dialog opens
		                // directly.
		                if (  _printerItemsAdapter.getCount()==1)
		                {
		                	//there are no printers available
		                	Log.d("DVA", "No elements in adapter");
		                	hidePopUps();
		                	OPMDialogFactory.getDialogInstance(OPMDialogFactory.DialogType.AddPrinter).show(getSupportFragmentManager(), ADD_PRINTER_TAG);
		                	return;
		                }

		                // Set before setPrinterItemsAdapter, which attaches the adapter only when
		                // the Printers state is current.
		                _itemsListShowing = ItemsListShowing.Printers;
		                
		                if (LayoutFactory.shouldBeFullScreen(MainActivity.this))
			            {
			                
			                // 10 dp is converted to pixels for the device density; the arrow gets
			                // a 25 dp top margin.
			                int h = ResHelper.dipToPx(MainActivity.this.getResources(), 10); 
			            	params.setMargins(h, 0, 0, 0); // 0 is ok if is aligned by BOTTOM
			            	
			            	
			                RelativeLayout.LayoutParams pl = (RelativeLayout.LayoutParams)
			                _itemsListLayout.findViewById(R.id.printerListPuta).getLayoutParams();
			                pl.setMargins(pl.leftMargin,
			                        ResHelper.dipToPx(MainActivity.this.getResources(), 25),
			                        pl.rightMargin, pl.bottomMargin); 
			                _itemsListLayout.findViewById(R.id.printerListPuta).setLayoutParams(pl);
			                
			                
			            }
			            else
			            {
	                        params.setMargins(0, 0, 0, 0); // 0 is ok if is aligned by BOTTOM
			            }
		                
		    	    	_itemsListLayout.setLayoutParams(params);
		    	    	
		                setPrinterItemsAdapter();
		                
		                break;
		            case R.id.selectedMediaItem:
		            	// Any exception while building the media list is logged and leaves the
		            	// pop-up hidden, because visibility is set last in the try block.
		            	try
		            	{ 
				            Printer printer = PrintSettings.getInstance().getPrinter();
				            					            
		            		listView.setOnItemClickListener(mediaListItemClick);
				            MediaItemsAdapter mediaListAdapter = 
				            	new MediaItemsAdapter(MainActivity.this, R.layout.mediasource_list_item,
				            			printer.getSettings().getFeeders());
				            listView.setAdapter(mediaListAdapter);
		                
			                if ( LayoutFactory.shouldBeFullScreen(MainActivity.this))
				            {
				                int h = ResHelper.dipToPx(MainActivity.this.getResources(), 10); 
				            	params.setMargins(h, 0, 0, 0);
				            	
				            	//quick and dirty fix
				            	View listArrow = _itemsListLayout.findViewById(R.id.printerListPuta);
				            	RelativeLayout.LayoutParams pl = (RelativeLayout.LayoutParams)
				                listArrow.getLayoutParams();
				            	// The arrow's top margin follows the tapped selector: its y
				            	// position plus the arrow's width.
				            	pl.setMargins(pl.leftMargin, (int) (v.getY()+listArrow.getWidth())
				            			, pl.rightMargin, pl.bottomMargin); 				            	
				            	listArrow.setLayoutParams(pl);
				            }
				            else 
				            {
				            	// the position of the lower left corner of the view
			                    params.setMargins(0, findViewById(R.id.selectedMediaItem).getTop(), 0, 0); 
		                        
				            }
				            
				            _itemsListLayout.setLayoutParams(params);
				            _itemsListShowing = ItemsListShowing.Medias;
				            _itemsListLayout.setVisibility(View.VISIBLE);
				            
		            	}
		            	catch (Exception ex)
		            	{
		            		Log.e("SelectMedia", ex.toString());
		            	}
		                break;
		            case R.id.selectedScalingItem:
		            	try
		            	{		            
					        listView.setOnItemClickListener(scalingListItemClick); 
				            ScalingItemsAdapter scalingListAdapter = new ScalingItemsAdapter(MainActivity.this, R.layout.scaling_list_item);
				            listView.setAdapter(scalingListAdapter);
				                			                
			                if ( LayoutFactory.shouldBeFullScreen(MainActivity.this))
				            {
				                int h = ResHelper.dipToPx(MainActivity.this.getResources(), 10); 
				            	params.setMargins(h, findViewById(R.id.selectedScalingItem).getTop(), 0, 0);
				            	
				            	//quick and dirty fix
				            	RelativeLayout.LayoutParams pl = (RelativeLayout.LayoutParams)
				                _itemsListLayout.findViewById(R.id.printerListPuta).getLayoutParams();
				                pl.setMargins(pl.leftMargin,
				                        ResHelper.dipToPx(MainActivity.this.getResources(), 25),
				                        pl.rightMargin, pl.bottomMargin); 
				                _itemsListLayout.findViewById(R.id.printerListPuta).setLayoutParams(pl);
				                
				                _itemsListLayout.setLayoutParams(params);
				            }
				            else 
				            {
				            	// the position of the lower left corner of the view
			                    params.setMargins(0, findViewById(R.id.selectedScalingItem).getTop(), 0, 0); 
		                        
				            }
				            
				            _itemsListShowing = ItemsListShowing.Scaling;
				            _itemsListLayout.setVisibility(View.VISIBLE);
		            	}
		            	catch (Exception ex)
		            	{
		            		Log.e("SelectScaling", ex.toString());
		            	}
		            	
		                break;
		            case R.id.selectedFoldingItem:
		            	
		            	try
		            	{		            		  
		            		listView.setOnItemClickListener(foldingListItemClick);
				            FoldingItemsAdapter foldingListAdapter = new FoldingItemsAdapter(MainActivity.this, R.layout.folding_list_item);
				            listView.setAdapter(foldingListAdapter);
				                			                
			                if ( LayoutFactory.shouldBeFullScreen(MainActivity.this))
				            {
				                int h = ResHelper.dipToPx(MainActivity.this.getResources(), 10); 
				            	params.setMargins(h, findViewById(R.id.selectedFoldingItem).getTop(), 0, 0);
				            	
				            	//quick and dirty fix
				            	RelativeLayout.LayoutParams pl = (RelativeLayout.LayoutParams)
				                _itemsListLayout.findViewById(R.id.printerListPuta).getLayoutParams();
				                pl.setMargins(pl.leftMargin,
				                        ResHelper.dipToPx(MainActivity.this.getResources(), 25),
				                        pl.rightMargin, pl.bottomMargin); 
				                _itemsListLayout.findViewById(R.id.printerListPuta).setLayoutParams(pl);
				                
				            }
				            else 
				            {
				            	// the position of the lower left corner of the view
			                    params.setMargins(0, findViewById(R.id.selectedFoldingItem).getTop(), 0, 0); 
			                        
				            }
				            
				            _itemsListLayout.setLayoutParams(params);
				            _itemsListShowing = ItemsListShowing.Folding;
				            _itemsListLayout.setVisibility(View.VISIBLE);
				            
		            	}
		            	catch (Exception ex)
		            	{
		            		Log.e("SelectScaling", ex.toString());
		            	}
		            	
		                break;
		            default:
		                break;
		        }
        	}
	    }
	};
	
	private void setPrinterItemsAdapter()
	{
		// Does nothing unless the printer list is the one marked as showing.
		if (_itemsListShowing != ItemsListShowing.Printers) return;
		
	    ListView listView = ((ListView) findViewById(R.id.itemListView));
	    listView.setOnItemClickListener(printerListItemClick);
	    listView.setAdapter(_printerItemsAdapter);
	    _itemsListLayout.setVisibility(View.VISIBLE);
	    
	}
	
	private boolean wifiConnected(){
		// Returns false before onResume has fetched the connectivity manager, and when the device
		// reports no Wi-Fi network info.
		if(_connManager == null) return false;
		
		NetworkInfo wifi = _connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		if(wifi == null) return false;
		
		// Only the CONNECTED state counts; connecting or suspended states read as disconnected.
		return wifi.getState() == NetworkInfo.State.CONNECTED;
	}
	
	private void displayHelpDialog()
	{
		// Tablets show help as a dialog; phones open the HelpLayout activity, which is tracked in
		// analytics under the same dialog name.
		if (!LayoutFactory.isPhone(this))
		{
			OPMDialogFactory.getDialogInstance(OPMDialogFactory.DialogType.HelpDetails).show(getSupportFragmentManager(), HELP_TAG);
		}
		else
		{
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), HelpLayout.class);
			startActivity(intent);
			AnalyticsHelper.trackDialog(OPMDialogFactory.DialogType.HelpDetails.toString());
		}
	}
	
	
	private void displayStartupDialog()
	{
		// Same split as displayHelpDialog: a dialog on tablets, the HelpLayout activity on phones.
		if (!LayoutFactory.isPhone(this))
		{
			OPMDialogFactory.getDialogInstance(OPMDialogFactory.DialogType.StartupDialog).show(getSupportFragmentManager(), STARTUP_TAG);
		}
		else
		{
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), HelpLayout.class);
			startActivity(intent);
		}
	}
	
	private void triggerPlusOneAnimation()
	{
		final View glass = findViewById(R.id.glassView);
		
		// Fades the glass overlay from 0.8 to fully transparent: it waits 1000 ms, fades over 1000
		// ms, and so ends 2 s after the call, hidden again.
		AlphaAnimation anim = new AlphaAnimation(0.8f, 0.0f);
		anim.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation a) 
			{
				glass.setVisibility(View.VISIBLE);
			}
			
			public void onAnimationRepeat(Animation a) 
			{
			}
			public void onAnimationEnd(Animation a) 
			{
				glass.setVisibility(View.INVISIBLE);
			}
		});
		anim.setStartOffset(1000);
		anim.setDuration(1000);
		
		glass.startAnimation(anim);
	}
	
    /**
     * A broadcast without extras is taken as disconnected; otherwise the state is read again from
     * ConnectivityManager rather than from the extras.
     */
    private final class WifiStateReceiver extends BroadcastReceiver 
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
        	Bundle extras = intent.getExtras();
        	if (extras != null)
        	{	
        		setWifiState(wifiConnected());
        	}
        	else
        	{
        		setWifiState(false);
        	}
		}
    }
    
	
	/**
	 * Imports a URI from the gallery or an incoming intent: the preview closes on the main thread,
	 * the file is downloaded into the cache folder in the background, and the result is added and
	 * selected back on the main thread.
	 */
	class GalleryAsyncTask extends AsyncTask<Uri, Void, File>{
		
		boolean selectableUnselectableFile = false;
		/**
		 * Captured in the background so onPostExecute can tell a missing Wi-Fi connection from a
		 * failed download.
		 */
		boolean wifiConnected;
		private AnalyticsHelper.SOURCE source;
		// The intent this task handles; onNewIntent may replace _startingIntent meanwhile.
		private final Intent handledIntent = _startingIntent;
		
		public GalleryAsyncTask (AnalyticsHelper.SOURCE source) {
			this.source = source;
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the download starts.
			_documentHandler.closePreview();
		}

		@Override
		protected File doInBackground(Uri... params) {
			wifiConnected = wifiConnected();
			// A null file means the download failed; the Wi-Fi flag is passed on to the download.
			File file = DownloadHelper.downloadFile(
					params[0], 
					getContentResolver(), 
					getCacheDir(), 
					wifiConnected);
			// the intent's data has been handled, clear it
			handledIntent.setData(null);
			return file;
		}

		@Override
		protected void onPostExecute(File result) {
			super.onPostExecute(result);
			// On success the document is added selected and tracked by its source; phones then
			// scroll to the top, posted so the scroll runs after the new item is laid out.
			if(result != null){
				DocumentWrapper newDoc = _documentHandler.addDocument(result.getAbsolutePath(), true);
	            setSelectedDocument(newDoc);
	            AnalyticsHelper.trackNewJob(source, newDoc.getDocument().getFileType()); 
                
                if(LayoutFactory.isPhone(MainActivity.this)){
                	final ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView);
                	if(scrollView != null){
                		scrollView.post(new Runnable() { 
                			    public void run() { 
                			    	scrollView.fullScroll(ScrollView.FOCUS_UP);
                			    } 
                			});
                	}
                }
			} else {
				// The failure message depends on the Wi-Fi state read during the download.
				if(!wifiConnected){
					Toast.makeText(MainActivity.this, R.string.toast_wifi_not_available, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(MainActivity.this, R.string.toast_cannot_download_image_file, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	@Override
	public void onBackPressed(){
		// Back first closes an open large preview; only after that does it leave the activity.
		if (_documentHandler.isLargePreviewOn()) _documentHandler.closePreview();
		else super.onBackPressed();
	}

}
