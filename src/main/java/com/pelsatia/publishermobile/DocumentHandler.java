/*
 * Manages the floating document thumbnails in the documents box: adding them at random or restored
 * positions, dragging, selecting, arranging them into a grid, deleting them, and opening a large
 * preview that grows from a thumbnail and shrinks back into it or slides off for printing. The
 * selected document lives in the PrintSettings singleton and its id is mirrored to
 * SharedPreferences, while the whole list is persisted as semicolon-separated strings under
 * "DocumentList". The _dragSync lock guards preview and print-animation state shared by click
 * handlers and animation callbacks. loadDocuments must finish before saveDocuments writes
 * anything. Phone and tablet layouts differ in where the preview is attached and in how touches
 * are handled.
 */
package com.pelsatia.publishermobile;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelsatia.publishermobile.friends.FriendsGlobal;
import com.pelsatia.publishermobile.helpers.LayoutFactory;
import com.pelsatia.publishermobile.helpers.ResHelper;
import com.pelsatia.publishermobile.helpers.SimpleTwoFingerDoubleTapDetector;
import com.pelsatia.publishermobile.models.Document;
import com.pelsatia.publishermobile.printermanager.PrintSettings;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class DocumentHandler {
private MainActivity _mainActivity;
private ViewGroup _documentBox;
private ViewGroup _preview;
/**
 * A copy-on-write list, so loops such as canOpenLargePreview, which runs on the background thread
 * started by scheduleOpenLargePreview, can iterate while the UI thread adds or removes entries
 * without a ConcurrentModificationException.
 */
private List<DocumentWrapper> _documents;
/**
 * Lock shared by the click handlers, the print and close animation callbacks and isLargePreviewOn.
 */
private Object _dragSync;
private View _statusBar;
/**
 * Area in which thumbnails may be placed: the preview size on phones, or the box width minus the
 * print settings panel on tablets. It stays zero until measureDimensions or getRandomDocViewPoint
 * fills it in.
 */
private int _documentBoxVisibleWidth;  
private int _documentBoxVisibleHeight;  
private int _floatingDocumentWidth;  
private int _floatingDocumentHeight;
/**
 * Opens a confirmation dialog that deletes the selected document or, when nothing is selected,
 * every document.
 */
View.OnClickListener deleteDocClick = new View.OnClickListener() {
	@Override
    public void onClick(View v) {
		synchronized (_dragSync) {
			// Deleting is ignored while the large preview is visible.
			if(isLargePreviewOn()) return;
		}
		if(_documents == null || _documents.size() == 0) return;
		final DocumentWrapper doc = getSelectedDocument();
	    AlertDialog.Builder builder = new AlertDialog.Builder( _mainActivity );
	    LayoutInflater inflater = (LayoutInflater)_mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(R.layout.delete_document,
	                                   (ViewGroup)_mainActivity.findViewById(R.id.delete_document_layout),
	                                   false);
	    
	    TextView title = (TextView) layout.findViewById(R.id.delete_docs_title);
	    TextView message = (TextView) layout.findViewById(R.id.delete_docs_text);
	    
	    // A null selection switches both texts to the "delete all" wording.
	    title.setText(_mainActivity.getResources().getString(doc == null ? R.string.delete_all_title : R.string.delete_dialog_title));
	    message.setText(_mainActivity.getResources().getString(doc == null ? R.string.delete_all_message : R.string.delete_dialog_message));
	    
	    
	    builder.setView(layout);

	    final AlertDialog dialog = builder.show();
	    
		// The No and close buttons dismiss the dialog and also clear the selection.
		View.OnClickListener dialogClickListener = new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	dialog.dismiss();
		    	setSelectedDocument(null);
		    }
		};
	    
	    View.OnClickListener clearDoc = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	deleteDocs();
	            dialog.dismiss();
	        }
	    };
	    
	    layout.findViewById(R.id.buttonDeleteNo).setOnClickListener(dialogClickListener);
	    layout.findViewById(R.id.deleteDialogClose).setOnClickListener(dialogClickListener);
	    layout.findViewById(R.id.buttonDeleteYes).setOnClickListener(clearDoc);

	    // Remove the padding of the dialog's parent view.
	    ViewGroup l = (ViewGroup)layout.getParent();
	    l.setPadding(0, 0, 0, 0);

	}

	};
