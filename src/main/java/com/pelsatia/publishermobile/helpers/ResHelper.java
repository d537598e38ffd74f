/*
 * Static helpers for an Android app. Lookups from resource names to ids are built once at class
 * load by reflecting over the app's R classes, and lookups from printer friendly names to codes
 * are built from PrinterModel. The file-icon lookup and the version text read the "icons" and
 * "build" resource bundles. Three lazily created executors are shared app-wide and can be reset
 * together with updateExecutors. The rest are stateless utilities: scaling, dp/px conversion,
 * orientation locking, span restyling and MD5 hex hashing.
 */
package com.pelsatia.publishermobile.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatia.publishermobile.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResHelper {
    /**
     * Lowercase suffixes with the leading dot; isSelectablePath lowercases the path before
     * comparing, so "SCAN.PDF" matches ".pdf".
     */
    public static final List<String> _selectableExtensions = Arrays.asList( new String[] {".bmp", ".jpg", ".jpeg", ".png", ".pdf", ".tif", ".tiff", ".plt"} );
    public static final String[] MIME_TYPES = { "image/*", "application/pdf", "application/zip", "application/vnd.hp-HPGL",  };

    /**
     * Keys are canonical R member names such as BASE_PACKAGE + ".R.drawable.name", filled by
     * initStringResolver before any lookup can run.
     */
    private static Map<String, Integer> idByString = new HashMap<String, Integer>();
    /**
     * Maps a printer's friendly name to its code; if two models share a friendly name, the one
     * iterated last wins.
     */
    private static Map<String, String> friendlyNamesReverse = new HashMap<String, String>();

    private static ScheduledExecutorService updateTimer = null;
    private static ExecutorService taskExecutor = null;
    private static ExecutorService singleTaskExecutor = null;
    private static final String BASE_PACKAGE = "com.pelsatia.publishermobile";
    /**
     * Both bundles load during class initialisation, so a missing bundle makes ResourceBundle
     * throw MissingResourceException and the class fails to initialise.
     */
    private static ResourceBundle fileIcons = ResourceBundle.getBundle("icons");
    private static ResourceBundle build = ResourceBundle.getBundle("build");

    /**
     * Each getter creates its pool on first use under the class lock, so concurrent callers get
     * the same instance until updateExecutors clears it.
     */
    public static ScheduledExecutorService getUpdateTimer() {
        synchronized(ResHelper.class) {
            if (updateTimer == null)
                updateTimer = Executors.newScheduledThreadPool(4);
            return updateTimer;
        }
    }

    public static ExecutorService getTaskExecutor() {
        synchronized(ResHelper.class) {
            if (taskExecutor == null)
                taskExecutor = Executors.newFixedThreadPool(4);
            return taskExecutor;
        }
    }

    public static ExecutorService getPdfSingleTaskExecutor() {
        synchronized(ResHelper.class) {
            if (singleTaskExecutor == null)
                singleTaskExecutor = Executors.newSingleThreadExecutor();
            return singleTaskExecutor;
        }
    }

    /**
     * shutdown lets queued tasks finish but rejects new submissions on any reference a caller
     * still holds; nulling the fields makes the next getter build a fresh pool.
     */
    public static void updateExecutors() {
        synchronized(ResHelper.class) {
            if(taskExecutor != null)
                taskExecutor.shutdown();
            if(updateTimer != null)
                updateTimer.shutdown();
            if(singleTaskExecutor != null)
                singleTaskExecutor.shutdown();

            taskExecutor = null;
            updateTimer = null;
            singleTaskExecutor = null;
        }
    }

    /**
     * Shared touch listener that darkens an ImageView while pressed and restores it on release or
     * cancel; views of other types are ignored.
     */
    public static View.OnTouchListener darkenTouchAnimatorListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(v instanceof ImageView) {
                ImageView view = (ImageView) v;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // LightingColorFilter multiplies each RGB channel by 0x88/0xFF, about 53%,
                        // and the 0xFFFFFFFF filter multiplies by 1, restoring the original
                        // colours.
                        view.setColorFilter(new LightingColorFilter(0xFF888888, 0));

                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        view.setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0));

                        break;
                }
            }
            // Returning false leaves the event unconsumed, so click handling on the view still
            // runs.
            return false;
        }
    };

    static {
        // Runs after the static field initialisers above, so both maps already exist when these
        // fill them.
        initStringResolver();
        initIconAndNameResolver();
    }

    private static void initStringResolver() {
        try {
            // getClasses returns the public nested classes of R (drawable, string, id and so on),
            // whose public static fields hold the generated resource ids.
            Class<?>[] classes = Class.forName(BASE_PACKAGE + ".R").getClasses();
            for(Class<?> clazz : classes) {
                Field[] fields = clazz.getFields();
                for(Field field : fields) {
                    // Only int fields are ids; styleable int arrays are skipped.
                    if (field.getType() != int.class) continue;
                    String key = clazz.getCanonicalName() + "." + field.getName();
                    // Reflection widens the int field to long, and the cast brings it back to the
                    // original int id.
                    Integer value = (int)field.getLong(null);
                    idByString.put(key, value);
                }
             }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private static void initIconAndNameResolver() {
        for (PrinterModel printer : PrinterModel.values()) {
            friendlyNamesReverse.put(printer.getFriendlyName(), printer.code);
        }
    }

    /**
     * Expects a name relative to the package, such as "R.drawable.icon". A missing key makes get
     * return null, whose unboxing throws the NullPointerException caught below, so unknown names
     * yield 0.
     */
    public static int getResIdByName(String name) {
        String fullName = BASE_PACKAGE + "." + name;
        try {
            return idByString.get(fullName);
        } catch (NullPointerException e) {
            return 0;
        }
    }

    public static int getRolls(String printerModel) {
        PrinterModel printer = PrinterModel.getByName(printerModel);
        // Falls back to 0 when getByName finds no model, as the sibling lookups below fall back to
        // false, the generic printer icon or "".
        return printer != null ? printer.getFeeders() : 0;
    }

    public static boolean getFolder(String printerModel) {
        PrinterModel printer = PrinterModel.getByName(printerModel);
        return printer != null ? printer.isFolder() : false;
    }

    public static int getPrinterIconByModel(String printerModel) {
        PrinterModel printer = PrinterModel.getByName(printerModel);
        return printer != null ? printer.getIcon() : R.drawable.printer_engine;
    }

    /**
     * Reverse of getFriendlyPrinterName; returns null for a name that no PrinterModel produced.
     */
    public static String getModelbyName(String printerName) {
        return friendlyNamesReverse.get(printerName);
    }

    public static String getFriendlyPrinterName(String printerModel) {
        PrinterModel printer = PrinterModel.getByName(printerModel);
        return printer != null ? printer.getFriendlyName() : "";
    }

    public static boolean isValidEmailAddress(String email) {
        Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    public static float getScaleForContainer(int width, int height, int containerWidth, int containerHeight) {
        return getScaleForContainer(width, height, containerWidth, containerHeight, false);
    }

    /**
     * Picks the smaller axis ratio so the whole image fits. For 2000x1000 in 500x500, scaleW=0.25
     * and scaleH=0.5, so the result is 0.25. For 100x100 in 400x400 the ratio is 4, capped at 1
     * unless enlarge is true. A zero width or height gives a float infinity, not an exception.
     */
    public static float getScaleForContainer(int width, int height, int containerWidth, int containerHeight, boolean enlarge) {
        float scaleW = (float)containerWidth / width;
        float scaleH = (float)containerHeight / height;
        float scale = Math.min(scaleW, scaleH);

        return enlarge ? scale : Math.min(scale, 1f);
    }

    public static int getIconForFile(File file) {
        String path = file.getAbsolutePath();
        int extensionIndex = path.lastIndexOf('.');
        String extension = null;
        // Requiring index > 0 means a path whose only dot is at position 0 has no extension and
        // gets the generic icon.
        if(extensionIndex > 0) {
            extension = path.substring(extensionIndex + 1);
        }
        return getIconForExtension(extension);
    }

    public static int getIconForFile(String path) {
        File file = new File(path);
        return getIconForFile(file);
    }

    public static boolean isWave(String printerModel) {
        PrinterModel printer = PrinterModel.getByName(printerModel);
        return printer != null && printer.isWave();
    }

    /**
     * Extension to MIME type via the platform map, then to a resource name via the icons bundle,
     * then to an id via idByString; the bundle values must therefore be R-relative names like
     * those taken by getResIdByName.
     */
    private static int getIconForExtension(String extension) {
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String type = mime.getMimeTypeFromExtension(extension);
            if(type != null) {
                if (fileIcons.containsKey(type))
                    return idByString.get(BASE_PACKAGE + "." + fileIcons.getString(type));
            }
        }
        return getGenericIcon();
    }

    private static int getGenericIcon() {
        return idByString.get(BASE_PACKAGE + "." + fileIcons.getString("image/generic"));
    }

    public static String getVersion() {
        return String.format("Oc&#xe9; Publisher Mobile %s (%s)\n\n",
                build.getString("version"),
                        build.getString("date"));
    }

    /**
     * Integer division truncates, and each step up requires strictly more than 1024: 1024 gives
     * "1024 B", 1536 gives "1 KB" and 5,000,000 gives "4 MB".
     */
    public static String fileSize(long fileSize) {
        if(fileSize > 1024) {
            final long KB = fileSize / 1024;
            if(KB > 1024)
                return String.format("%d MB", KB / 1024);
            else
                return String.format("%d KB", KB);
        }
        else
            return String.format("%d B", fileSize);
    }

    /**
     * Depth-first walk that sets the typeface on every TextView (Buttons included) at any nesting
     * level.
     */
    public static void setFont(ViewGroup group, Typeface font) {
        final int childCount = group.getChildCount();
        for(int i = 0; i < childCount; i++) {
            final View child = group.getChildAt(i);
            if(child instanceof TextView || child instanceof Button)
                ((TextView)child).setTypeface(font);
            else if(child instanceof ViewGroup)
                setFont((ViewGroup)child, font);
        }
    }

    /**
     * Mutates and returns the same Spannable. Each URLSpan is removed and replaced over the same
     * range by an anonymous subclass that keeps the link styling but turns underlining off.
     */
    public static Spannable removeUnderlines(Spannable html) {
        URLSpan[] urls = html.getSpans(0, html.length(), URLSpan.class);
        for(URLSpan span : urls) {
            int start = html.getSpanStart(span);
            int end = html.getSpanEnd(span);
            html.removeSpan(span);
            span = new URLSpan(span.getURL()) {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            };
            html.setSpan(span, start, end, 0);
        }
        return html;
    }

    public static int getCurrentScreenSize(Resources res) {
        // Masking leaves only the SCREENLAYOUT_SIZE_* value (small, normal, large, xlarge or
        // undefined).
        return res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static String[] getArrayResourceByName(Resources res, String name) {
        // getIdentifier returns 0 for an unknown name, and the Resources getter then throws
        // Resources.NotFoundException, as in the methods below.
        return res.getStringArray(res.getIdentifier(name, "array", BASE_PACKAGE));
    }

    public static String[] getArrayResourceByName(Resources res, String[] names) {
        List<String> strings = new ArrayList<String>();

        for(String name : names)
            strings.add(res.getString(res.getIdentifier(name, "string", BASE_PACKAGE)));

        return strings.toArray(new String[strings.size()]);
    }

    public static String getStringResourceByName(Resources res, String name) {
        return res.getString(res.getIdentifier(name, "string", BASE_PACKAGE));
    }

    public static Drawable getDrawableResourceByName(Resources res, String name) {
        return res.getDrawable(res.getIdentifier(name, "drawable", BASE_PACKAGE));
    }

    public static int dipToPx(Resources res, int dp) {
        final float scale = res.getDisplayMetrics().density;
        // The result is truncated, not rounded: 3dp at density 1.5 is 4.5 and becomes 4px.
        return (int)(dp * scale);
    }

    public static int pxToDip(Resources res, int px) {
        final float scale = res.getDisplayMetrics().density;
        return (int)(px / scale);
    }

    /**
     * Pins the activity to its current on-screen orientation, including reverse variants, unless
     * LayoutFactory.isPhone reports a phone.
     */
    public static void lockOrientation(Activity activity) {
        if(activity == null)
            return;

        if(LayoutFactory.isPhone(activity))
            return;

        WindowManager windowManager =  (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();

        int orientation = activity.getResources().getConfiguration().orientation;
        int requestedOrientation = 0;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // Natural rotation or 270 means upright portrait; 90 or 180 means reverse
                // portrait. Landscape below uses 0 or 90 for normal and the rest for reverse.
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;

            default:
                break;
        }
        activity.setRequestedOrientation(requestedOrientation);
    }

    /**
     * Hands orientation back to the system; phones are skipped just as in lockOrientation.
     */
    public static void unlockOrientation(Activity activity) {
        if(LayoutFactory.isPhone(activity))
            return;

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static boolean isSelectablePath(String path) {
        if(path == null)
            return false;
        for(String ext : _selectableExtensions) {
            if(path.toLowerCase(Locale.US).endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null or empty input returns "". The string is hashed as UTF-16LE bytes.
     * BigInteger.toString(16) drops leading zeros, so a digest whose first byte is 0x0a yields 31
     * hex characters, not 32.
     */
    public static String getMD5Hash(String v) {
        String hashValue = "";
        if (v == null || v.length() < 1){
            return hashValue;
        }

        try {
            byte[] value = v.getBytes("UTF-16LE");

            MessageDigest mdEnc = MessageDigest.getInstance("MD5");
            mdEnc.update(value);

            byte[] hash = mdEnc.digest();
            BigInteger bi = new BigInteger(1, hash);
            hashValue = bi.toString(16);
        } catch (NoSuchAlgorithmException e) {
            Log.e("md5 hash", "no such algorithm" + e.getMessage());
        } catch (UnsupportedEncodingException e1) {
            Log.e("md5 hash", "unsupported encoding" + e1.getMessage());
        }
        return hashValue;
    }

    /**
     * Same UTF-16LE MD5 digest as getMD5Hash, but every byte is written as exactly two hex digits,
     * so non-empty input always gives 32 characters.
     */
    public static String getAccountingPinHash(String v){
        String hashValue = "";
        if (v == null || v.length() < 1){
            return hashValue;
        }
        try {
            byte[] value = v.getBytes("UTF-16LE");

            MessageDigest mdEnc = MessageDigest.getInstance("MD5");
            mdEnc.update(value);

            byte[] hash = mdEnc.digest();
            StringBuffer hexString = new StringBuffer(hash.length*2);
            for (int i = 0; i < hash.length; i++) {
                int v1 = hash[i];
                if (v1 < 0) {
                    // Java bytes are signed, so adding 256 maps -1 to 255 ("ff") and keeps values
                    // in 0..255.
                    v1+=256;
                }
                String h = Integer.toString(v1,16);
                // Pads single-digit bytes so that 10 becomes "0a" rather than "a".
                if (h.length() < 2) {
                    hexString.append("0");
                }
                hexString.append(h);
            }
            hashValue = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            Log.e("accounting", "check pin hash - no such algorithm" + e.getMessage());
        } catch (UnsupportedEncodingException e1) {
            Log.e("accounting", "check pin hash - unsupported encoding" + e1.getMessage());
        }
        return hashValue;
    }
}
