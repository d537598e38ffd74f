/*
 * Wraps a Document model for display as a floating thumbnail view and as a large, zoomable preview
 * dialog, and tracks the view's position and animation. drawSmallPreview must run first, because
 * it sets the view and activity that the later methods use. When the document reports a property
 * change, setThumbnail renders a thumbnail in a background task. For a PDF, a service renders the
 * thumbnail and answers through PreviewReceiver. The lock counter starts at one and keeps a busy
 * spinner showing until a thumbnail or an error arrives. TIFF files are read through a static
 * native decoder under its class lock, and the decoded bitmaps are cached in BitmapCache by path.
 */
package com.pelsatia.publishermobile;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsatia.publishermobile.helpers.BitmapHelper;
import com.pelsatia.publishermobile.helpers.LayoutFactory;
import com.pelsatia.publishermobile.helpers.PDFPreviewProviderService;
import com.pelsatia.publishermobile.helpers.ResHelper;
import com.pelsatia.publishermobile.models.Document;
import com.pelsatia.publishermobile.models.ModelItem;
import com.pelsatia.publishermobile.models.ModelListener;
import com.tiffdecoder.TiffDecoder;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Each constructor registers this instance with its Document, so model changes come back through
 * onPropertiesChanged.
 */
public class DocumentWrapper implements ModelListener {
    private Document _document;
    /**
     * Guards _docPreviewDialog and _docPreview, so openLargePreview and onPropertiesChanged see
     * the dialog either fully built or not at all.
     */
    private Object _docPreviewLocker = new Object();
    private View _associatedView;
    /**
     * The image view inside the large preview dialog; it is null while the dialog has no image,
     * and onPropertiesChanged checks this to add one later.
     */
    private View _docPreview;

    // size of the large preview dialog
    private int _largePreviewWidth;
    private int _largePreviewHeight;

    /**
     * The position is kept even when no view exists, so drawSmallPreview can place a newly
     * inflated view where setX, setY or a translate call left it.
     */
    private int _posX;
    private int _posY;
    /**
     * The owner sets and reads this flag; nothing in this class acts on it.
     */
    private boolean _isMoving = false;

    /**
     * Becomes non-null in openLargePreview; nothing in this class resets it to null.
     */
    private RelativeLayout _docPreviewDialog = null;

    /**
     * Equals 419,430,400 bytes, compared against 4 bytes per ARGB_8888 pixel. For example,
     * 12000x9000 = 108,000,000 pixels needs 432,000,000 bytes and gets the generic image, while
     * 10000x10000 needs 400,000,000 bytes and is decoded.
     */
    private final long MAX_SIZE_THRESHOLD = 400 * 1024 * 1024;

    // prevent the UI to rotate
    private Integer nrOfLocks = 1;
    /**
     * The activity passed to drawSmallPreview, used later for resources, the orientation lock and
     * the UI thread; it is null until that call.
     */
    private Activity _context;
    /**
     * The spinner inside the floating view; while it is null, checkDisplayLock does nothing.
     */
    private ProgressBar _progressBusy = null;

    /**
     * Base64 JPEG of the thumbnail scaled down to fit 64x64 pixels, refreshed whenever
     * setThumbnailBitmap shows a new thumbnail.
     */
    private String _base64Thumbnail = null;

    /**
     * Wraps an existing document; no view exists until drawSmallPreview is called.
     */
    public DocumentWrapper (Document document) {
        _document = document;
        _document.addOnPropertiesChangedListener(this);
        _associatedView = null;
    }

    /**
     * Builds a new Document from in-memory file bytes and a name.
     */
    public DocumentWrapper(ByteArrayOutputStream fileData, String fileName) {
        _document = new Document(fileData, fileName);
        _document.addOnPropertiesChangedListener(this);
        _associatedView = null;
    }

    /**
     * The document keeps the given id, and a null createDate falls back to the current time.
     */
    public DocumentWrapper (String documentName, UUID documentId, Date createDate) {
        _document = new Document(documentName, documentId);
        _document.addOnPropertiesChangedListener(this);

        _associatedView = null;

        // this may be set from the deserialized data
        if (createDate == null) {
            createDate = Calendar.getInstance().getTime();
        }

        _document.setCreateDate(createDate);
    }