/**
 * True while the print slide-out runs. It is cleared in that animation's end callback.
 */
private boolean _printingAnimationOn;
/**
 * Keeps saveDocuments from writing until loadDocuments has run, so an earlier save cannot replace
 * the stored list with an empty or partial one.
 */
private boolean _savedDocumentsLoaded = false;

/**
 * Expects the activity layout to be inflated, because it looks up its views immediately. The
 * double-tap sorter is attached only on tablets, and on phones _preview is fetched later in
 * measureDimensions.
 */
public DocumentHandler(MainActivity mainActivity, SharedPreferences pref)
{
	_mainActivity = mainActivity;
	_preferences = pref;        
	_dragSync = new Object();
    _documents = new CopyOnWriteArrayList<DocumentWrapper>();
    
    _statusBar = _mainActivity.findViewById(R.id.statusBar);
    
    _documentBox = (ViewGroup) _mainActivity.findViewById(R.id.documentsBox);
    _documentBox.setOnClickListener(docClickListener);
    if (!LayoutFactory.isPhone(_mainActivity)) {
    	_documentBox.setOnTouchListener(doubleTapTouchListener);
    	_preview = (ViewGroup) _mainActivity.findViewById(R.id.preview);
    }
    _documentBox.requestLayout();
    
    _mainActivity.findViewById(R.id.buttonDocumentDelete).setOnClickListener(deleteDocClick);
}

/**
 * Recursively empties a view tree, depth first. AdapterView rejects removeAllViews with
 * UnsupportedOperationException, so the catch clears its adapter instead.
 */
private static void deleteChildren(ViewGroup viewGroup){
    if (viewGroup == null) return;
    Log.i("delete children", "" + viewGroup.getId());
    for(int i=0;i<viewGroup.getChildCount();i++) {
        ViewGroup childGroup = null;
        View child = viewGroup.getChildAt(i);
        if (child instanceof ViewGroup)
        	childGroup = (ViewGroup) child;
        if (childGroup != null) deleteChildren(childGroup);
    }
    try {
    	viewGroup.removeAllViews();
    } catch(UnsupportedOperationException e) {
    	Log.e("cannot remove views from view group", e.getMessage());
    	((AdapterView)viewGroup).setAdapter(null);
    }
}

/**
 * Needs a finished layout, because getWidth returns zero before that. Example on a tablet: a 1280
 * px box with a 400 px settings panel gives a visible width of 880.
 */
public void measureDimensions() {
	int printSettingsContainerWidth = _mainActivity.findViewById(R.id.printSettingsContainer).getWidth();
	
	if (LayoutFactory.isPhone(_mainActivity)) {
    	_preview = (ViewGroup) _mainActivity.findViewById(R.id.preview);
		_documentBoxVisibleWidth = _preview.getWidth();
		_documentBoxVisibleHeight = _preview.getHeight();
	} else {
		_documentBoxVisibleWidth = _documentBox.getWidth() - printSettingsContainerWidth;
		_documentBoxVisibleHeight = _documentBox.getHeight();
	}
	_floatingDocumentWidth = (int) _mainActivity.getResources().getDimension(R.dimen.floating_doc_width);
	_floatingDocumentHeight = (int) _mainActivity.getResources().getDimension(R.dimen.floating_doc_height);
}

/**
 * On phones the large preview goes into the separate preview view, and on tablets it is drawn over
 * the documents box itself.
 */
public ViewGroup getPreviewContainer() {
	return LayoutFactory.isPhone(_mainActivity) ? _preview : _documentBox;
}

public DocumentWrapper addDocument(String path, boolean openPreviewWhenDone) {
	Point p = getRandomDocViewPoint();
	return addDocument(path, p.x, p.y, openPreviewWhenDone);
}

public void addDocument(final Document doc, boolean openPreviewWhenDone) {
	Point p = getRandomDocViewPoint();
	addDocument(doc, p.x, p.y, openPreviewWhenDone);
}

/**
 * Builds the wrapper on the calling thread but posts all view work to the UI thread, where the new
 * document also becomes the selection.
 */
private void addDocument(final Document doc, final int x, final int y, final boolean openPreviewWhenDone) {
	final DocumentWrapper d = new DocumentWrapper(doc);
	
	_mainActivity.runOnUiThread(new Runnable() {
		
        @Override
        public void run() {
        	addDocumentToViewHolder(d, x, y, openPreviewWhenDone);
        	PrintSettings.getInstance().setSelectedDocument(d);
        }
	});
}

