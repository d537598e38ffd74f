/*
 * Builds the pages of a help pager from string and drawable resources, for one chapter or for all
 * chapters at once. The constructor fills the chapter tables in initChapters, then loadChapter
 * turns each chapter's text and image-name arrays into numbered page ids. For each id it stores an
 * image, a text and the chapter title, and appends the id to positionToPageList in display order.
 * getItem hands these tables and the ordered ids to the detail fragment; when all chapters are
 * shown, two list entries make one pager page.
 */
package com.pelsatia.publishermobile;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

import com.pelsatia.publishermobile.helpers.ResHelper;

import java.util.ArrayList;
import java.util.List;

public class HelpPageViewAdapter extends FragmentPagerAdapter {
	// chapters
	public static final String[] chapters = new String[] {"help_header1_Configure","help_header2.1_Open", "help_header4_Hints"};
	/**
	 * Keyed by chapter index; each array holds that chapter's page texts, in the same order as its
	 * image names in chapterPathMap.
	 */
	private static final SparseArray<String[]> chapterPageContentMap = new SparseArray<String[]>();
	private static final SparseArray<String[]> chapterPathMap = new SparseArray<String[]>();
	/**
	 * Page ids in display order; an id is (chapter index + 1) * 100 + page index + 1, so chapter
	 * index 1, page index 2 gives 203.
	 */
	public final List<Integer> positionToPageList = new ArrayList<Integer>(20);
	
	/**
	 * -1 selects every chapter and the two-pages-per-screen layout; any other value is an index
	 * into chapters.
	 */
	private int _chapter = -1;
	private Activity _activity;
	
	/**
	 * Each of these is keyed by page id; a null drawable means the page has no image.
	 */
	private SparseArray<Drawable> svgPaths = new SparseArray<Drawable>();
	private SparseArray<String> svgDescriotions = new SparseArray<String>();	
	private SparseArray<String> svgTitles = new SparseArray<String>();
	
    public HelpPageViewAdapter(Activity activity, FragmentManager fm, int chapter) {
        super(fm);
        _activity = activity;
        _chapter = chapter;
        initHelpData();
    }
    
    /**
     * initChapters must run first, since loadChapter reads the tables it fills.
     */
    private void initHelpData() {
    	initChapters();
    	if(_chapter == -1) {
    		for (int i = 0; i < chapters.length; i ++)
    			loadChapter(i);
    	}
    	else
    		loadChapter(_chapter);
	}
    
    private String getString(int resId) {
    	return _activity.getResources().getText(resId).toString();
    }
   
    /**
     * A chapter's text array and image-name array are matched by index, and loadChapter loops over
     * the text array's length, so the image array must be at least as long.
     */
    private void initChapters() {
    	// init chapterId to Strings
    	// When modify chapter - keep the same order of ChapterStrings and ChapterPages (for pages) 
		chapterPageContentMap.put(
				0, // chapter 1
				new String[]{
				getString(R.string.help_page1_1_1),
				getString(R.string.help_page1_1_2),
				getString(R.string.help_page1_2).replace("{0}", 
						"<b><a href=\"http://" + _activity.getResources().getText(R.string.help_page1_2_link) + "\">").replace("{1}", "</a></b>"),
				getString(R.string.help_page2_1),
	    	});
		// init chapter to file paths
		chapterPathMap.put(0, new String[]{ "help_1_1_1","help_1_1_2","help_1_2","help_2_1"});
		
		chapterPageContentMap.put(
				1, //chapter 2
				new String[]{
		    		_activity.getResources().getString(R.string.help_page3_1),
		    		_activity.getResources().getString(R.string.help_page3_2),
		    		_activity.getResources().getString(R.string.help_page4_1),
		    		_activity.getResources().getString(R.string.help_page4_2),
		     });
		chapterPathMap.put(1, new String[]{"help_3_1b","help_3_2b", "help_4_1","help_4_2"});
		
		chapterPageContentMap.put(
				2, //chapter 3
				new String[]{
					_activity.getResources().getString(R.string.help_header4_Hints_subheader_and_content1),
					_activity.getResources().getString(R.string.help_header4_Hints_subheader_and_content2),
					_activity.getResources().getString(R.string.help_header4_Hints_subheader_and_content3),
		    		_activity.getResources().getString(R.string.help_page6_1),
		    		_activity.getResources().getString(R.string.help_page5_1),
		    		_activity.getResources().getString(R.string.help_page5_2),
		    	
		    	});
		// The two empty names give text-only pages; loadChapter stores a null drawable for them.
		chapterPathMap.put(2, new String[]{"","", "help_7_1b","help_6_1","help_5_1","help_5_2"});
    } 
    
    private void loadChapter(int chapterId) {
    	String[] pagesPath = chapterPathMap.get(chapterId);
    	String[] pagesStrings = chapterPageContentMap.get(chapterId);
    	// The title is looked up by resource name and shared by every page of the chapter.
    	String chapterTitleName = ResHelper.getStringResourceByName(_activity.getResources(), chapters[chapterId]);
       	int i = 0;
    	for (i = 0; i < pagesStrings.length; i ++) {
        	int positionId = (chapterId + 1)*100 + i + 1; 
        	if(pagesPath[i].trim().length() < 1)
        		svgPaths.put(positionId, null);
        	else
        		svgPaths.put(positionId, ResHelper.getDrawableResourceByName(_activity.getResources(), pagesPath[i]));
        	svgDescriotions.put(positionId, pagesStrings[i]);
        	svgTitles.put(positionId, chapterTitleName);
        	positionToPageList.add(positionId);
        }
       	
       	// add a stub page so that the two-page layout gets an even page count
       	if(_chapter == -1 && pagesStrings.length % 2 == 1) {
       		// After the loop i equals the page count, so the stub takes the next id; a chapter
       		// with three pages (101 to 103) would get stub 104.
       		int positionId = (chapterId + 1)*100 + i + 1; // i was incremented in loop above
       		svgPaths.put(positionId, null);
        	svgDescriotions.put(positionId, "");
        	svgTitles.put(positionId, chapterTitleName);
        	positionToPageList.add(positionId);
       	}
    }
    
    @Override
    public Fragment getItem(int position) {
    	return HelpLayout.DetailsFragment.newInstance(position, 
    			_activity,
    			_chapter == -1, // if non-chapter selected - params for two-pages layout
    			svgPaths, svgDescriotions, positionToPageList);
    }

   @Override
   public int getCount() {
      // In two-page mode each pager page shows two entries, rounding up: all chapters give 4 + 4 +
      // 6 = 14 entries, so 7 pages. A single chapter shows one entry per page.
      return (_chapter == -1)? 
    		  positionToPageList.size() / 2 + positionToPageList.size() % 2 :
        	  positionToPageList.size();
   }
   
   public String getTitle(int position) {
      // Falls back to "No title" when the id has no stored title.
      return svgTitles.get(positionToPageList.get(position), "No title");
   }
   
}