    /**
     * A new document gets a random id and the current time as its create date.
     */
    public DocumentWrapper (String documentName){
        this(documentName, UUID.randomUUID(), null);
    }

    public String getName() {
        return _document.getName();
    }

    public UUID getId() {
        return _document.getId();
    }

    public String getOriginalPath() {
        return _document.getOriginalPath();
    }

    public Document getDocument() {
        return _document;
    }

    /*
    changed model
     */
    @Override
    public void onPropertiesChanged(ModelItem modelItem) {
        // Only Document changes rebuild the thumbnail; other ModelItem types are ignored.
        if (modelItem instanceof Document){
            // setThumbnail reads _associatedView, so this path relies on drawSmallPreview having
            // run.
            setThumbnail();

            synchronized (_docPreviewLocker) {
                // the large preview is open but has no image yet:
                //  add it on the UI thread
                if (_docPreviewDialog != null && _docPreview == null){
                    // post moves the view change onto the UI thread, whatever thread reported the
                    // change; the lock is no longer held when the runnable runs.
                    _associatedView.post(new Runnable() {
                        @Override
                        public void run() {
                            // no page selected
                            addDocPreviewToViewContainer(false, 0);
                        }
                    });
                }
            }
        }
    }

    /*
    inflate the floating document view and add it to the parent
     */
    public View drawSmallPreview(Activity context, ViewGroup parentView, boolean top) {
        // Stored for openLargePreview, getLargePreview and checkDisplayLock, which have no
        // activity of their own.
        _context = context;

        View associatedView = null;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without attaching, so the view gets the parent's layout params but is added
        // below at the chosen index.
        associatedView = inflater.inflate(R.layout.document_floating, parentView, false);

        _associatedView = associatedView;

        TextView cFloatingCaption = (TextView) associatedView.findViewById(R.id.docFloatingText);
        _progressBusy = (ProgressBar) associatedView.findViewById(R.id.dialogProgressBar);

        cFloatingCaption.setText(getName());

        // Applies the stored position, so a redrawn view reappears at its last place.
        associatedView.setX(_posX);
        associatedView.setY(_posY);

        // The tag lets code that holds only the view find this wrapper.
        associatedView.setTag(this);

        if (top) {
            // insert behind all other views
            parentView.addView(associatedView, 0);
        } else {
            parentView.addView(associatedView);
        }

        // Enabling the cache lets the later buildDrawingCache calls capture the view with its
        // current thumbnail.
        associatedView.setDrawingCacheEnabled(true);

        ImageView docIcon = (ImageView) _associatedView.findViewById(R.id.docFloatingThumbnail);

        // if it was already set, just use it - could be a generic icon
        String thumbnail = _document.getThumbnailPath();

        // A thumbnail already exists, so no work is pending. The count is set straight to 0 and
        // the spinner hidden, without going through unlockUI.
        if (thumbnail != null) {
            nrOfLocks = 0;
            _progressBusy.setVisibility(View.GONE);
            docIcon.setImageBitmap(BitmapFactory.decodeFile(thumbnail));
            _associatedView.buildDrawingCache();
        } else {
            // The placeholder stays until setThumbnail or PreviewReceiver replaces it, and
            // nrOfLocks stays at 1, so the spinner keeps showing.
            docIcon.setImageResource(R.drawable.thumbnail_unknown);

            _document.copyFile();

            // A PDF's first page is rendered by PDFPreviewProviderService, which answers through
            // PreviewReceiver; the timeout sends an error if no answer comes.
            if (_document.getFileType() == Document.FileType.Pdf) {
                // The id string is the key PreviewReceiver compares, because every registered
                // receiver gets every broadcast of this action.
                String uuid = _document.getId().toString();
                context.getApplicationContext().registerReceiver(new PreviewReceiver(),
                        new IntentFilter(PDFPreviewProviderService.PREVIEW_READY_BROADCAST));
                // The icon's layout width and height tell the service what size to render the
                // thumbnail.
                context.startService(new Intent(context, PDFPreviewProviderService.class)
                        .putExtra(PDFPreviewProviderService.PATH, _document.getOriginalPath())
                        .putExtra(PDFPreviewProviderService.UUID_STRING, uuid)
                        .putExtra(PDFPreviewProviderService.THUMBNAIL_WIDTH, docIcon.getLayoutParams().width)
                        .putExtra(PDFPreviewProviderService.THUMBNAIL_HEIGHT, docIcon.getLayoutParams().height));
                PDFPreviewProviderService.setPreviewGeneratorStopped(context, uuid);
            }
        }

        // The same view is also kept in _associatedView for later updates.
        return associatedView;
    }