public void addDocument(final ByteArrayOutputStream bs, String name, boolean openPreviewWhenDone) {
	Point p = getRandomDocViewPoint();
	addDocument(bs, name, p.x, p.y, openPreviewWhenDone);
}

/**
 * Stamps the creation time with the current time, because saveDocuments persists
 * getCreateDate().getTime() for every document.
 */
private void addDocument(final ByteArrayOutputStream bs, final String name, final int x, final int y, final boolean openPreviewWhenDone) {
	final DocumentWrapper d = new DocumentWrapper(bs, name);
	d.getDocument().setCreateDate(Calendar.getInstance().getTime());
	
	_mainActivity.runOnUiThread(new Runnable() {
		
        @Override
        public void run() {
        	addDocumentToViewHolder(d, x, y, openPreviewWhenDone);
        	PrintSettings.getInstance().setSelectedDocument(d);
        }
	});
}

private DocumentWrapper addDocument(String path, int x, int y, boolean openPreviewWhenDone) 
{
    return addDocument(path, x, y, null, null, openPreviewWhenDone);
}

/**
 * A non-null id means a saved entry is being restored. If a document with that id is already in
 * the list, that document is returned instead of a duplicate being added.
 */
private DocumentWrapper addDocument(String path, int x, int y, UUID id, Date d, boolean openPreviewWhenDone) 
{
	if(path == null)
    	return null;
    if(id != null)
    	for(DocumentWrapper document : _documents) {
    		if(id.equals(document.getId()))
    			return document;
    	}
    
    DocumentWrapper wrapper;
    if(id == null)
    	wrapper = new DocumentWrapper(path);
    else
    	wrapper = new DocumentWrapper(path, id, d);
    
    addDocumentToViewHolder(wrapper, x, y, openPreviewWhenDone);
    
    return wrapper;
}

/**
 * Positions and draws the thumbnail, attaches the click, long-click and layout-specific touch
 * listeners, and only then appends it to the list. The status bar is raised so the new view does
 * not cover it.
 */
private void addDocumentToViewHolder(DocumentWrapper wrapper, int x, int y, final boolean openPreviewWhenDone)
{
	wrapper.setX(x);
	wrapper.setY(y);
    
	View view = wrapper.drawSmallPreview(_mainActivity, _documentBox, LayoutFactory.isPhone(_mainActivity));
    
    _statusBar.bringToFront();
    
    view.setOnClickListener(docClickListener);
    view.setOnLongClickListener(docLongClickListener);
    
    if (!LayoutFactory.isPhone(_mainActivity)) {
		view.setOnTouchListener(new docTouchListener());
	} else {
		view.setOnTouchListener(new docTouchListenerPhone());
	}
	
	_documents.add(wrapper);
	
	// Every caller here passes true, so the scheduled task closes any open preview before showing
	// the current selection.
	if(openPreviewWhenDone)
		scheduleOpenLargePreview(openPreviewWhenDone);
}

/**
 * Phones stack every thumbnail at 0,0. Before any measurement the area falls back to twice the
 * thumbnail size plus 100, which leaves a bound of exactly one thumbnail width. For example, a 250
 * px thumbnail gives an x in 0..249.
 */
private Point getRandomDocViewPoint() {
	if (LayoutFactory.isPhone(_mainActivity))
		return new Point(0, 0);
	
	if (_documentBoxVisibleWidth == 0 || _documentBoxVisibleHeight == 0) {
		_floatingDocumentWidth = (int) _mainActivity.getResources().getDimension(R.dimen.floating_doc_width);
		_floatingDocumentHeight = (int) _mainActivity.getResources().getDimension(R.dimen.floating_doc_height);
		
		_documentBoxVisibleWidth = _floatingDocumentWidth * 2 + 100;
		_documentBoxVisibleHeight = _floatingDocumentHeight * 2 + 100;
	}
	int x = new Random().nextInt(_documentBoxVisibleWidth - 100 - _floatingDocumentWidth);
	int y = new Random().nextInt(_documentBoxVisibleHeight - 100 - _floatingDocumentHeight);
	return new Point(x, y);
}

public DocumentWrapper getSelectedDocument()
{
	return PrintSettings.getInstance().getSelectedDocument();
}

