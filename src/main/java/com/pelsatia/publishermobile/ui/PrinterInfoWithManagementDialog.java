/*
 * Shows the selected printer's status in a dialog with two panels: an info panel with status, ink
 * levels and media feeders, and a job-queue panel. A printer-icon tap animates between the panels.
 * updateStatus reads everything from the WavePrinter that PrintSettings returns and refreshes the
 * views. It reuses the ink and media rows it has already built and swaps in a new adapter for the
 * job list. A static reference is set when the view is created or the dialog starts and cleared
 * when it stops, so outside code can post updateTask to the live dialog. The job context menu
 * deletes or promotes the job whose row opened it.
 */
package com.pelsatia.publishermobile.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelsatia.publishermobile.R;
import com.pelsatia.publishermobile.helpers.AnalyticsHelper;
import com.pelsatia.publishermobile.helpers.LayoutFactory;
import com.pelsatia.publishermobile.helpers.ResHelper;
import com.pelsatia.publishermobile.helpers.ViewSwitcher;
import com.pelsatia.publishermobile.models.Feeder;
import com.pelsatia.publishermobile.models.PrintJobInQueue;
import com.pelsatia.publishermobile.models.PrinterIssue;
import com.pelsatia.publishermobile.models.WaveInkColor;
import com.pelsatia.publishermobile.models.WavePrinter;
import com.pelsatia.publishermobile.printermanager.PrintSettings;
import com.pelsatia.publishermobile.printermanager.PrinterHelper;

import java.util.ArrayList;
import java.util.List;

public class PrinterInfoWithManagementDialog extends OPMDialogFragmentAbstract {

    // keeps otherwise disconnected dialog sync'ed
    private static PrinterInfoWithManagementDialog _dialog = null;
    /**
     * Lock for the static _dialog, shared by all instances. onCreateView and onStart write _dialog
     * under it, onStop clears it, and printerInfoDialog reads it.
     */
    private static Object _dialogSync = new Object();
    /**
     * The hosting activity, captured in onCreateView and used for strings, colors and the
     * PrinterHelper calls.
     */
    private Activity _context = null;
    /**
     * Set in onCreateContextMenu and read in onContextItemSelected, so the chosen action applies
     * to the row that was long-pressed.
     */
    private PrintJobInQueue _menuJob;

    /**
     * Returns null before the first view is created and while the dialog is stopped, so callers
     * must check before posting updateTask to it.
     */
    public static PrinterInfoWithManagementDialog printerInfoDialog() {
        synchronized (_dialogSync) {
            return _dialog;
        }
    }

    /**
     * Set in setInfoView. setJobManagementView and updateStatus read it, so setInfoView must run
     * first.
     */
    private WavePrinter _selectedPrinter = null;
    /**
     * False means the info panel is showing and true means the job panel is. It is flipped only
     * when a switch animation ends.
     */
    private boolean _displayManagement = false;
    private boolean _fullScreen;
    /**
     * Blocks a second panel switch while one is running. It is read and written under a lock on
     * this dialog instance.
     */
    private boolean _animating = false;
    /**
     * Kept from onCreateView so setInk and setMedia can inflate rows on later refreshes.
     */
    private LayoutInflater _inflater = null;

    private ViewGroup _jobManagementContainer = null;
    private ViewGroup _infoContainer = null;
    private ListView _jobsList = null;

    // printer status
    private TextView _printerStatusText = null;
    private ImageView _printerStatusIcon = null;

    // ink
    private List<InkColor> _inks = null;
    /**
     * _inks holds one entry per ink id in display order. Each entry keeps the row view that shows
     * it.
     */
    private ViewGroup _inkContainer = null;

    // media
    private ViewGroup _mediaContainer = null;
    /**
     * Index i holds the row for feeder i. The list only grows.
     */
    private List<View> _mediaViews = null;

    // views parents
    private ViewGroup _containerView = null;