    /**
     * Builds the dialog, sizes it on non-phones, sets its title and inserts the image, all under
     * _docPreviewLocker. The caller gets the dialog and adds it to the screen.
     */
    public View openLargePreview(Context context, ViewGroup parentView,
                                 int parentWidth, int parentHeight,
                                 boolean isPageSelected, int selectedPage) {
        synchronized (_docPreviewLocker) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            _docPreviewDialog = (RelativeLayout)inflater.inflate(R.layout.document_large_preview,
                    parentView, false);

            _docPreviewDialog.setDrawingCacheEnabled(true);
            _docPreviewDialog.setTag("Preview");

            // Checks _context from drawSmallPreview, not the context argument.
            if (!LayoutFactory.isPhone(_context)) {
                // Takes 96% of each parent dimension with a 2% left and top margin, which centres
                // the dialog. For example, a 1000x800 parent gives a 960x768 dialog at (20,16). On
                // phones the layout's own params stay, and the stored sizes keep their earlier
                // values, 0 at first.
                int paddingX = (int) (parentWidth * .02);
                int paddingY = (int) (.02 * parentHeight);
                _largePreviewWidth = (int) (parentWidth * .96);
                _largePreviewHeight = (int) (parentHeight * .96);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        _largePreviewWidth,
                        _largePreviewHeight
                );

                layoutParams.leftMargin = paddingX;
                layoutParams.topMargin = paddingY;

                _docPreviewDialog.setLayoutParams(layoutParams);
            }

            TextView cPreviewTitle = (TextView) _docPreviewDialog.findViewById(R.id.documentPreviewTitle);

            String documentName = getName();
            cPreviewTitle.setText(documentName);

