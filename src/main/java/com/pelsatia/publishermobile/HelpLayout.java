/*
 * Implements the help screens. TitlesFragment lists the help chapters followed by an About entry.
 * Choosing a chapter starts DetailsActivity, a ViewPager of that chapter's pages with a footer of
 * page dots. Choosing About starts InfoFragmentActivity with version and licence text. Both are
 * started for a result: their close button returns RESULT_CANCELED, which makes the list finish
 * its own activity, while back returns RESULT_OK and leaves the list showing. DetailsFragment
 * builds one page view from static drawables, descriptions and a position-to-page list that
 * newInstance overwrites, so all instances share the values from the latest call.
 */
package com.pelsatia.publishermobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsatia.publishermobile.helpers.LayoutFactory;
import com.pelsatia.publishermobile.helpers.ResHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HelpLayout extends FragmentActivity {

    /**
     * Request code for both child activities, checked in TitlesFragment.onActivityResult.
     */
    public static final int RETURN_FROM_DETAILS = 26;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // it.
        if (LayoutFactory.shouldBeFullScreen(this)) {
            setTheme(R.style.NoActionBar);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_title_activity);

        findViewById(R.id.helpClose).setOnClickListener(closeClick);
        findViewById(R.id.helpClose).setOnTouchListener(ResHelper.darkenTouchAnimatorListener);
    }

    View.OnClickListener closeClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };


    public static class TitlesFragment extends ListFragment {
        /**
         * Last chosen row, saved under "curChoice" and restored when the fragment is recreated.
         */
        int mCurCheckPosition = 0;

        private Context _context = null;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Kept so showDetails can call overridePendingTransition on the hosting activity.
            _context = getActivity();
            setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.help_list_activated, getChapterArrayWithInfo()));

            // Hides the row dividers.
            getListView().setDividerHeight(0);

            if (savedInstanceState != null) {
                mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
            }

        }

        private String[] getChapterArrayWithInfo() {
            String[] chapters = ResHelper.getArrayResourceByName(getActivity().getResources(), HelpPageViewAdapter.chapters);
            // Grows the array by one so About comes after every chapter; with 5 chapters it lands
            // at index 5.
            chapters = Arrays.copyOf(chapters, chapters.length + 1);
            chapters[chapters.length - 1] = getResources().getString(R.string.about);
            return chapters;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("curChoice", mCurCheckPosition);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            showDetails(position);
        }

        void showDetails(int index) {
            mCurCheckPosition = index;

            Intent intent = new Intent();
            // An index at or past the chapter count means About. With 5 chapters, index 5 opens
            // the info screen and 0 to 4 open DetailsActivity.
            if (HelpPageViewAdapter.chapters.length <= index) {
                intent.setClass(getActivity(), InfoFragmentActivity.class);
            } else {
                intent.setClass(getActivity(), DetailsActivity.class);
            }

            // DetailsActivity reads "index" to choose the chapter; InfoFragmentActivity does not
            // read it.
            intent.putExtra("index", index);
            // Started from the fragment, so the result arrives in this fragment's
            // onActivityResult.
            startActivityForResult(intent, RETURN_FROM_DETAILS);
            ((Activity) _context).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }


        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {

            if (requestCode == RETURN_FROM_DETAILS) {
                // Close in a child sends RESULT_CANCELED, and finishing here ends the whole help
                // flow; RESULT_OK from back keeps the list on screen.
                if (resultCode == Activity.RESULT_CANCELED) {
                    getActivity().finish();
                }
            }
        }
    }


    public static class DetailsActivity extends FragmentActivity {

        private HelpPageViewAdapter _adapter;
        private ViewPager _mViewPager;
        private TextView _printerHelpChapter;

        View.OnClickListener closeClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                // RESULT_CANCELED tells the title list to finish as well, so the close button
                // leaves help entirely.
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        };

        View.OnClickListener backButtonClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                // RESULT_OK returns to the title list; the transition slides the opposite way from
                // how the screen came in.
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
            }
        };

        View.OnClickListener pageButtonClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Footer dots are tagged with 1-based page numbers as strings, so tag "3" selects
                // page index 2.
                int pos = Integer.valueOf((String) v.getTag()) - 1;
                _mViewPager.setCurrentItem(pos);
            }
        };

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Set after super.onCreate but before setContentView, so the layout is inflated with
            // this theme.
            if (LayoutFactory.shouldBeFullScreen(this)) {
                setTheme(R.style.NoActionBar);
            }
            setContentView(R.layout.help);
            // The extra is the chapter chosen in the title list. setUpView must run before setTab,
            // because setTab uses the pager it creates.
            setUpView(getIntent().getExtras().getInt("index", 0));
            setTab();
        }

        @Override
        public void onBackPressed() {
            Intent intent = getIntent();
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
        }

        private void setUpView(int index) {

            _mViewPager = (ViewPager) findViewById(R.id.viewPager);
            _adapter = new HelpPageViewAdapter(this, getSupportFragmentManager(), index);
            _mViewPager.setAdapter(_adapter);
            // Starts on the first page, matching the first footer dot, which is created active.
            _mViewPager.setCurrentItem(0);

            findViewById(R.id.backButton).setOnClickListener(backButtonClick);
            findViewById(R.id.backButton).setOnTouchListener(ResHelper.darkenTouchAnimatorListener);
            _printerHelpChapter = (TextView) findViewById(R.id.printerHelpTitle);

            findViewById(R.id.helpClose).setOnClickListener(closeClick);
            findViewById(R.id.helpClose).setOnTouchListener(ResHelper.darkenTouchAnimatorListener);

            // Posted to the main-thread handler, so the header gets page 0's title after onCreate
            // returns.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    _printerHelpChapter.setText(_adapter.getTitle(0));
                }
            });

            //add view to footer with buttons that represent the pages
            initViewPlaceHolders(_adapter.getCount());
        }

        private void setTab() {

            // Keeps the footer dots and the header title in step with the page the user swipes to.
            _mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageSelected(final int position) {
                    // The dots change at once; the title update is queued on the handler like the
                    // initial one.
                    btnAction(position);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            _printerHelpChapter.setText(_adapter.getTitle(position));
                        }
                    });
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });
        }

        /**
         * Its initializer runs when the activity is constructed, before onCreate, so it is ready
         * despite being declared below setUpView.
         */
        private Handler mHandler = new Handler();

        /**
         * The footer dots in page order, filled by initNewButton.
         */
        private List<ImageView> _buttonsList = new ArrayList<ImageView>();

        private void btnAction(int position) {
            // Tags are 1-based, so page index 2 activates the dot tagged "3" and sets every other
            // dot inactive.
            String number = String.valueOf(position + 1);

            for (ImageView buttonFromList : _buttonsList) {
                if (((String) buttonFromList.getTag()).equalsIgnoreCase(number)) {
                    buttonFromList.setImageResource(R.drawable.page_active);
                } else {
                    buttonFromList.setImageResource(R.drawable.page_inactive);
                }
            }

        } //btnAction

        private void initViewPlaceHolders(int placeHolders) {
            ViewGroup footer = (ViewGroup) findViewById(R.id.helpFooter);

            // One params object serves every dot and the panel; topMargin is 5 pixels, not dp.
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            param.topMargin = 5;
            param.addRule(RelativeLayout.CENTER_HORIZONTAL);
            param.addRule(RelativeLayout.CENTER_VERTICAL);

            LinearLayout panel = new LinearLayout(this);
            panel.setOrientation(LinearLayout.HORIZONTAL);

            // Creates dots 1 to placeHolders; with a count of 0 the footer gets an empty panel.
            for (int position = 1; position <= placeHolders; position++) {
                ImageView button = initNewButton(position, placeHolders);
                panel.addView(button, param);
            }

            footer.addView(panel, param);
        }

        private ImageView initNewButton(int position, int count) {
            ImageView button = new ImageView(this);
            button.setOnClickListener(pageButtonClick);
            button.setTag(String.valueOf(position));
            // {0} and {1} in the accessibility text become this page and the total, e.g. 2 and 5
            // for the second of five pages.
            String text = getString(R.string.VoiceOver_help_page).replace("{0}", String.valueOf(position)).replace("{1}", String.valueOf(count));
            button.setContentDescription(text);

            // The wider right padding (15 dp against 5 dp) spaces the dots apart.
            button.setPadding(ResHelper.dipToPx(getResources(), 5), ResHelper.dipToPx(getResources(), 5),
                    ResHelper.dipToPx(getResources(), 15), ResHelper.dipToPx(getResources(), 5));

            // The first dot starts active to match setCurrentItem(0) in setUpView.
            if (position == 1) {
                button.setImageResource(R.drawable.page_active);
            } else {
                button.setImageResource(R.drawable.page_inactive);
            }

            _buttonsList.add(button);
            return button;
        }

    }


    public static class InfoFragmentActivity extends FragmentActivity {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (LayoutFactory.shouldBeFullScreen(this)) {
                setTheme(R.style.NoActionBar);
            }

            setContentView(R.layout.info);

            findViewById(R.id.printerInfoX).setOnClickListener(closeButtonClick);
            findViewById(R.id.printerInfoX).setOnTouchListener(ResHelper.darkenTouchAnimatorListener);
            findViewById(R.id.backButton).setOnClickListener(backButtonClick);
            findViewById(R.id.backButton).setOnTouchListener(ResHelper.darkenTouchAnimatorListener);

            ((TextView) findViewById(R.id.printerInfo)).setMovementMethod(new ScrollingMovementMethod());
            ((TextView) findViewById(R.id.printerInfo)).setSelected(true);

            // initInfoText then sets LinkMovementMethod, replacing the ScrollingMovementMethod set
            // above; LinkMovementMethod is a subclass of it, so the text still scrolls.
            initInfoText();
        }

        private void initInfoText() {

            TextView textView = (TextView) findViewById(R.id.printerInfo);

            String version = ResHelper.getVersion();
            String copyrightText = this.getResources().getString(R.string.copyright_text);
            String includedLicenses = this.getResources().getString(R.string.included_licenses);
            String ksoap2 = getResources().getString(R.string.ksoap2_disclaimer);
            String tiff = getResources().getString(R.string.tiff_disclaimer);

            // Sections are joined with double line breaks; the trailing run of breaks adds empty
            // lines after the last section.
            String infoText = version + "<br><br>" + copyrightText + "<br><br>" + includedLicenses + "<br><br>" + ksoap2 + "<br><br>" + tiff +
                    "<br><br></br></br></br></br></br></br></br></br></br></br></br></br>";

            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // Html.fromHtml turns the markup and links into spans, and removeUnderlines works on a
            // Spannable copy of them.
            textView.setText(ResHelper.removeUnderlines(Spannable.Factory.getInstance().newSpannable(Html.fromHtml(infoText))));

        }

        View.OnClickListener closeButtonClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                // RESULT_CANCELED makes the title list finish too, closing help entirely.
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        };

        View.OnClickListener backButtonClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                setResult(RESULT_OK, intent);
                finish();
                // Besides returning RESULT_OK, this back button starts a new HelpLayout, so a
                // fresh title screen opens.
                Intent newInt = new Intent();
                newInt.setClass(getApplicationContext(), HelpLayout.class);
                startActivity(newInt);
                overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
            }
        };

        @Override
        public void onBackPressed() {
            Intent intent = getIntent();
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
        }

    }

    public static class DetailsFragment extends Fragment {

        /**
         * Static and assigned in newInstance, so every instance reads the values from the most
         * recent call; only the index goes into the arguments Bundle.
         */
        private static Context _context;
        private static SparseArray<Drawable> _drawables = new SparseArray<Drawable>();
        private static SparseArray<String> _svgDescriotions = new SparseArray<String>();
        private static boolean _dualPageView;
        /**
         * Maps an item number to the key used in _drawables and _svgDescriotions.
         */
        private static List<Integer> _positionToPageList = new ArrayList<Integer>(20);

        private static int SVG_HEIGHT;
        private static int SVG_WIDTH;

        public static DetailsFragment newInstance(int index, Context context, boolean dualPageView,
                                                  SparseArray<Drawable> drawables, SparseArray<String> svgDescriotions,
                                                  List<Integer> positionToPageList) {
            DetailsFragment fragment = new DetailsFragment();
            _context = context;
            _dualPageView = dualPageView;
            _drawables = drawables;
            _svgDescriotions = svgDescriotions;
            _positionToPageList = positionToPageList;

            Bundle args = new Bundle();
            args.putInt("index", index);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Sets the image box to 280 × 230 dp, converted to pixels for this display.
            SVG_WIDTH = ResHelper.dipToPx(getActivity().getResources(), 280);
            SVG_HEIGHT = ResHelper.dipToPx(getActivity().getResources(), 230);
        }

        /**
         * Return the currently shown index.
         */
        public int getShownIndex() {
            return getArguments().getInt("index", 0);
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // With no container the fragment is not being placed in a layout, so no view is built.
            if (container == null) {
                return null;
            }

            DisplayMetrics outsideMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(outsideMetrics);

            int screenWidth = outsideMetrics.widthPixels;
            int screenHeight = outsideMetrics.heightPixels;

            // Orientation 1 is Configuration.ORIENTATION_PORTRAIT. On non-phones in portrait,
            // width and height are swapped, so the larger dimension is used as the width.
            if (!LayoutFactory.isPhone(getActivity()) && getResources().getConfiguration().orientation == 1) {
                screenWidth = outsideMetrics.heightPixels;
                screenHeight = outsideMetrics.widthPixels;
            }

            int shownIndex = getShownIndex();

            // Single-page mode shows one item through the page list; shownIndex 3 uses the
            // drawable and text stored under _positionToPageList.get(3).
            if (!_dualPageView) {
                // Gives the hosting activity a device-default dialog theme without an action bar.
                getActivity().setTheme(android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
                Drawable somethingFrom = _drawables.get(_positionToPageList.get(shownIndex));
                String description = _svgDescriotions.get(_positionToPageList.get(shownIndex));
                return getFeatureItemView(somethingFrom, description, screenWidth, screenHeight);
            } else {
                // Dual mode shrinks the area to 60% and shows items 2n and 2n+1 for fragment n;
                // width 1280 becomes 768, and index 1 shows items 2 and 3.
                screenWidth = (int)(screenWidth * .6);
                screenHeight = (int)(screenHeight * .6);
                return getFeatureItemView(screenWidth, screenHeight, getShownIndex() * 2);
            }
        }

        public View getFeatureItemView(int width, int height, int i) {
            LinearLayout layout = new LinearLayout(_context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setPadding(40, 30, 10, 10);

            Drawable somethingFrom = _drawables.get(_positionToPageList.get(i));
            String description = _svgDescriotions.get(_positionToPageList.get(i));
            layout.addView(getFeatureItemView(somethingFrom, description, width, height));

            // The second item is added only when the list reaches i+1 and that entry is non-null,
            // so an odd count leaves the last fragment with one item.
            if (_positionToPageList.size() > i + 1 && _positionToPageList.get(i + 1) != null) {
                somethingFrom = _drawables.get(_positionToPageList.get(i + 1));
                description = _svgDescriotions.get(_positionToPageList.get(i + 1));
                layout.addView(getFeatureItemView(somethingFrom, description, width, height));
            }

            return layout;
        }

        public View getFeatureItemView(Drawable somethingFrom, String description,
                                       int width, int height) {

            // A 4 dp base for the text padding, in pixels.
            int dpValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, _context.getResources().getDisplayMetrics());
            // In dual mode each item gets half the width, so 768 gives 384 px per item; otherwise
            // it takes the full width.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(_dualPageView ? width / 2 : width, height);

            LinearLayout linearLayout = new LinearLayout(_context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(layoutParams);
            linearLayout.setClickable(true);

            ImageView imageView;
            // With no drawable stored for the key, the item shows only its text.
            if (somethingFrom != null) {
                imageView = new ImageView(_context);
                imageView.setImageDrawable(somethingFrom);
                imageView.setBackgroundResource(R.color.Smoke);
                if (_dualPageView) {
                    // Dual mode uses the fixed image box; single mode stretches the image to full
                    // width at the box height.
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(SVG_WIDTH, SVG_HEIGHT));
                } else {
                    RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, SVG_HEIGHT);
                    relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    imageView.setLayoutParams(relativeLayoutParams);
                }
                linearLayout.addView(imageView);
            }

            TextView textView = new TextView(_context);
            if (_dualPageView) {
                textView.setPadding(dpValue + 10, dpValue + 10, dpValue + 50, dpValue + 10);
                textView.setTextSize(18);
            } else {
                if (ResHelper.getCurrentScreenSize(getResources()) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    // Adds 30 pixels, not dp, to the 4 dp base on large screens.
                    dpValue += 30;
                    textView.setPadding(dpValue, dpValue, dpValue, dpValue);
                    textView.setTextSize(20);
                } else {
                    textView.setPadding(dpValue + 20, dpValue + 10, dpValue + 10, dpValue + 10);
                    textView.setTextSize(16);
                    // Applied after setTextSize, so the style's own size takes over; the Ocean
                    // colour set below still applies because it comes later.
                    textView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
                }

            }

            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // The description is HTML; links become clickable through LinkMovementMethod and lose
            // their underlines.
            textView.setText(ResHelper.removeUnderlines(Spannable.Factory.getInstance().newSpannable(Html.fromHtml(description))));
            textView.setTextColor(getResources().getColor(R.color.Ocean));
            // Adds 3 dp of extra line spacing with an unchanged multiplier.
            textView.setLineSpacing(ResHelper.dipToPx(getResources(), 3), 1.0f);

            linearLayout.addView(textView);

            return linearLayout;
        }
    }

}