    /**
     * A local copy of one ink's id, name, color and level, plus the row that displays it. Equality
     * by id lets a fresh copy from the printer find the stored entry.
     */
    class InkColor{
        public InkColor(int id, String inkName, int colorCode, int fillLevel){
            this.id = id;
            this.inkName = inkName;
            this.colorCode = colorCode;
            this.fillLevel = fillLevel;
            this.associatedView = null;
        }

        /**
         * associatedView stays null here. setInk assigns it when it first builds a row for this
         * ink.
         */
        public InkColor(WaveInkColor wic){
            this.id = wic.id;
            this.inkName = wic.inkName;
            this.colorCode = wic.colorCode;
            this.fillLevel = wic.fillLevel;
        }

        // attributes
        int id = 0;
        String inkName = "";
        int colorCode = 0;
        int fillLevel = 0;
        View associatedView = null;

        // Compare based on their ID.
        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            if (!(obj instanceof InkColor))
                return false;
            InkColor ic = (InkColor) obj;
            // Only ids are compared. For example, ink id 3 at 40% equals ink id 3 at 5%, so
            // contains and indexOf find the stored entry.
            return id == ic.id;
        }
    }  //end Class Ink Color


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Decided once per fragment. Both panel setup methods read it to decide whether to stretch
        // the window.
        _fullScreen = LayoutFactory.shouldBeFullScreen(getActivity());
        if (_fullScreen)
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault);
        else
            setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _context = getActivity();
        _inflater = inflater;

        synchronized (_dialogSync)
        {
            // Published as soon as the view exists so outside code can post updateTask. onStart
            // publishes again and onStop clears it.
            _dialog = this;
        }

        // Keeps this fragment instance across activity re-creation. onDestroyView clears the
        // dismiss message to match.
        setRetainInstance(true);

        // setup job list and media/ink lists
        // ink list
        _inks = new ArrayList<InkColor>();
        //MediaFeeder Views
        _mediaViews = new ArrayList<View>();

        // Holds both panels. Only one is visible at a time.
        _containerView = new LinearLayout(getActivity());
        _containerView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        // setInfoView must come first because it loads _selectedPrinter, which
        // setJobManagementView uses for its title and job list.
        setInfoView(inflater, container);
        setJobManagementView(inflater, container);

        if (inflater != null)
        {
            // Shows the panel that matches _displayManagement. For example, if the view is rebuilt
            // while the job panel was open, the job panel comes back.
            _infoContainer.setVisibility(_displayManagement ? View.GONE : View.VISIBLE);
            _jobManagementContainer.setVisibility(_displayManagement ? View.VISIBLE : View.GONE);
        }

        // A transparent window background leaves the look to the panels' own layouts.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Fills status, inks, media and jobs at once. This needs every view created by both setup
        // methods.
        updateStatus();

        return _containerView;
    }

    private void setInfoView(LayoutInflater inflater, ViewGroup container)
    {
        // Inflated without attaching. It is added to _containerView at the end of this method.
        _infoContainer = (ViewGroup) inflater.inflate(R.layout.activity_printer_info,container, false);

        // In full-screen mode the dialog window is stretched to match the parent in both
        // directions. setJobManagementView applies the same size again.
        if (getDialog() != null && _fullScreen)
        {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(getDialog().getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes(lp);
        }

        _selectedPrinter = (WavePrinter) PrintSettings.getInstance().getPrinter();

        // set title
        TextView tv = (TextView) _infoContainer.findViewById(R.id.printerInfoTitle);
        // The resource uses "%@" as its placeholder, so it is rewritten to "%s" before
        // String.format inserts the printer name.
        tv.setText(String.format(_context.getString(R.string.printer_status).replace("%@", "%s"), _selectedPrinter.getName()));

        // set open ewt
        tv = (TextView) _infoContainer.findViewById(R.id.printerOpenText);
        String ewtText = _context.getString(R.string.ewt_link).replace("{0}", "<b><a href=\"http://" + _selectedPrinter.getAddress() + "\">").replace("{1}", "</a></b>");
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(ResHelper.removeUnderlines(Spannable.Factory.getInstance().newSpannable(Html.fromHtml(ewtText))));
        // This click handler only records an analytics event. The link itself is handled by the
        // movement method.
        tv.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // track screen
                AnalyticsHelper.trackDialog(AnalyticsHelper.CATEGORY.PrinterInfoEWT.toString());
            }
        });

        // Both the X icon and the close button dismiss the dialog. The touch listener adds a
        // darkening effect on press.
        _infoContainer.findViewById(R.id.printerInfoX).setOnClickListener(closeClick);
        _infoContainer.findViewById(R.id.printerInfoX).setOnTouchListener(ResHelper.darkenTouchAnimatorListener);
        _infoContainer.findViewById(R.id.printerInfoCloseButton).setOnClickListener(closeClick);
        _infoContainer.findViewById(R.id.printerInfoCloseButton).setOnTouchListener(ResHelper.darkenTouchAnimatorListener);

        // setup views
        //status
        _printerStatusText = (TextView) _infoContainer.findViewById(R.id.printerStatusText);
        _printerStatusIcon = (ImageView) _infoContainer.findViewById(R.id.printerInfoWarningIcon);

        //model
        ImageView modelIcon = (ImageView) _infoContainer.findViewById(R.id.printerInfoModelIcon);
        modelIcon.setImageResource(ResHelper.getPrinterIconByModel(_selectedPrinter.getModel()));

        // ink
        _inkContainer = (ViewGroup) _infoContainer.findViewById(R.id.ink_status_container);
        // Emptied so the container holds only rows that setInk adds. The media container below is
        // emptied the same way for setMedia.
        _inkContainer.removeAllViews();

        // medias
        _mediaContainer = (ViewGroup) _infoContainer.findViewById(R.id.media_status_container);
        _mediaContainer.removeAllViews();

        // Tapping the printer icon on the info panel starts the switch to the job panel.
        _infoContainer.findViewById(R.id.printerIcon).setOnClickListener(printerIconButtonClick);

        _containerView.addView(_infoContainer);
    }

    private void setJobManagementView(LayoutInflater inflater, ViewGroup container)
    {
        _jobManagementContainer = (ViewGroup) inflater.inflate(R.layout.activity_printer_job_mng,container, false);

        if (getDialog() != null && _fullScreen)
        {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(getDialog().getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes(lp);
        }

        TextView tv = (TextView) _jobManagementContainer.findViewById(R.id.printerJobTitle);
        tv.setText(String.format(_context.getString(R.string.printer_jobs).replace("%@", "%s"), _selectedPrinter.getName()));

        _jobsList = (ListView) _jobManagementContainer.findViewById(R.id.jobs_list);
        // The first adapter over the printer's current jobs. Each updateStatus replaces it.
        _jobsAdapter = new JobsArrayAdapters(getActivity(), R.layout.job_list_item, _selectedPrinter.getCurrentJobs());
        _jobsList.setAdapter(_jobsAdapter);

        _jobsList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
                MenuInflater inflater = getActivity().getMenuInflater();
                // For an ArrayAdapter the item id equals its position, so the cast id indexes the
                // adapter directly.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                PrintJobInQueue job = (PrintJobInQueue)_jobsList.getAdapter().getItem((int)info.id);
                // The menu acts on this job, even if a refresh replaces the list meanwhile.
                _menuJob = job;
                menu.setHeaderTitle("Job ID:" + job.getJobId());
                inflater.inflate(R.menu.jobs_menu, menu);

                // Each item in the inflated menu gets this listener. It passes the choice straight
                // to this dialog's onContextItemSelected and consumes the click.
                MenuItem.OnMenuItemClickListener onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(final MenuItem item)
                    {
                        onContextItemSelected(item);
                        return true;
                    }
                };

                // Obtain the number of menu items and save it in a variable
                int menuItemsNumber = menu.size();
                for (int i = 0; i < menuItemsNumber; i++) {
                    MenuItem mi = menu.getItem(i);
                    mi.setOnMenuItemClickListener(onMenuItemClickListener);
                }

            }
        });

        _jobManagementContainer.findViewById(R.id.printerInfoX).setOnClickListener(closeClick);
        _jobManagementContainer.findViewById(R.id.printerInfoX).setOnTouchListener(ResHelper.darkenTouchAnimatorListener);
        _jobManagementContainer.findViewById(R.id.printerInfoCloseButton).setOnClickListener(closeClick);
        _jobManagementContainer.findViewById(R.id.printerInfoCloseButton).setOnTouchListener(ResHelper.darkenTouchAnimatorListener);

        _containerView.addView(_jobManagementContainer);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Delete and promote both act on _menuJob, and each then calls updatePrinterCapabilities
        // on the same printer. Any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_delete:
                // The job whose row opened the menu; updateStatus may have replaced the adapter
                // since then.
                this._selectedPrinter.pushToDeleteQueue(_menuJob);
                this._selectedPrinter.updatePrinterCapabilities();
                return true;

            case R.id.menu_promote:
                this._selectedPrinter.promotePrintJob(_menuJob);
                this._selectedPrinter.updatePrinterCapabilities();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * A switch runs in two stages. The current panel animates out, then the other animates in.
     * Visibility flips when the in-animation starts, and _displayManagement flips when it
     * finishes.
     */
    View.OnClickListener printerIconButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            final ViewGroup startView;
            final ViewGroup endView;

            // The check and the set happen under one lock, so a tap during a running switch
            // returns without doing anything.
            synchronized (PrinterInfoWithManagementDialog.this){
                if (_animating) {
                    return;
                }

                _animating = true;

            }

            // While a switch runs, _displayManagement still describes the panel being left,
            // because it is flipped only when the switch ends.
            if (_displayManagement){
                startView = _jobManagementContainer;
                endView = _infoContainer;
            }else{
                startView = _infoContainer;
                endView = _jobManagementContainer;
            }

            // The outgoing panel's current size is passed to both animations, so the incoming
            // panel animates with the same width and height.
            final int w = startView.getWidth();
            final int h = startView.getHeight();
            // The flag passed here is the state before the switch and serves as the direction for
            // both animations.
            ViewSwitcher.animationOut(startView, w, h, _displayManagement, new ViewSwitcher.AnimationFinishedListener() {

                @Override
                public void onAnimationStart() {

                }

                @Override
                public void onAnimationFinished() {
                    ViewSwitcher.animationIn(endView, w, h, _displayManagement, new ViewSwitcher.AnimationFinishedListener() {
                        @Override
                        public void onAnimationStart() {

                            // The panels trade visibility as the incoming one starts to animate.
                            // The container then lays out again.
                            startView.setVisibility(View.GONE);
                            endView.setVisibility(View.VISIBLE);

                            _containerView.requestLayout();
                        }

                        @Override
                        public void onAnimationFinished() {
                            // Once the animation ends, the new panel is brought to the front and
                            // the container lays out again.
                            endView.bringToFront();
                            _containerView.requestLayout();
                            // Flipped only now, so panel visibility and the flag agree once the
                            // switch is done.
                            _displayManagement = !_displayManagement;

                            synchronized (PrinterInfoWithManagementDialog.this) {
                                _animating = false;
                            }
                        }
                    });
                }
            });
        }
    };

    /**
     * Shared by the X icon and the close button on both panels.
     */
    View.OnClickListener closeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PrinterInfoWithManagementDialog.this.dismiss();
        }
    };

    /**
     * Replaced by a new instance on every updateStatus.
     */
    private ArrayAdapter<PrintJobInQueue> _jobsAdapter = null;
    /**
     * Builds one row per queued job from job_list_item. It keeps its own reference to the list for
     * getView.
     */
    public class JobsArrayAdapters extends ArrayAdapter<PrintJobInQueue> {

        Context context;
        List<PrintJobInQueue> jobs = null;


        public JobsArrayAdapters(Context context, int textViewResourceId, List<PrintJobInQueue> secondLevelItems) {
            super(context, textViewResourceId, secondLevelItems);
            this.context = context;
            this.jobs = secondLevelItems;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            PrintJobInQueueHolder holder = null;


            // A new row is inflated and its holder stored in the tag. A recycled row reuses its
            // holder and skips the findViewById lookups.
            if(row == null)
            {
                // The context must be an Activity. Both callers pass getActivity().
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(R.layout.job_list_item, parent, false);

                holder = new PrintJobInQueueHolder();
                holder.jobName = (TextView)row.findViewById(R.id.job_name);
                holder.jobOwner = (TextView)row.findViewById(R.id.job_owner);
                holder.jobDate = (TextView)row.findViewById(R.id.job_date_time);
                holder.jobStatus = (TextView)row.findViewById(R.id.job_status);
                row.setTag(holder);
            }
            else
            {
                holder = (PrintJobInQueueHolder)row.getTag();
            }


            PrintJobInQueue job = jobs.get(position);
            holder.jobName.setText(job.getName());
            holder.jobOwner.setText(job.getOwner());
            // The date is shown with its toString form.
            holder.jobDate.setText(job.getDate().toString());
            holder.jobStatus.setText(job.getState());

            return row;
        }

        class PrintJobInQueueHolder
        {
            TextView jobName;
            TextView jobOwner;
            TextView jobDate;
            TextView jobStatus;
        }
    }

    /**
     * Public so outside code can post it to the dialog returned by printerInfoDialog. updateStatus
     * changes views, so it has to run on the UI thread.
     */
    public Runnable updateTask = new Runnable() {
        @Override
        public void run()
        {
            updateStatus();
        }
    };

    /**
     * Called from onCreateView and from updateTask. Ink rows are matched by id and media rows by
     * index, so repeated calls update rows in place.
     */
    private void updateStatus()
    {
        // set status
        PrinterIssue issue = _selectedPrinter.getIssue();
        _printerStatusText.setText(PrinterIssue.getLocalizedDescription(_context, issue));

        // set icon
        int res = 0;
        if (issue != null)
        {
            if (issue.issueType == PrinterIssue.IssueType.Warning)
                res = R.drawable.sea_printer_attention;
            else if (issue.issueType == PrinterIssue.IssueType.Error)
                res = R.drawable.sea_printer_error;
        }
        // res is 0 when there is no issue, or when its type is neither Warning nor Error, which
        // leaves the icon empty.
        _printerStatusIcon.setImageResource(res);

        // set inks
        for (WaveInkColor wic : _selectedPrinter.getInks())
            setInk(new InkColor(wic));

        // set media
        int feederCount = _selectedPrinter.getFeederCount();
        // Feeders are numbered from 0 here. setMedia adds 1 for PrinterHelper.
        for (int i = 0; i < feederCount; i++)
            setMedia(i);

        //Update Jobs Listing
        _jobsAdapter = new JobsArrayAdapters(getActivity(), R.id.jobs_list, _selectedPrinter.getCurrentJobs());
        // A fresh adapter on each refresh is why the context menu works from _menuJob rather than
        // from a position.
        _jobsList.setAdapter(_jobsAdapter);
    }

    /**
     * Updates the row for an ink that is already shown, or builds and appends a new row. Either
     * way, it then sets the bar, the percent text and the low-ink state.
     */
    private void setInk(final InkColor ink)
    {
        View view = null;
        ProgressBar progressBar = null;

        // if ink exists, update progress bar
        if (_inks.contains(ink))
        {
            // pull the one that exists, always update the status, just in case.
            int level = ink.fillLevel;
            // Found through equals by id. For example, an incoming id 2 picks the stored id-2
            // entry.
            InkColor existingInk = _inks.get(_inks.indexOf(ink));

            // set level
            existingInk.fillLevel = level;

            view = existingInk.associatedView;
            progressBar = (ProgressBar) view.findViewById(R.id.ink_progress);
        }
        else
        {
            // add to inks
            view = _inflater.inflate(R.layout.ink_fill_item, _inkContainer, false);
            progressBar = (ProgressBar) view.findViewById(R.id.ink_progress);
            // Builds a fill in the ink's own color with a 2dp transparent stroke. Wrapped in a
            // left-anchored horizontal ClipDrawable, it replaces the second layer of the bar's
            // LayerDrawable, so the colored width follows the progress.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(ink.colorCode);
            drawable.setCornerRadius(0);
            int strokeWidth = ResHelper.dipToPx(this.getResources(), 2);
            int strokeColor = Color.TRANSPARENT;
            drawable.setStroke(strokeWidth, strokeColor);
            ClipDrawable clip = new ClipDrawable(drawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
            LayerDrawable layers = (LayerDrawable) progressBar.getProgressDrawable();
            layers.setDrawableByLayerId(layers.getId(1), clip);

            // set title
            TextView tv = (TextView) view.findViewById(R.id.ink_name);
            tv.setText(ink.inkName);

            // remember associated view for later updates
            ink.associatedView = view;
            _inkContainer.addView(view);
            // Stored with its view, so later calls for the same id take the update branch above.
            _inks.add(ink);
        }

        //always update!
        progressBar.setProgress(ink.fillLevel);
        // The level is shown as a percent, so 45 becomes "45%".
        TextView tv = (TextView) view.findViewById(R.id.ink_percent);
        tv.setText(String.format("%d%%", ink.fillLevel));

        // set icon
        ImageView iv = (ImageView) view.findViewById(R.id.ink_low_icon);
        // Levels 0 to 9 tint the row and show an icon: the error icon at exactly 0 and the
        // attention icon for 1 to 9. At 10 or above, the tint and icon are cleared, so a refilled
        // ink loses its warning.
        if (ink.fillLevel < 10)
        {
            view.setBackgroundColor(_context.getResources().getColor(R.color.Coquille));
            int res = ink.fillLevel == 0 ? R.drawable.sea_printer_error : R.drawable.sea_printer_attention;
            iv.setImageResource(res);
        }
        else
        {
            view.setBackgroundColor(_context.getResources().getColor(android.R.color.transparent));
            iv.setImageResource(0);
        }
    }

    /**
     * Reuses the row at index num, or inflates one when the list is too short. For example, num 2
     * with two rows stored creates a third. updateStatus calls this in order from 0, so a new row
     * always lands at index num.
     */
    private void setMedia(final int num)
    {
        View view = null;
        if (_mediaViews.size() < num + 1)
        {
            view = _inflater.inflate(R.layout.mediasource_info_item, _mediaContainer, false);
            _mediaViews.add(view);
            _mediaContainer.addView(view);
        }
        else
        {
            view = _mediaViews.get(num);
        }

        // PrinterHelper numbers feeders from 1, hence num + 1. The icon uses the Empty state when
        // the roll is empty, otherwise Enabled.
        ImageView iv = (ImageView) view.findViewById(R.id.mediaInfoItemImgIcon);
        TextView tv = (TextView) view.findViewById(R.id.mediaInfoItemTitle);

        // set icon
        iv.setImageResource(PrinterHelper.getFeederImage(num + 1, PrinterHelper.isRollEmpty(_context, num + 1) ? Feeder.FeederState.Empty : Feeder.FeederState.Enabled));

        // set title
        tv.setText(PrinterHelper.getRollText(_context, num + 1));
    }

    @Override
    public void onStart() {
        // Runs again whenever the dialog becomes visible, including when the retained view was
        // kept while the app was in the background.
        super.onStart();
        // Shown again, also when the view was kept while the app was away.
        synchronized (_dialogSync) {
            _dialog = this;
        }
    }

    @Override
    public void onStop()
    {
        // After this, printerInfoDialog returns null, so outside code stops posting updates to a
        // hidden dialog.
        super.onStop();

        synchronized (_dialogSync)
        {
            _dialog = null;
        }
    }

    @Override
    public void onDestroyView()
    {
        // Keep the retained dialog from being dismissed when its view is destroyed
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }




}