/**
 * Besides PrintSettings, the selection is persisted by id. A null selection stores the same fixed
 * UUID string that loadDocuments uses as its default.
 */
public void setSelectedDocument(DocumentWrapper document)
{
	PrintSettings.getInstance().setSelectedDocument(document);
    if(document != null)
    	_preferences.edit().putString("SelectedDocument", document.getId().toString()).commit();
    else
    	_preferences.edit().putString("SelectedDocument", "c6e17d90-2e64-11e2-81c1-0800200c9a66").commit();
}


/**
 * metadata = num;pathfile;x;y;id;time
 */
public void loadDocuments() 
{	
	UUID selectedDoc;
	try {
		// If reading or parsing the stored id throws a NullPointerException, a random UUID is used
		// instead, so no restored document matches it.
		selectedDoc = UUID.fromString(_preferences.getString("SelectedDocument", 
				"c6e17d90-2e64-11e2-81c1-0800200c9a66"));
	} 
	catch (NullPointerException e) {
		selectedDoc = UUID.randomUUID();
	}
	
	// A string set has no order, so sorting on the three-digit index prefix written by
	// saveDocuments restores the saved order, e.g. "001;..." before "002;...".
	Set<String> set = _preferences.getStringSet("DocumentList", new HashSet<String>());
	
	List<String> documentList = new ArrayList<String>();
	for (String s : set) {
		documentList.add(s);
	}
	Collections.sort(documentList);
	
    // Measures first, so the clamping below uses the current screen area.
    measureDimensions();
    for (String str : documentList) {
    	// Tokens are index, path, x, y, id and an optional time. Entries with fewer than five
    	// tokens are skipped.
    	String[] tokens = str.split(";");
    	if (tokens.length < 5) {
    		continue;
    	}
    	
    	String pathFile = tokens[1];
    	int x = Integer.valueOf(tokens[2]), y = Integer.valueOf(tokens[3]);
    	UUID id = UUID.fromString(tokens[4]);
    	Date d = null;
    	// Entries without a sixth token get the current time as their creation date.
    	if (tokens.length > 5) {
    		d = new Date(Long.valueOf(tokens[5]));
    	}
    	else {
    		d = Calendar.getInstance().getTime();
    	}
    	
    	// Positions that fall outside the current area are moved to its middle. Example: width 880
    	// and a 250 px thumbnail give a limit of 630, so a saved x of 700 becomes 440.
    	if (x > _documentBoxVisibleWidth - _floatingDocumentWidth) {
    		x = _documentBoxVisibleWidth / 2;
    	}
    	if (y > _documentBoxVisibleHeight - _floatingDocumentHeight) {
    		y = _documentBoxVisibleHeight / 2;
    	}
        // Restored documents never open the preview.
        DocumentWrapper document = addDocument(pathFile, x, y, id, d, false);

        if(id.equals(selectedDoc))
        	setSelectedDocument(document);
    }
    _savedDocumentsLoaded = true;
}

/**
 * metadata = num;pathfile;x;y;id;time
 */
public void saveDocuments() {
	if (!_savedDocumentsLoaded) {
		return;
	}
	Set<String> documentList = new HashSet<String>();
	int index = 0;
	for (DocumentWrapper document : _documents) {
		String path = document.getOriginalPath();
		String x = String.valueOf(document.getX());
		String y = String.valueOf(document.getY());
		String id = document.getId().toString();
		// Each entry looks like "000;path;x;y;id;millis". The zero-padded index is what
		// loadDocuments sorts on to rebuild the order.
		documentList.add(String.format(Locale.getDefault(), "%03d", index++) + ";" + path + ";" + x + ";" + y + ";" + id + ";" + document.getDocument().getCreateDate().getTime());		
	}
	_preferences.edit().putStringSet("DocumentList", documentList).commit();
}

SharedPreferences _preferences;

/**
 * Tapping the already selected thumbnail opens its large preview when previews are allowed for it
 * and no document is locked. Any other tap changes the selection.
 */
