/*
 * Shows the live status of the selected printer: a title, a link to the printer's address, a
 * status line with a warning or error icon, one fill bar per ink and one row per feeder.
 * updateStatus builds these rows on the first call and reuses them later, so a refresh changes
 * values in place instead of adding rows. The static _dialog, guarded by _dialogSync, points at
 * this instance from onCreateView or onStart until onStop, so other code can find the showing
 * dialog and run updateTask. updateTask touches views and so belongs on the UI thread. The
 * fragment is retained across configuration changes.
 */
package com.pelsatia.publishermobile.ui;

import android.app.Activity;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelsatia.publishermobile.R;
import com.pelsatia.publishermobile.helpers.AnalyticsHelper;
import com.pelsatia.publishermobile.helpers.LayoutFactory;
import com.pelsatia.publishermobile.helpers.ResHelper;
import com.pelsatia.publishermobile.models.Feeder;
import com.pelsatia.publishermobile.models.PrinterIssue;
import com.pelsatia.publishermobile.models.WaveInkColor;
import com.pelsatia.publishermobile.models.WavePrinter;
import com.pelsatia.publishermobile.printermanager.PrintSettings;
import com.pelsatia.publishermobile.printermanager.PrinterHelper;

import java.util.ArrayList;
import java.util.List;

public class PrinterInfoDialog extends OPMDialogFragmentAbstract {
	/**
	 * Lock taken for every read and write of _dialog.
	 */
	private static Object _dialogSync = new Object();

	/**
	 * Returns the instance from onCreateView or onStart to onStop, otherwise null.
	 */
	public static PrinterInfoDialog printerInfoDialog() {
		synchronized (_dialogSync) {
			return _dialog;
		}
	}

	private static PrinterInfoDialog _dialog;
	private TextView _printerStatusText;
	private ImageView _printerStatusIcon;
	private boolean _fullScreen;
	private ViewGroup _inkContainer;
	private ViewGroup _mediaContainer;
	/**
	 * Rows already built by setInk, matched by ink id; each entry keeps its view so a later
	 * refresh can update it.
	 */
	private List<InkColor> _inks;
	/**
	 * Feeder rows indexed by zero-based slot; setMedia adds one when a slot is first seen.
	 */
	private List<View> _mediaViews;
	private WavePrinter _selectedPrinter;
	private Activity _context;
	private LayoutInflater _inflater;

