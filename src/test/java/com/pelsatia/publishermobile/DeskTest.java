package com.pelsatia.publishermobile;

import static com.pelsatia.publishermobile.DocumentsTest.desk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsatia.publishermobile.printermanager.PrintSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeskTest extends HostedTest {

    /** A desk saved by an earlier run: the given files at the given places. */
    private static MainActivity deskWith(String screen, File... files) {
        Set<String> list = new HashSet<>();
        for (int i = 0; i < files.length; i++) {
            list.add(String.format("%03d;%s;%d;%d;%s;%d", i, files[i].getAbsolutePath(), 10 + 150 * i, 20, UUID.randomUUID(), 0L));
        }
        Host.app().getSharedPreferences("com.pelsatia.publishermobile", 0).edit()
                .putStringSet("DocumentList", list).commit();
        Host.firstRunDone();
        MainActivity activity = DocumentsTest.start(screen, null).get();
        Host.waitUntil("the desk restored", () -> {
            List<DocumentWrapper> documents = desk(activity);
            if (documents.size() != files.length) return false;
            for (DocumentWrapper document : documents) if (document.isDocLoked()) return false;
            return true;
        });
        return activity;
    }

    private static TouchImageView picture(MainActivity activity) {
        return (TouchImageView) ((ViewGroup) activity.findViewById(R.id.documentImageContainer)).getChildAt(0);
    }

    private static float[] matrix(TouchImageView picture) {
        float[] values = new float[9];
        picture.getImageMatrix().getValues(values);
        return values;
    }

    private static DocumentWrapper byName(MainActivity activity, String name) {
        for (DocumentWrapper document : desk(activity)) if (document.getName().equals(name)) return document;
        throw new AssertionError(name + " not on the desk");
    }

    private static File cacheImage(String name, String format) throws Exception {
        return DocumentsTest.image(Host.app().getCacheDir(), name, format);
    }

    @Test
    public void tapSelectsAndOpensPreviewClosedByXAndBack() throws Exception {
        MainActivity activity = deskWith(Host.PHONE, DocumentsTest.image(Host.app().getCacheDir(), "a.jpg", "jpg", 2400, 1200),
                cacheImage("b.png", "png"));
        DocumentWrapper a = byName(activity, "a.jpg");
        a.getView().performClick();
        assertEquals(a, PrintSettings.getInstance().getSelectedDocument());
        assertTrue(a.getView().isSelected());

        a.getView().performClick();
        Host.idle();
        assertTrue(activity.isLargePreviewOpen());
        assertEquals(a.getName(), ((TextView) activity.findViewById(R.id.documentPreviewTitle)).getText().toString());
        Host.waitUntil("the picture laid out", () -> picture(activity).getWidth() > 0);
        TouchImageView picture = picture(activity);
        float scale = matrix(picture)[Matrix.MSCALE_X];
        long down = SystemClock.uptimeMillis();
        picture.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 100, 100));
        picture.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 100, 100));
        picture.dispatchTouchEvent(touch(down + 100, MotionEvent.ACTION_DOWN, 100, 100));
        picture.dispatchTouchEvent(touch(down + 100, MotionEvent.ACTION_UP, 100, 100));
        Host.idle();
        assertTrue(matrix(picture)[Matrix.MSCALE_X] > scale);
        float x = matrix(picture)[Matrix.MTRANS_X];
        down = SystemClock.uptimeMillis() + 1000;
        picture.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 260, 200));
        picture.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 200, 200));
        picture.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 200, 200));
        assertTrue(matrix(picture)[Matrix.MTRANS_X] != x);
        activity.findViewById(R.id.documentPreviewX).performClick();
        Host.idle();
        assertFalse(activity.isLargePreviewOpen());

        a.getView().performClick();
        Host.idle();
        assertTrue(activity.isLargePreviewOpen());
        activity.onBackPressed();
        Host.idle();
        assertFalse(activity.isLargePreviewOpen());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void phoneDeskShowsEachDocumentAtItsOwnPlace() throws Exception {
        Host.firstRunDone();
        MainActivity activity = DocumentsTest.start(Host.PHONE, null).get();
        String[] names = {"a.png", "b.png", "c.png"};
        for (String name : names) {
            DocumentsTest.pickFromLibrary(activity, name);
            DocumentsTest.waitForDocument(activity, name);
            // A picked document opens in the large preview, closed here before the next pick.
            Host.waitUntil(name + " in the preview", activity::isLargePreviewOpen);
            activity.findViewById(R.id.documentPreviewX).performClick();
            Host.idle();
        }
        View window = activity.getWindow().getDecorView();
        for (String name : names) {
            View view = byName(activity, name).getView();
            int[] place = new int[2];
            view.getLocationInWindow(place);
            float x = place[0] + view.getWidth() / 2f, y = place[1] + view.getHeight() / 2f;
            long down = SystemClock.uptimeMillis();
            window.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x, y));
            window.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x, y));
            Host.idle();
            assertEquals(name, PrintSettings.getInstance().getSelectedDocument().getName());
        }
    }

    @Test
    public void otherTypesGetTheGenericIcon() throws Exception {
        File plot = new File(Host.app().getCacheDir(), "layout.plt");
        java.nio.file.Files.write(plot.toPath(), "IN;SP1;PD0,0;".getBytes("UTF-8"));
        MainActivity activity = deskWith(Host.PHONE, plot);
        android.graphics.Bitmap icon = DocumentsTest.thumbnail(desk(activity).get(0));
        assertEquals(icon.getWidth(), icon.getHeight());
    }

    @Test
    public void deleteSelectedThenAll() throws Exception {
        MainActivity activity = deskWith(Host.PHONE, cacheImage("a.jpg", "jpg"), cacheImage("b.png", "png"), cacheImage("c.bmp", "bmp"));
        DocumentWrapper a = desk(activity).get(0);
        a.getView().performClick();
        activity.findViewById(R.id.buttonDocumentDelete).performClick();
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.delete_document_layout);
        assertEquals("Delete document", ((TextView) dialog.findViewById(R.id.delete_docs_title)).getText().toString());
        dialog.findViewById(R.id.buttonDeleteYes).performClick();
        Host.waitUntil("a.jpg gone", () -> desk(activity).size() == 2);
        assertFalse(desk(activity).contains(a));
        assertNull(PrintSettings.getInstance().getSelectedDocument());

        activity.findViewById(R.id.buttonDocumentDelete).performClick();
        dialog = ShadowDialog.getLatestDialog().findViewById(R.id.delete_document_layout);
        assertEquals("Delete all documents", ((TextView) dialog.findViewById(R.id.delete_docs_title)).getText().toString());
        dialog.findViewById(R.id.buttonDeleteYes).performClick();
        Host.waitUntil("the desk empty", () -> desk(activity).isEmpty());
        activity.onPause();
        assertTrue(Host.app().getSharedPreferences("com.pelsatia.publishermobile", 0).getStringSet("DocumentList", null).isEmpty());
    }

    private static MotionEvent touch(long down, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(down, down, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void twoFingerTap(View view, long down) {
        // An empty part of the desk, away from the documents.
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 600, 500));
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 600, 500, 700, 500));
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 600, 500, 700, 500));
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 600, 500));
    }

    @Test
    public void tabletDragMovesAndTwoFingerDoubleTapSorts() throws Exception {
        MainActivity activity = deskWith(Host.TABLET, cacheImage("a.jpg", "jpg"), cacheImage("b.png", "png"));
        DocumentWrapper a = byName(activity, "a.jpg");
        DocumentWrapper b = byName(activity, "b.png");
        int x = b.getX(), y = b.getY();
        long down = SystemClock.uptimeMillis();
        View view = b.getView();
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 10, 10));
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 60, 70));
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 60, 70));
        assertEquals(x + 50, b.getX());
        assertEquals(y + 60, b.getY());

        View box = activity.findViewById(R.id.documentsBox);
        down = SystemClock.uptimeMillis();
        twoFingerTap(box, down);
        twoFingerTap(box, down);
        Host.idle();
        int spacing = Math.round(4 * activity.getResources().getDisplayMetrics().density);
        assertEquals(spacing, a.getX());
        assertTrue(b.getX() > a.getX());
        assertEquals(spacing, a.getY());
        assertEquals(spacing, b.getY());
    }
}