View.OnClickListener docClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
    	synchronized (_dragSync) {
    		_mainActivity.hidePopUps();
    		if(isLargePreviewOn()) {
    			return;
    		}		
			DocumentWrapper selectedDoc = getSelectedDocument();
			
			if(selectedDoc != null && selectedDoc.getView() == v
					&& selectedDoc.isPreviewAllowed() && canOpenLargePreview()) {
				saveDocuments();
    			showPreview(false);
			}
			else {
				// selectDocument selects the wrapper stored in the view's tag, or clears the
				// selection when the tag is not a DocumentWrapper.
				if (v.getTag() instanceof DocumentWrapper || v == _documentBox) {
					selectDocument(v);
				}
			}
    	}
    }

};

/**
 * Page handed to openLargePreview. The close button resets it to 0.
 */
private int _selectedPageNumber = 0;

/**
 * Tablet drag handling. DOWN returns false so that clicks and long clicks still fire, and movement
 * only counts as a drag once the pointer leaves a 5 dp square around the down point.
 */
class docTouchListener implements View.OnTouchListener {
	private int minMovement = ResHelper.dipToPx(_mainActivity.getResources(), 5);
	private int _downPointX;
	private int _downPointY;
	private DocumentWrapper _doc;
	private boolean _dragStarted = false;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(isLargePreviewOn()) {
			return false;
		}
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				_doc = (DocumentWrapper)v.getTag();
				_doc.setIsMoving(false);
				_dragStarted = false;
				_downPointX = (int) event.getX();
				_downPointY = (int) event.getY();
				

				v.bringToFront();
				_statusBar.bringToFront();
				
				_documentBox.invalidate();
				
				synchronized(docLongClickListener) { 
					_draggingStartX = _downPointX;
					_draggingStartY = _downPointY;
				}
				return false;
			case MotionEvent.ACTION_MOVE:
	
				if(!_dragStarted) {
					// Example: at 2x density minMovement is 10 px, so with a down x of 100, a move
					// to 111 starts the drag but a move to 109 does not.
					if(event.getX() + minMovement < _downPointX || _downPointX < event.getX() - minMovement ||
					   event.getY() + minMovement < _downPointY || _downPointY < event.getY() - minMovement) {
						_dragStarted = true;
						_doc.setIsMoving(true);
						FriendsGlobal.addMoving();
					}
				}
				if(_dragStarted){
					// Adds the pointer's offset from the down point to the stored position, then
					// clamps it to the visible area. Example: a stored x of 200 and an event x of
					// 130 against a down x of 100 give 230, which is capped at 630 in an 880 px
					// area with a 250 px thumbnail.
					int x = _doc.getX() + (int)event.getX() - _downPointX;
					int y = _doc.getY() + (int)event.getY() - _downPointY;
					x = Math.max(0, x);
					y = Math.max(0, y);
					x = Math.min(x, _documentBoxVisibleWidth - _floatingDocumentWidth);
					y = Math.min(y, _documentBoxVisibleHeight - _floatingDocumentHeight);
					_doc.setX(x);
					_doc.setY(y);
				}
				else
					return false;
				break;
			case MotionEvent.ACTION_UP:
				// After a drag, UP is consumed so the gesture does not also register as a click. A
				// plain tap returns false.
				if(_dragStarted) {
					FriendsGlobal.stopMoving();
					_dragStarted = false;
				}
				else
					return false;
				break;
			default:
				return false;
			}
		return true;
	}
}

/**
 * Down point used as the touch point of the drag shadow. Access is guarded by the
 * docLongClickListener lock.
 */
private int _draggingStartX, _draggingStartY;


private final class DocCloseClickListener implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		synchronized(_dragSync) {
			setSelectedPageNumber(0);
			closePreview();
		}
	}
	}


private View _docLargePreview;

/**
 * Clears the highlight on the previous selection before marking the tapped view.
 */
private synchronized void selectDocument(View v){
	DocumentWrapper selectedDoc = getSelectedDocument();
	if(selectedDoc != null) {
		View selectedView = selectedDoc.getView();
		if(selectedView != null)
			selectedView.setSelected(false);
	}
	DocumentWrapper doc = null;
	if (v.getTag() instanceof DocumentWrapper) {
		doc = (DocumentWrapper) v.getTag();
		v.setSelected(true);
	}
	setSelectedDocument(doc);
}

/**
 * Saves first, opens the selected document in print mode when no preview is showing, then plays
 * the slide-out on it.
 */
public void animatePrinting(){
	saveDocuments();
	if(getSelectedDocument() == null) return;
	synchronized(_dragSync) {
		if(isLargePreviewOn() == false)
			showPreview(true);
		_printingAnimationOn = true;
		
		if(_docLargePreview != null)
			_docLargePreview.startAnimation(getPrintAnimation());
	}
}