            // This still runs under the lock, so _docPreview is set before onPropertiesChanged can
            // test it.
            addDocPreviewToViewContainer(isPageSelected, selectedPage);
        }

        return _docPreviewDialog;
    }

    /**
     * Puts the rendered image into the container. When getLargePreview returns null, _docPreview
     * stays null, so a later property change adds the image with no page selected.
     */
    private void addDocPreviewToViewContainer(boolean isPageSelected, int selectedPage) {
        RelativeLayout cImageContainer = (RelativeLayout) _docPreviewDialog.findViewById(R.id.documentImageContainer);

        View previewImage = null;

        previewImage = getLargePreview(_largePreviewWidth, _largePreviewHeight, isPageSelected, selectedPage);

        _docPreview = previewImage;

        if (_docPreview != null) {
            cImageContainer.addView(_docPreview);
        }
    }

    /**
     * Returns a TouchImageView that fills the container, or null when the document has no absolute
     * path or any step throws.
     */
    private View getLargePreview(int containerWidth, int containerHeight, final boolean isPageSelected, int selectedPage) {
        View previewImage;
        ViewGroup.LayoutParams imageParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TouchImageView touchImageView =
                new TouchImageView(_docPreviewDialog.getContext());

        touchImageView.setLayoutParams (imageParams);
        previewImage = touchImageView;

        Bitmap previewBitmap = null;

        try {
            // pdf previews may be returned with the response already
            String previewPath = _document.getPreviewPath();

            Document.FileType type = _document.getFileType();
            String originPath = _document.getAbsolutePath();

            // With no local file, return null so the caller leaves _docPreview null and a later
            // property change can fill it.
            if (originPath == null) {
                return null;
            }

            // if there is a preview and a page is selected, just use it
            if (previewPath != null && isPageSelected) {
                // A selected page uses the stored preview for any file type and skips the per-type
                // switch.
                previewBitmap = BitmapHelper.getBitmapAtMaxGLSize(previewPath);

                ((ImageView)previewImage).setImageBitmap(previewBitmap);
                return previewImage;
            }

            // PDFs show the stored preview or a generic image. Raster formats are decoded from the
            // file. TIFFs go through the cache or the native decoder. Any other type gets the
            // generic image.
            switch (type) {
                case Pdf:
                    // use the downloaded preview if any, otherwise a generic one
                    if (_document.getPreviewPath() != null) {
                        previewBitmap = BitmapHelper.getBitmapAtMaxGLSize(_document.getPreviewPath());
                    }
                    // Reached when there was no preview path or it gave no bitmap, so the dialog
                    // always shows something.
                    if (previewBitmap == null) {
                        previewBitmap = BitmapFactory.decodeResource(
                                _context.getResources(),R.drawable.preview);
                    }

                    break;
                case Bitmap:
                    previewBitmap = BitmapHelper.getBitmapAtMaxGLSize(originPath);

                    break;
                case Png:
                case Jpeg:
                    previewBitmap = BitmapHelper.getBitmapAtMaxGLSize(originPath);

                    break;
                case Tiff:
                    // The cache is keyed by absolute path; a hit skips native decoding.
                    // setThumbnail also fills this cache.
                    if (BitmapCache.containsKey(originPath)) {
                        previewBitmap = BitmapCache.get(originPath);
                    } else {
                        // These two flags decide, after the decode attempt, whether the generic
                        // image replaces the result.
                        boolean opened = true;
                        boolean tooLarge = false;

                        // The decoder calls take no handle, so width, height and bytes always
                        // refer to the last file opened here. Open, read and close must stay in
                        // this order, under the decoder's lock so no other decode runs in between.
                        synchronized (TiffDecoder.class) {
                            // Any non-zero result from the open call is treated as failure.
                            if (TiffDecoder.nativeTiffOpen(originPath) != 0) {
                                opened = false;
                            }

                            if (opened){
                                Log.i("native tiff large preview", "width = " + TiffDecoder.nativeTiffGetWidth() +
                                        " height = " + TiffDecoder.nativeTiffGetHeight());

                                // The long cast comes before the multiply, because an int product
                                // overflows. For example, 50000x50000 = 2,500,000,000 pixels,
                                // which is more than an int can hold.
                                long nrOfPixels = (long) TiffDecoder.nativeTiffGetWidth() *
                                        TiffDecoder.nativeTiffGetHeight();

                                long requiredHeap = 4 * nrOfPixels;

                                if (requiredHeap > MAX_SIZE_THRESHOLD) {
                                    // too large to decode, fall back to the generic preview
                                    tooLarge = true;
                                }

                                if (tooLarge == false){
                                    // Builds a full-size ARGB_8888 bitmap from the decoder's
                                    // pixels; it is then scaled down to the GL size limit before
                                    // caching and display.
                                    previewBitmap = Bitmap.createBitmap(
                                            TiffDecoder.nativeTiffGetBytes(),
                                            TiffDecoder.nativeTiffGetWidth(),
                                            TiffDecoder.nativeTiffGetHeight(),
                                            Bitmap.Config.ARGB_8888);

                                    previewBitmap = BitmapHelper.downscaleBitmapAtMaxGLSize(previewBitmap);
                                    // Caching the scaled-down bitmap lets a reopened preview skip
                                    // native decoding.
                                    BitmapCache.put(originPath, previewBitmap);
                                }
                            }

                            if (!opened || tooLarge){
                                previewBitmap = BitmapFactory.decodeResource(
                                        _context.getResources(),R.drawable.preview);
                            }

                            // Close is reached after both the decoded branch and the fallback
                            // branch, while the lock is still held, so the next open starts fresh.
                            TiffDecoder.nativeTiffClose();
                        }
                    }

                    break;
                default:
                    previewBitmap = BitmapFactory.decodeResource(
                            _context.getResources(),R.drawable.preview);
                    break;
            }

            ((ImageView)previewImage).setImageBitmap(previewBitmap);

        } catch (Exception error) {
            // Any exception is logged and the result becomes null, so the caller adds no image.
            Log.e("DVA:", String.format("Could not set bitmap on large preview %s", error.getMessage()));
            previewImage = null;
        }

        return previewImage;
    }

    /**
     * Called when a thumbnail is set or a PDF error arrives. The count drops by one but never
     * below 0, and then the spinner and orientation are updated.
     */
    public void unlockUI() {
        synchronized (nrOfLocks) {
            if (nrOfLocks > 0) {
                --nrOfLocks;
            } else {
                nrOfLocks = 0;
            }
            checkDisplayLock();
        }
    }

    /**
     * A positive count with a hidden spinner locks the orientation and shows the spinner. A count
     * of 0 unlocks the orientation, hides the spinner and rebuilds the drawing cache so it
     * includes the new thumbnail. Visibility changes run on the UI thread.
     */
    private void checkDisplayLock() {
        synchronized (nrOfLocks) {
            if (_progressBusy == null) {
                return;
            }

            if (nrOfLocks > 0 && !_progressBusy.isShown()) {
                ResHelper.lockOrientation(_context);

                _context.runOnUiThread(new Runnable() {
                    public void run() {
                        _progressBusy.setVisibility(View.VISIBLE);
                    }
                });
            } else if (nrOfLocks <= 0) {
                ResHelper.unlockOrientation(_context);

                _context.runOnUiThread(new Runnable() {
                    public void run() {
                        _progressBusy.setVisibility(View.GONE);
                        _associatedView.buildDrawingCache();
                    }
                });
            }
        }

    }

    /**
     * True while the thumbnail is still pending.
     */
    public boolean isDocLoked() {
        return nrOfLocks > 0;
    }

    /**
     * Reads the view, path, type and icon size on the calling thread, then renders in an AsyncTask
     * whose onPostExecute shows the result on the UI thread.
     */
    private synchronized void setThumbnail() {
        final ImageView docIcon = (ImageView) _associatedView.findViewById(R.id.docFloatingThumbnail);
        final Context context = _associatedView.getContext();
        final String path = _document.getAbsolutePath();
        // With no local file, no task starts and the lock stays held.
        if (path == null) {
            return;
        }

        final Document.FileType type = _document.getFileType();

        // if it is previously converted use that one
        final String previewPath = _document.getThumbnailPath();
        
        // The icon's layout size is captured here, because the background thread uses it as the
        // target size.
        final int defaultWidth = docIcon.getLayoutParams().width;
        final int defaultHeight = docIcon.getLayoutParams().height;

        // render the thumbnail off the UI thread
        new AsyncTask<Void, Void, Void>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask makes the background
            // writes visible there.
            Bitmap bitmap = null;
            Bitmap previewBitmap = null;

            int width;
            int height;
            float scale;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // An existing thumbnail file is decoded as it is, skipping all type handling.
                    if (previewPath != null) {
                        bitmap = BitmapFactory.decodeFile(previewPath);
                        // nothing more to do
                        return null;
                    }

                    switch (type) {
                        // A PDF's thumbnail comes from PDFPreviewProviderService; until it or its
                        // error arrives, the document stays locked.
                        case Pdf:
                            // bitmap stays null here, so onPostExecute does not release the lock.
                            break;
                        case Bitmap:
                        case Png:
                        case Jpeg:
                            // The same scale applies to both sides, keeping the aspect ratio; for
                            // example, a scale of 0.1 turns a 1200x800 source into 120x80.
                            Bitmap sourceBitmap = BitmapHelper.getBitmapAtMaxGLSize(path);
                            if (sourceBitmap != null) {
                                width = sourceBitmap.getWidth();
                                height = sourceBitmap.getHeight();

                                scale = ResHelper.getScaleForContainer(width, height, defaultWidth, defaultHeight);

                                bitmap = Bitmap.createScaledBitmap(
                                        sourceBitmap, (int)(width * scale), (int)(height * scale), true);
                            }
                            break;
                        case Tiff:
                            boolean opened = true;

                            // Uses the same open, read and close sequence under the decoder lock
                            // as getLargePreview, because the decoder calls share one static
                            // state.
                            synchronized (TiffDecoder.class) {
                                if (TiffDecoder.nativeTiffOpen(path) != 0) {
                                    opened = false;
                                }

                                if (opened) {
                                    width = TiffDecoder.nativeTiffGetWidth();
                                    height = TiffDecoder.nativeTiffGetHeight();

                                    long nrOfPixels = (long) width * height;

                                    long requiredHeap = 4 * nrOfPixels;

                                    // skip decoding images too large for the heap
                                    if (requiredHeap > MAX_SIZE_THRESHOLD) {
                                        // A too-large TIFF still gets a non-null icon, so the lock
                                        // is released.
                                        bitmap = BitmapFactory.decodeResource(context.getResources(),
                                                R.drawable.thumbnail_unknown);
                                    } else {
                                        Bitmap tiffBitmap = Bitmap.createBitmap(
                                                TiffDecoder.nativeTiffGetBytes(),
                                                width, height,
                                                Bitmap.Config.ARGB_8888);

                                        // Also fills the large-preview cache with a copy at GL
                                        // size, unless one is already there, so the first large
                                        // preview need not decode again.
                                        if (!BitmapCache.containsKey(path)) {
                                            BitmapCache.put(path, BitmapHelper.downscaleBitmapAtMaxGLSize(tiffBitmap));
                                        }

                                        scale = ResHelper.getScaleForContainer(width, height, defaultWidth, defaultHeight);

                                        // smooth the thumbnail a little
                                        bitmap = Bitmap.createScaledBitmap(
                                                tiffBitmap, (int) (width * scale), (int) (height * scale), true);
                                    }
                                }

                                // Close runs whether or not the open and the size check succeeded,
                                // before the lock is released.
                                TiffDecoder.nativeTiffClose();
                            }

                            break;
                        default:
                            bitmap = BitmapFactory.decodeResource(context.getResources(),
                                    R.drawable.thumbnail_unknown);
                            break;
                    }
                } catch (Exception error) {
                    // If an exception occurs before bitmap is set, bitmap stays null and
                    // onPostExecute leaves the lock in place.
                    Log.e("could not set thumbnail bitmap", error.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // This runs on the UI thread; setThumbnailBitmap ignores a null bitmap.
                setThumbnailBitmap(docIcon, context, bitmap);
                savePreviewBitmapToDisk(previewBitmap);

                // Only a produced bitmap releases the lock; a PDF waits for PreviewReceiver
                // instead.
                if (bitmap != null) {
                    unlockUI();
                }
            }
        }.executeOnExecutor(ResHelper.getTaskExecutor(), (Void)null);
    }

    /**
     * Saves the thumbnail to the document, refreshes the cached Base64 string and shows the image.
     * It then rebuilds the drawing cache and invalidates the view so it redraws.
     */
    private void setThumbnailBitmap(ImageView imageView, Context context, Bitmap thumbnail) {
        if (thumbnail != null) {
            _document.saveThumbnailBitmap(thumbnail);

            setBase64SmallThumbnail(thumbnail);

            imageView.setImageBitmap(thumbnail);
            _associatedView.buildDrawingCache();
            _associatedView.invalidate();
        }
    }

    private void savePreviewBitmapToDisk(Bitmap previewBitmap) {
        if (previewBitmap != null) {
            _document.savePreviewBitmap(previewBitmap);
        }
    }

    /**
     * Null until drawSmallPreview has run.
     */
    public View getView() {
        return _associatedView;
    }

    public int getX(){
        return _posX;
    }

    /**
     * Stores the position and moves the view at once, if one exists.
     */
    public void setX(int posX){
        _posX = posX;

        if (_associatedView!= null){
            _associatedView.setX(_posX);
        }
    }
    public int getY(){
        return _posY;
    }

    public void setY(int posY){
        _posY = posY;

        if (_associatedView!= null){
            _associatedView.setY(_posY);
        }
    }

    void setIsMoving(boolean isMoving) {
        _isMoving = isMoving;
    }

    boolean isMoving() {
        return _isMoving;
    }

    /**
     * Animates translationX and translationY, the offsets that View.setX and setY also write. Both
     * animators share the same duration and delay, so the two axes move in step.
     */
    private void translatePos (int fromX, int fromY, int toX, int toY, int duration, int delay) {
        ObjectAnimator translateX =
                ObjectAnimator.ofFloat(_associatedView, "translationX", fromX, toX);

        translateX.setDuration(duration);
        translateX.setStartDelay(delay);

        ObjectAnimator translateY =
                ObjectAnimator.ofFloat(_associatedView, "translationY", fromY, toY);

        translateY.setDuration(duration);
        translateY.setStartDelay(delay);

        translateX.start();
        translateY.start();
    }

    /*
    animate the document view to an absolute position
     */
    public void translateTo (int x, int y, int duration, int delay) {
        // The stored position changes at once, even with no view and before the animation ends, so
        // getX and getY report the target right away.
        if (_associatedView != null) {
            translatePos(_posX, _posY, x, y, duration, delay);
        }

        _posX = x;
        _posY = y;
    }

    /**
     * For example, a view at (100,50) with dx=20 and dy=-10 animates to (120,40), and that
     * position is stored.
     */
    public void translateToDelta (int dx, int dy, int duration, int delay) {
        if (_associatedView != null) {
            translatePos(_posX, _posY, _posX + dx, _posY + dy, duration, delay);
        }

        _posX += dx;
        _posY += dy;
    }

    /**
     * When nothing is cached, the thumbnail file is decoded, scaled down to fit 64x64, compressed
     * as a JPEG at quality 100 and encoded with Base64.DEFAULT, which inserts line breaks.
     */
    public String getBase64SmallThumbnail() {
        if (_base64Thumbnail == null) {
            int maxSize = 64;

            String previewPath = _document.getThumbnailPath();

            Bitmap thumbnail = BitmapFactory.decodeFile(previewPath);
            thumbnail = BitmapHelper.downscaleBitmapAtSize(thumbnail, maxSize, maxSize);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            _base64Thumbnail = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        }

        return _base64Thumbnail;
    }

    /**
     * Uses the same encoding as getBase64SmallThumbnail but starts from the in-memory bitmap, so
     * the cached string follows the latest thumbnail.
     */
    private void setBase64SmallThumbnail(Bitmap bitmap) {
        int maxSize = 64;
        Bitmap thumbnail = BitmapHelper.downscaleBitmapAtSize(bitmap, maxSize, maxSize);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        _base64Thumbnail = Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    /**
     * The large preview is allowed for every type except PDF.
     */
    public boolean isPreviewAllowed() {
        Document.FileType type = _document.getFileType();

        return type != Document.FileType.Pdf;
    }

    /**
     * Receives the service's broadcasts. Every registered receiver gets each broadcast, so each
     * one acts only when the UUID extra matches its own document id, ignoring case.
     */
    public final class PreviewReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getExtras() != null) {
                String docId = intent.getExtras().getString("UUID");

                if (docId != null &&
                        _document != null) {

                    if (_document.getId().toString().equalsIgnoreCase(docId)) {
                        // An ERROR extra shows the generic icon and releases the lock. Otherwise
                        // setThumbnail runs again and decodes the document's thumbnail path if it
                        // now has one; with none, the Pdf case leaves the lock held.
                        if (intent.getExtras().getString("ERROR") != null) {
                            ImageView docIcon = (ImageView) _associatedView.findViewById(R.id.docFloatingThumbnail);
                            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                                    R.drawable.thumbnail_unknown);

                            setThumbnailBitmap(docIcon, context, bitmap);
                            unlockUI();
                        } else {
                            setThumbnail();
                        }
                    }
                }
            }
        }
    }
}
