/*
 * Hosts two panels in one dialog, a paged help viewer and an info text, and switches between them
 * with an out-then-in animation. onCreateView inflates both panels; setUpHelpView and initInfoText
 * each add one to a shared LinearLayout, and only the panel matching _displayInfo is visible. The
 * help panel pairs a ViewPager with a row of page-dot buttons whose tags are 1-based page numbers,
 * and pageButtonClick and btnAction keep pages and dots in step. _animating blocks the close, page
 * and switch clicks while a switch runs. The page index and the chosen panel are saved across
 * recreation.
 */
package com.pelsatia.publishermobile.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsatia.publishermobile.HelpLayout;
import com.pelsatia.publishermobile.HelpPageViewAdapter;
import com.pelsatia.publishermobile.R;
import com.pelsatia.publishermobile.helpers.LayoutFactory;
import com.pelsatia.publishermobile.helpers.ResHelper;
import com.pelsatia.publishermobile.helpers.ViewSwitcher;

import java.util.ArrayList;
import java.util.List;

public class HelpDetailsDialog extends OPMDialogFragmentAbstract {
	private HelpPageViewAdapter _adapter;
	private ViewPager _mViewPager;
	private TextView _printerHelpChapter;
	/**
	 * Page dots in page order, filled by initNewButton and updated by btnAction.
	 */
	private List<ImageView> _buttonsList = new ArrayList<ImageView>();
	private Handler mHandler = new Handler();
	/**
	 * Page restored from saved state and used to open the pager. The page listener never changes
	 * it, so this same value is saved again.
	 */
	private int mCurCheckPosition = 0;
	private ViewGroup _containerView;
	/**
	 * True while the info panel is shown. It is flipped only when a switch animation has fully
	 * ended.
	 */
	private boolean _displayInfo = false;
	private ViewGroup _infoView;
	private ViewGroup _helpView;
	/**
	 * Set for the whole switch animation; it is read and written under a lock on the dialog.
	 */
	private boolean _animating = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_TITLE, 0);

		if (savedInstanceState != null) {
			mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
			_displayInfo = savedInstanceState.getBoolean("info", false);
		}

		// Each creation of the dialog stores First.Run as true, and commit writes it synchronously
		// before onCreate continues.
		SharedPreferences prefs = getActivity().getSharedPreferences("com.pelsatia.publishermobile", 0);

		prefs.edit().putBoolean("First.Run", true).commit();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("curChoice", mCurCheckPosition);
		outState.putBoolean("info", _displayInfo);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		_containerView = (ViewGroup) new LinearLayout(getActivity());

		if (inflater != null) {
			_helpView = (ViewGroup) inflater.inflate(R.layout.help, container, false);
			_infoView = (ViewGroup) inflater.inflate(R.layout.info, container, false);

			// Both panels are inflated, but only one is visible, chosen by the restored
			// _displayInfo.
			_helpView.setVisibility(_displayInfo ? View.GONE : View.VISIBLE);
			_infoView.setVisibility(_displayInfo ? View.VISIBLE : View.GONE);
		}

		// setUpHelpView must run first. It assigns _mViewPager, which setHelpTab uses, and it adds
		// the help panel to the container before initInfoText adds the info panel.
		setUpHelpView();
		setHelpTab();
		initInfoText();

		return _containerView;
	}

	View.OnClickListener closeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if (_animating) {
				return;
			}
			dismiss();

		}
	};

	View.OnClickListener pageButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if (_animating) {
				return;
			}
			// Dot tags are 1-based strings, so the dot tagged "3" opens pager item 2.
			_mViewPager.setCurrentItem(Integer.valueOf((String)v.getTag())-1);
		}
	};



	View.OnClickListener infoButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{

			final ViewGroup thisView;
			final ViewGroup nextView;

			// The check and the set happen together under the lock, so a second tap cannot start
			// an overlapping switch.
			synchronized (HelpDetailsDialog.this) {
				if (_animating) {
					return;
				}
				_animating = true;
			}

			// Link taps in the info text are enabled only while that text is shown.
			if (_displayInfo) {
				((TextView)_infoView.findViewById(R.id.printerInfo)).setMovementMethod(null);
				thisView = _infoView;
				nextView = _helpView;
			} else {
				((TextView)_infoView.findViewById(R.id.printerInfo)).setMovementMethod(LinkMovementMethod.getInstance());
				thisView = _helpView;
				nextView = _infoView;
			}

			// The size is taken from the outgoing panel and reused for the incoming one, so both
			// animations cover the same area.
			final int width = thisView.getWidth();
			final int height = thisView.getHeight();

			// _displayInfo keeps its old value through both animations and is flipped only in the
			// last callback, so both calls receive the same direction flag.
			ViewSwitcher.animationOut(thisView, width, height, _displayInfo, new ViewSwitcher.AnimationFinishedListener() {
				@Override
				public void onAnimationStart() {

				}

				@Override
				public void onAnimationFinished() {
					ViewSwitcher.animationIn(nextView, width, height, _displayInfo, new ViewSwitcher.AnimationFinishedListener() {
						@Override
						public void onAnimationStart() {
							// Visibility swaps when the incoming animation starts, so the outgoing
							// panel leaves the layout just as the next one appears.
							thisView.setVisibility(View.GONE);
							nextView.setVisibility(View.VISIBLE);
							_containerView.requestLayout();
						}

						@Override
						public void onAnimationFinished() {
							nextView.bringToFront();
							_containerView.requestLayout();
							_displayInfo = !_displayInfo;
							synchronized (HelpDetailsDialog.this) {
								_animating = false;
							}
						}
					});
				}
			});
		}

	};


	private void setUpHelpView()
	{
		_helpView.findViewById(R.id.printerHelpX).setOnClickListener(closeClick);
		_helpView.findViewById(R.id.printerHelpX).setOnTouchListener(ResHelper.darkenTouchAnimatorListener);

		_helpView.findViewById(R.id.aboutButton).setOnClickListener(infoButtonClick);
		_helpView.findViewById(R.id.aboutButton).setOnTouchListener(ResHelper.darkenTouchAnimatorListener);

		_mViewPager = (ViewPager)_helpView.findViewById(R.id.viewPager);
		_printerHelpChapter = (TextView) _helpView.findViewById(R.id.printerHelpChapter);

		_adapter = new HelpPageViewAdapter(getActivity(), getChildFragmentManager(), -1);
		_mViewPager.setAdapter(_adapter);
		_mViewPager.setCurrentItem(mCurCheckPosition);

		// Posted to the handler, so the chapter title is set after the current setup code has
		// finished.
		mHandler.post(new Runnable(){
				@Override
				public void run() {
					_printerHelpChapter.setText(_adapter.getTitle(mCurCheckPosition));
				}
			});

		// One dot is created per adapter page.
		initViewPlaceHolders(_adapter.getCount());

		_containerView.addView(_helpView);
	}

	private void setHelpTab() {
		_mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(final int position) {
					btnAction(position);

					mHandler.post(new Runnable(){
							@Override
							public void run() {
								// The title index is twice the page position, so page 2 reads
								// title 4.
								_printerHelpChapter.setText(_adapter.getTitle(position * 2));
							}
						});

				}
				@Override
				public void onPageScrollStateChanged(int arg0) {}
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}
			});
	}

	private void initInfoText() {

		_infoView.findViewById(R.id.printerInfoX).setOnClickListener(closeClick);
		_infoView.findViewById(R.id.printerInfoX).setOnTouchListener(ResHelper.darkenTouchAnimatorListener);

		_infoView.findViewById(R.id.helpSwitchButton).setOnClickListener(infoButtonClick);
		_infoView.findViewById(R.id.helpSwitchButton).setOnTouchListener(ResHelper.darkenTouchAnimatorListener);

		TextView infoText = (TextView) _infoView.findViewById(R.id.printerInfo);

		String version = ResHelper.getVersion();

		String aboutText =
				getResources().getString(R.string.copyright_text)
				+ "<br><br>"
				+ getResources().getString(R.string.included_licenses)
				+ "<br><br>" + getResources().getString(R.string.ksoap2_disclaimer)
				+ "<br><br>" + getResources().getString(R.string.tiff_disclaimer);

		aboutText += "<br><br></br></br></br></br></br></br></br></br></br></br></br></br>";

		// The version line comes first, then the about sections. The HTML is parsed into a
		// Spannable before ResHelper.removeUnderlines receives it.
		infoText.setText(ResHelper.removeUnderlines(Spannable.Factory.getInstance().newSpannable(Html.fromHtml(version+ "<br><br>" +aboutText))));

		_containerView.addView(_infoView);

	}

	/**
	 * Marks as active only the dot whose tag equals position + 1 (page 0 lights the dot tagged
	 * "1") and sets every other dot inactive.
	 */
	private void btnAction(int position) {
		String currentTag = String.valueOf(position+1);
		for (ImageView bt : _buttonsList) {
			String followingTag = (String)bt.getTag();
			if (followingTag.equalsIgnoreCase(currentTag)) {
				bt.setImageResource(R.drawable.page_active);
			} else {
				bt.setImageResource(R.drawable.page_inactive);
			}
		}
	}

	/**
	 * Builds a horizontal row of numPages dots centered in the help footer. It also makes the
	 * dialog window background transparent, which needs getDialog() to be non-null.
	 */
	private void initViewPlaceHolders(int numPages) {
		ViewGroup preViewLay = (ViewGroup)_helpView.findViewById(R.id.helpFooter);

		RelativeLayout.LayoutParams preViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		preViewParams.topMargin = 5;
		preViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		preViewParams.addRule(RelativeLayout.CENTER_VERTICAL);


		LinearLayout preViewContainer = new LinearLayout(getActivity());
		preViewContainer.setOrientation(LinearLayout.HORIZONTAL);

		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		for (int i = 1; i <= numPages; i++) {
			ImageView bt = initNewButton(i, numPages);
			preViewContainer.addView(bt);
		}

		preViewLay.addView(preViewContainer, preViewParams);
	}

	/**
	 * Creates the dot for page i, counted from 1. Its tag is the page number that pageButtonClick
	 * and btnAction read, and its description fills {0} and {1}, giving for example page 2 of 5.
	 * Dot 1 starts active.
	 */
	private ImageView initNewButton(int i, int totalPages) {
		ImageView bt = new ImageView(getActivity());
		bt.setOnClickListener(pageButtonClick);
		bt.setTag(String.valueOf(i));
		bt.setContentDescription(getString(R.string.VoiceOver_help_page).replace("{0}", String.valueOf(i)).replace("{1}", String.valueOf(totalPages)));

		bt.setPadding(5, 5, 20, 5);

		if (i==1) {
			bt.setImageResource(R.drawable.page_active);
		} else {
			bt.setImageResource(R.drawable.page_inactive);
		}

		_buttonsList.add(bt);
		return bt;
	}

	/**
	 * On phones, dismissing the dialog also opens the HelpLayout activity.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (LayoutFactory.isPhone(getActivity())) {
			Intent mainIntent = new Intent();
			mainIntent.setClass(getActivity(), HelpLayout.class);
			startActivity(mainIntent);

		}
	}
}