/**
 * Slides the preview one container width to the right over one second with acceleration. The end
 * callback removes the preview, clears the printing flag and resets copies to 1.
 */
public Animation getPrintAnimation() {
	Animation animation = new TranslateAnimation(0, getPreviewContainer().getMeasuredWidth(),0, 0);
	animation.setInterpolator(new AccelerateInterpolator());
	animation.setDuration(1000);
	animation.setFillAfter(true);
	animation.setAnimationListener(new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation arg0) { }
		@Override
		public void onAnimationRepeat(Animation arg0) { }
		@Override
		public void onAnimationEnd(Animation arg0) {
			synchronized(_dragSync) {
				removeLargePreview();
				_printingAnimationOn = false;
				PrintSettings.getInstance().setCopies(1);
			}
		}
	});
	return animation;
}

/**
 * Returns false while any document reports a lock.
 */
public boolean canOpenLargePreview() {
	for (DocumentWrapper document : _documents) {
		if (document.isDocLoked()) {
			return false;
		}
	}
	return true;
}

/**
 * Restores a lost preview reference by id, then starts the shrink animation and hides the view.
 * The view itself is detached in that animation's end callback through removeLargePreview, and any
 * child tagged "Preview" is removed at once.
 */
public synchronized void closePreview() {
	if(_docLargePreview == null && getPreviewContainer() != null)
		_docLargePreview = getPreviewContainer().findViewById(R.id.documentPreview);
	
	if(_docLargePreview != null) {
		_docLargePreview.setAnimation(getClosePreviewAnimation());
		_docLargePreview.setVisibility(View.GONE);
	}
	
	View preview = null;
	for(int i = 0; getPreviewContainer() != null && i < getPreviewContainer().getChildCount(); i++){
        View childAt =  getPreviewContainer().getChildAt(i);
        if (childAt != null && childAt.getTag() != null && childAt.getTag().equals("Preview")){
        	preview = childAt;
            break;
        }
    }
	
	if(preview != null) {
		getPreviewContainer().removeView(preview);
	}
}

public Animation getClosePreviewAnimation() {
	// Phones shrink toward the centre. Tablets use a pivot derived from the thumbnail position
	// plus 125, divided by the visible size; e.g. x 200 in an 880 px area gives 325/880, about
	// 0.37. This expects a selected document on tablets.
	ScaleAnimation animation = new ScaleAnimation(1.0f, 0.01f, 1.0f, 0.01f, Animation.RELATIVE_TO_SELF, LayoutFactory.isPhone(_mainActivity) ? 0.5f : (getSelectedDocument().getX()+(float)125) / _documentBoxVisibleWidth, Animation.RELATIVE_TO_SELF, LayoutFactory.isPhone(_mainActivity) ? 0.5f : (getSelectedDocument().getY()+(float)125) / _documentBoxVisibleHeight);
	animation.setDuration(300);
	animation.initialize(100, 100, _docLargePreview.getWidth(), _docLargePreview.getHeight());
	animation.setAnimationListener(new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) { }
		@Override
		public void onAnimationRepeat(Animation animation) { }
		
		@Override
		public void onAnimationEnd(Animation animation) {
			synchronized(_dragSync) {
				removeLargePreview();
			}
		}
	});
	return animation;
}

/**
 * Detaches the preview, recursively empties it and nulls the reference, which makes
 * isLargePreviewOn return false. On phones the whole preview container is emptied as well.
 */
private synchronized void removeLargePreview() {
	if(_docLargePreview == null)	_docLargePreview = getPreviewContainer().findViewById(R.id.documentPreview);
	
	if(_docLargePreview != null){
		getPreviewContainer().removeView(_docLargePreview);
		deleteChildren( (ViewGroup)_docLargePreview );
		
		System.gc();
		_docLargePreview = null;
	}
	if(LayoutFactory.isPhone(_mainActivity)){
		deleteChildren(getPreviewContainer());
		System.gc();
	}
	
}

/**
 * Measures the area if that has not happened yet. Print mode opens the preview even while a
 * document is locked. The grow animation uses the same thumbnail-based pivot as the close
 * animation.
 */