	View.OnClickListener closeClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	/**
	 * Wraps updateStatus so a refresh can be posted as a Runnable; it needs the views built in
	 * onCreateView.
	 */
	public Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			updateStatus();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_fullScreen = LayoutFactory.shouldBeFullScreen(getActivity());
		if (_fullScreen) {
			setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault);
		} else {
			setStyle(STYLE_NO_TITLE, 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		_context = getActivity();
		_inflater = inflater;

		synchronized (_dialogSync) {
			_dialog = this;
		}
		// Keeps this fragment across configuration changes; onDestroyView works with this by
		// clearing the dismiss message.
		setRetainInstance(true);
		// Fresh lists on each view creation, matching the emptied containers below, so no rows
		// from an earlier view are reused.
		_inks = new ArrayList<InkColor>();
		_mediaViews = new ArrayList<View>();
		final View thisView = inflater.inflate(R.layout.activity_printer_info, container, false);
		// In full screen the window is stretched to match its parent in both directions, with
		// every other attribute copied unchanged.
		if (getDialog() != null && _fullScreen) {
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.copyFrom(getDialog().getWindow().getAttributes());
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			getDialog().getWindow().setAttributes(params);
		}
		// Requires the selected printer to be a WavePrinter; any other type throws
		// ClassCastException here.
		_selectedPrinter = (WavePrinter) PrintSettings.getInstance().getPrinter();
		TextView title = (TextView) thisView.findViewById(R.id.printerInfoTitle);
		// The resource uses "%@" placeholders, so each becomes "%s" before String.format inserts
		// the printer name.
		title.setText(String.format(_context.getString(R.string.printer_status).replace("%@", "%s"), _selectedPrinter.getName()));
		TextView ewtLink = (TextView) thisView.findViewById(R.id.printerOpenText);
		String openText = _context.getString(R.string.ewt_link).replace("{0}", "<b><a href=\"http://" + _selectedPrinter.getAddress() + "\">").replace("{1}", "</a></b>");
		ewtLink.setMovementMethod(LinkMovementMethod.getInstance());
		ewtLink.setText(ResHelper.removeUnderlines(Spannable.Factory.getInstance().newSpannable(Html.fromHtml(openText))));
		ewtLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHelper.trackDialog(AnalyticsHelper.CATEGORY.PrinterInfoEWT.toString());
			}
		});
		thisView.findViewById(R.id.printerInfoX).setOnClickListener(closeClick);
		thisView.findViewById(R.id.printerInfoX).setOnTouchListener(ResHelper.darkenTouchAnimatorListener);
		thisView.findViewById(R.id.printerInfoCloseButton).setOnClickListener(closeClick);
		thisView.findViewById(R.id.printerInfoCloseButton).setOnTouchListener(ResHelper.darkenTouchAnimatorListener);
		_printerStatusText = (TextView) thisView.findViewById(R.id.printerStatusText);
		_printerStatusIcon = (ImageView) thisView.findViewById(R.id.printerInfoWarningIcon);
		ImageView printerIcon = (ImageView) thisView.findViewById(R.id.printerInfoModelIcon);
		printerIcon.setImageResource(ResHelper.getPrinterIconByModel(_selectedPrinter.getModel()));
		_inkContainer = (ViewGroup) thisView.findViewById(R.id.ink_status_container);
		_inkContainer.removeAllViews();
		_mediaContainer = (ViewGroup) thisView.findViewById(R.id.media_status_container);
		_mediaContainer.removeAllViews();
		updateStatus();
		return thisView;
	}

	private void updateStatus() {
		// No issue, or one that is neither Warning nor Error, leaves iconResource at 0, which
		// clears the status icon.
		PrinterIssue issue = _selectedPrinter.getIssue();
		_printerStatusText.setText(PrinterIssue.getLocalizedDescription(_context, issue));
		int iconResource = 0;
		if (issue != null) {
			if (issue.issueType == PrinterIssue.IssueType.Warning) {
				iconResource = R.drawable.sea_printer_attention;
			} else if (issue.issueType == PrinterIssue.IssueType.Error) {
				iconResource = R.drawable.sea_printer_error;
			}
		}
		_printerStatusIcon.setImageResource(iconResource);

		// Each refresh builds new InkColor objects from the printer's inks; setInk matches them to
		// existing rows by id.
		for (WaveInkColor ink : _selectedPrinter.getInks()) {
			setInk(new InkColor(ink));
		}

		// Slots run from 0 to feederCount - 1; setMedia turns each into the 1-based feeder number
		// the helpers take.
		int feederCount = _selectedPrinter.getFeederCount();
		for (int i = 0; i < feederCount; i++) {
			setMedia(i);
		}
	}

	/**
	 * Finds an existing row through equals, which compares only id, so a refreshed ink with a new
	 * fill level still matches. A new ink gets an inflated row in which the progress layer at
	 * index 1 is replaced by a left-anchored horizontal ClipDrawable in the ink's color, so the
	 * bar fills in that color.
	 */
	private void setInk(InkColor newInk) {
		View itemView;
		ProgressBar progress;
		if (_inks.contains(newInk)) {
			// reuse the existing entry and only take over the new fill level
			int fillLevel = newInk.fillLevel;
			InkColor current = _inks.get(_inks.indexOf(newInk));
			newInk = current;
			newInk.fillLevel = fillLevel;
			itemView = newInk.associatedView;
			progress = (ProgressBar) itemView.findViewById(R.id.ink_progress);
		} else {
			itemView = _inflater.inflate(R.layout.ink_fill_item, _inkContainer, false);
			progress = (ProgressBar) itemView.findViewById(R.id.ink_progress);
			GradientDrawable colorRectangle = new GradientDrawable();
			colorRectangle.setColor(newInk.colorCode);
			colorRectangle.setCornerRadius(0);
			// 2 dp stroke drawn in color 0, which is fully transparent.
			colorRectangle.setStroke(ResHelper.dipToPx(getResources(), 2), 0);
			ClipDrawable clipDrawable = new ClipDrawable(colorRectangle, Gravity.LEFT,
					ClipDrawable.HORIZONTAL);
			LayerDrawable progressDrawable = (LayerDrawable) progress.getProgressDrawable();
			progressDrawable.setDrawableByLayerId(progressDrawable.getId(1), clipDrawable);
			((TextView) itemView.findViewById(R.id.ink_name)).setText(newInk.inkName);
			newInk.associatedView = itemView;
			_inkContainer.addView(itemView);
			_inks.add(newInk);
		}
		progress.setProgress(newInk.fillLevel);
		((TextView) itemView.findViewById(R.id.ink_percent)).setText(String.format("%d%%", newInk.fillLevel));
		ImageView low = (ImageView) itemView.findViewById(R.id.ink_low_icon);
		// Below 10 the row gets the Coquille background, with the error icon at 0 and the
		// attention icon from 1 to 9; 7 shows "7%" with the attention icon. At 10 or more the
		// background and icon are cleared.
		if (newInk.fillLevel < 10) {
			itemView.setBackgroundColor(_context.getResources().getColor(R.color.Coquille));
			if (newInk.fillLevel == 0) {
				low.setImageResource(R.drawable.sea_printer_error);
			} else {
				low.setImageResource(R.drawable.sea_printer_attention);
			}
		} else {
			itemView.setBackgroundColor(_context.getResources().getColor(android.R.color.transparent));
			low.setImageResource(0);
		}
	}

	private void setMedia(int slot) {
		View itemView;
		// A slot with no row yet gets a new row at the end; because updateStatus visits slots in
		// order from 0, that row lands at index slot.
		if (_mediaViews.size() < (slot + 1)) {
			itemView = _inflater.inflate(R.layout.mediasource_info_item, _mediaContainer, false);
			_mediaViews.add(itemView);
			_mediaContainer.addView(itemView);
		} else {
			itemView = _mediaViews.get(slot);
		}
		ImageView icon = (ImageView) itemView.findViewById(R.id.mediaInfoItemImgIcon);
		TextView title = (TextView) itemView.findViewById(R.id.mediaInfoItemTitle);
		// The feeder icon shows the Empty state when PrinterHelper reports the roll empty, and
		// Enabled otherwise.
		icon.setImageResource(PrinterHelper.getFeederImage(
				slot + 1,
				PrinterHelper.isRollEmpty(_context, slot + 1)
						? Feeder.FeederState.Empty
						: Feeder.FeederState.Enabled
		));
		title.setText(PrinterHelper.getRollText(_context, slot + 1));
	}

	/**
	 * Local copy of one ink's id, name, color and fill level, plus the row that shows it;
	 * associatedView stays null until setInk adds that row.
	 */
	class InkColor {
		public InkColor(int id, String name, int colorcode, int active) {
			this.id = id;
			inkName = name;
			colorCode = colorcode;
			fillLevel = active;
			associatedView = null;
		}

		public InkColor(WaveInkColor inkColor) {
			id = inkColor.id;
			inkName = inkColor.inkName;
			colorCode = inkColor.colorCode;
			fillLevel = inkColor.fillLevel;

		}

		int id;
		String inkName;
		int colorCode;
		int fillLevel;
		View associatedView;

		@Override
		public boolean equals(Object other) {
			if (other == null) {
				return false;
			}
			if (!(other instanceof InkColor)) {
				return false;
			}
			return id == ((InkColor) other).id;
		}

		@Override
		public int hashCode() {
			return (inkName + id + colorCode + fillLevel).hashCode();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Shown again, also when the view was kept while the app was away.
		synchronized (_dialogSync) {
			_dialog = this;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		synchronized (_dialogSync) {
			// Clearing here makes printerInfoDialog() return null while the dialog is not visible.
			_dialog = null;
		}
	}

	@Override
	public void onDestroyView() {
		// For a retained instance, dropping the dismiss message stops the dialog from being
		// dismissed when its view is destroyed for a configuration change.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}
}