public synchronized void showPreview(boolean forPrinting)
{
	if (_documentBoxVisibleWidth == 0 || _documentBoxVisibleHeight == 0) {
		measureDimensions();
	}
	if(getSelectedDocument() == null || (canOpenLargePreview() == false && forPrinting == false))
		return;
	
	_docLargePreview = getSelectedDocument().openLargePreview(_mainActivity, getPreviewContainer(), _documentBoxVisibleWidth, _documentBoxVisibleHeight, forPrinting, getSelectedPDFPageNumber());
		
	View btn = _docLargePreview.findViewById(R.id.documentPreviewX);
	btn.setOnClickListener(new DocCloseClickListener());
	
	ScaleAnimation animation = new ScaleAnimation(0.01f, 1.0f, 0.01f, 1.0f, Animation.RELATIVE_TO_SELF, LayoutFactory.isPhone(_mainActivity) ? 0.5f : (getSelectedDocument().getX() + (float)125) / _documentBoxVisibleWidth, Animation.RELATIVE_TO_SELF, LayoutFactory.isPhone(_mainActivity) ? 0.5f : (getSelectedDocument().getY() + (float)125) / _documentBoxVisibleHeight);
	animation.setDuration(300);
	animation.initialize(100, 100, _docLargePreview.getWidth(), _docLargePreview.getHeight());
	
	_docLargePreview.setAnimation(animation);
	getPreviewContainer().addView(_docLargePreview);
	
}

/**
 * Starts a drag that shares the document's path as a plain-text clip. This only happens when
 * friends exist and no thumbnail is being moved, and it shows only the last friend as the target.
 */
private View.OnLongClickListener docLongClickListener = new View.OnLongClickListener() {
	
	@Override
	public boolean onLongClick(View v) {
		if(FriendsGlobal.getFriendsCount() == 0) return false;
		if(FriendsGlobal.docsAreMoving()) return false;
		
		synchronized(docLongClickListener) {
			DocumentWrapper doc = (DocumentWrapper)v.getTag();
			if(doc == null) return true;
			// A thumbnail already dragged within the box does not start a share drag.
			if(doc.isMoving()) return false;

			ClipData.Item item = new ClipData.Item(doc.getOriginalPath());
	        String[] clipDescription = { ClipDescription.MIMETYPE_TEXT_PLAIN };
	        ClipData dragData = new ClipData(doc.getOriginalPath(), clipDescription, item);
	        
	        v.startDrag(dragData, new DocumentShadowBuilder(v, _draggingStartX, _draggingStartY), v, 0);
	        System.gc();

	        FriendsGlobal.setShowOnlyLastFriend(true);
	        FriendsGlobal.showFriendsList();
		}
	    return true;
	}
};

/**
 * Phone handling only records the down point for the drag shadow and returns false, so clicks and
 * long clicks proceed as usual.
 */
class docTouchListenerPhone implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(isLargePreviewOn()) {
			return false;
		}
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				synchronized(docLongClickListener) { 
					_draggingStartX = (int) event.getX();
					_draggingStartY = (int) event.getY();
				}
				break;
			default:
				break;
			}
		return false;
	}

}

/**
 * Lays thumbnails out in rows. The horizontal step is normally one thumbnail width plus 4 dp, but
 * when the documents outnumber the grid cells, the columns are recomputed from the count and the
 * step shrinks so the thumbnails overlap. Example: area 880x600, thumbnail 250x300, spacing 8 give
 * 1 row of 3 cells. Five documents then need 5 columns, so the step becomes (880-16-250)/4 = 153.
 */
public void sortDocuments() {
	int spaceBetweenDocuments = ResHelper.dipToPx(_mainActivity.getResources(), 4);
	int startX = spaceBetweenDocuments + _floatingDocumentWidth;
	Point docPoint = new Point(spaceBetweenDocuments, spaceBetweenDocuments);
	
	measureDimensions();
	
	int startY = _floatingDocumentHeight + spaceBetweenDocuments;
	
	int rowCount = (_documentBoxVisibleHeight - spaceBetweenDocuments) / startY;
	if (_documents.size() > ((_documentBoxVisibleWidth - spaceBetweenDocuments) / (_floatingDocumentWidth + spaceBetweenDocuments)) * rowCount) {
		int colCount = (int)Math.ceil((float) _documents.size() / (float) rowCount);
		startX = (_documentBoxVisibleWidth - spaceBetweenDocuments * 2 - _floatingDocumentWidth) / (colCount - 1);
	}
	startX = Math.min(startX, _floatingDocumentWidth + spaceBetweenDocuments);
	
	// Phones stop here without moving anything.
	if(_documents == null 
			|| LayoutFactory.isPhone(_mainActivity)) 
		return;
	
    int i = 0;
    for(DocumentWrapper doc : _documents)
    {
    	doc.getView().bringToFront();
    	_statusBar.bringToFront();


    	// Only documents that actually move get an animation, each delayed 50 ms after the
    	// previous moved one, so they slide in a staggered sequence.
    	if (doc.getX() != docPoint.x || doc.getY() != docPoint.y) {
    		doc.translateTo(docPoint.x, docPoint.y, 250, 50 * i);
    		i++;
    	}
    	docPoint.x += startX;
    	
        // Wraps to the next row once the next slot would pass the right edge.
        if (docPoint.x > _documentBoxVisibleWidth - _floatingDocumentWidth) {
        	docPoint.x = spaceBetweenDocuments;
        	docPoint.y += _floatingDocumentHeight + spaceBetweenDocuments;
        }
        
    }
    
	_documentBox.invalidate();
    
    saveDocuments();
}

SimpleTwoFingerDoubleTapDetector doubleTapTouchListener = new SimpleTwoFingerDoubleTapDetector() {
	@Override
	public void onTwoFingerDoubleTap() {
		sortDocuments();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    if (doubleTapTouchListener.onTouchEvent(event))
	        return true;
	    return false;    
	}
};

/**
 * A daemon thread polls every 250 ms until no document is locked, then continues on the UI thread.
 * There it leaves an open preview alone unless reopen is set, closes it first when reopen is set,
 * then saves and shows the current selection if previews are allowed for it.
 */
public void scheduleOpenLargePreview(final boolean reopen) {
	Thread t = new Thread(new Runnable() {
		
		@Override
		public void run() {
			while(canOpenLargePreview() == false) {
				try {
					Thread.sleep(250);
				}catch (InterruptedException e) {
					e.printStackTrace();
					setPrintingAnimating(false);
					Log.e("DCU", "Re-open preview dialog fail");
				}
			}
		
			_mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(isLargePreviewOn() && reopen == false) return;
					if(reopen)
						closePreview();
					DocumentWrapper document = getSelectedDocument();
					if(document != null) {
						saveDocuments();
	    				if(document.isPreviewAllowed())
	    					showPreview(false);
					}
				}
			});
		}
	});
	t.setDaemon(true);
	t.start();
}

/**
 * Fades the thumbnail out. Only when the animation ends is the view hidden, the Document deleted
 * and the wrapper removed from the list.
 */
private void deleteADoc(final DocumentWrapper doc){
	Animation anim = AnimationUtils.loadAnimation(_mainActivity, R.anim.fade_out);
	anim.setAnimationListener(new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {}
		
		@Override
		public void onAnimationRepeat(Animation animation) {}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			doc.getView().setVisibility(View.GONE);
			doc.getDocument().delete();
			_documents.remove(doc);
		}
	});
	
	doc.getView().startAnimation(anim);
}

/**
 * Deletes the selected document or, with no selection, every document plus all image files through
 * Document.deleteAllImageFiles. The selection is cleared afterwards.
 */
private void deleteDocs(){
	DocumentWrapper doc = getSelectedDocument();
	if(doc != null) {
		deleteADoc(doc);
		_documents.remove(doc);
	} else {
		for (DocumentWrapper d : _documents) {
			deleteADoc(d);
		}
        Document.deleteAllImageFiles();
        _documents.clear();
	}

	setSelectedDocument(null);
}

/**
 * Counts the preview as on only if its view exists and is actually shown.
 */
public boolean isLargePreviewOn(){
	synchronized(_dragSync) {
		return _docLargePreview != null && _docLargePreview.isShown();
	}
}

public boolean isPrintingAnimatingOn(){
	synchronized(_dragSync) {
		return _printingAnimationOn;
	}
}

private int getSelectedPDFPageNumber() {
	return _selectedPageNumber;
}

public void setPrintingAnimating(boolean animate) {
	_printingAnimationOn = animate;
}

public void setSelectedPageNumber(final int pageNumber) {
	_selectedPageNumber = pageNumber;
}
}
