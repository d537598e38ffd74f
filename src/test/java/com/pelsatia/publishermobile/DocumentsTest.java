package com.pelsatia.publishermobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelsatia.publishermobile.helpers.DownloadActivity;
import com.pelsatia.publishermobile.printermanager.PrintSettings;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentsTest extends HostedTest {
    private HttpServer server;

    @Before
    public void firstRunDone() {
        Host.firstRunDone();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** An image, 300 x 150 pixels unless told, written by the JDK in the given format. */
    static File image(File folder, String name, String format) throws Exception {
        return image(folder, name, format, 300, 150);
    }

    static File image(File folder, String name, String format, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(0, 0, 100, 100);
        folder.mkdirs();
        File file = new File(folder, name);
        assertTrue(ImageIO.write(image, format, file));
        return file;
    }

    static ActivityController<MainActivity> start(String screen, Intent intent) {
        Host.screen(screen);
        Host.wifi(true);
        Host.services();
        if (intent == null) {
            return Host.launch();
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        Host.idle();
        return controller;
    }

    static List<DocumentWrapper> desk(Activity activity) {
        List<DocumentWrapper> documents = new ArrayList<>();
        ViewGroup box = activity.findViewById(R.id.documentsBox);
        for (int i = 0; i < box.getChildCount(); i++) {
            View child = box.getChildAt(i);
            if (child.getTag() instanceof DocumentWrapper && child.getVisibility() == View.VISIBLE) {
                documents.add((DocumentWrapper) child.getTag());
            }
        }
        return documents;
    }

    /** Waits until a document of that name is on the desk, selected, with its thumbnail. */
    static DocumentWrapper waitForDocument(Activity activity, String name) {
        Host.waitUntil(name + " on the desk", () -> {
            DocumentWrapper selected = PrintSettings.getInstance().getSelectedDocument();
            return selected != null && selected.getName().equals(name) && !selected.isDocLoked()
                    && desk(activity).contains(selected);
        });
        return PrintSettings.getInstance().getSelectedDocument();
    }

    static Bitmap thumbnail(DocumentWrapper document) {
        ImageView icon = document.getView().findViewById(R.id.docFloatingThumbnail);
        return ((BitmapDrawable) icon.getDrawable()).getBitmap();
    }

    static void assertThumbnailOfImage(DocumentWrapper document) {
        Bitmap thumbnail = thumbnail(document);
        assertEquals(2.0, thumbnail.getWidth() / (double) thumbnail.getHeight(), 0.05);
    }

    /** Taps the library button and picks a new picture there; returns the chooser the app started. */
    static Intent pickFromLibrary(MainActivity activity, String name) throws Exception {
        activity.findViewById(R.id.buttonDocumentLibrary).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        File picture = image(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name, "png");
        Uri content = FileProvider.getUriForFile(activity, "com.pelsatia.publishermobile.provider", picture);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(content));
        return chooser;
    }

    private static ActivityController<MainActivity> restart(ActivityController<MainActivity> controller) {
        controller.pause().stop().destroy();
        return start(Host.PHONE, null);
    }

    @Test
    public void libraryDocumentLandsOnDeskAndStaysAfterRestart() throws Exception {
        ActivityController<MainActivity> controller = start(Host.PHONE, null);
        MainActivity activity = controller.get();
        Intent chooser = pickFromLibrary(activity, "plan.png");
        Intent request = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertThumbnailOfImage(waitForDocument(activity, "plan.png"));

        MainActivity again = restart(controller).get();
        Host.waitUntil("the desk restored", () -> desk(again).size() == 1);
        assertEquals("plan.png", desk(again).get(0).getName());
        assertEquals("plan.png", PrintSettings.getInstance().getSelectedDocument().getName());
    }

    @Test
    public void cameraPictureLandsOnDesk() throws Exception {
        // The phone has a camera app.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        MainActivity activity = start(Host.PHONE, null).get();
        activity.findViewById(R.id.buttonDocumentCamera).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.pelsatia.publishermobile.provider", output.getAuthority());

        // The camera writes its picture where the URI points.
        String name = output.getLastPathSegment();
        image(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name, "jpg");
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertThumbnailOfImage(waitForDocument(activity, name));
    }

    @Test
    public void fileBrowserPickLandsOnDesk() throws Exception {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = start(Host.PHONE, null).get();
        image(Environment.getExternalStorageDirectory(), "drawing.bmp", "bmp");
        activity.findViewById(R.id.buttonDocumentFilesystem).performClick();
        clickFile(browserList(activity), "drawing.bmp");
        browser(activity).findViewById(R.id.buttonDocSelectorOK).performClick();
        assertThumbnailOfImage(waitForDocument(activity, "drawing.bmp"));
    }

    private static View browser(MainActivity activity) {
        Host.idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FILE_SYSTEM_TAG)).getView();
    }

    private static ListView browserList(MainActivity activity) {
        ListView files = browser(activity).findViewById(R.id.docSelectorList);
        shadowOf(files).populateItems();
        return files;
    }

    private static void clickFile(ListView files, String name) {
        for (int i = 0; i < files.getCount(); i++) {
            if (name.equals(((File) files.getItemAtPosition(i)).getName())) {
                shadowOf(files).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void fileBrowserKeepsItsFolderAndChoiceWhenRecreated() throws Exception {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = start(Host.PHONE, null);
        File plans = new File(Environment.getExternalStorageDirectory(), "plans");
        image(plans, "drawing.bmp", "bmp");
        controller.get().findViewById(R.id.buttonDocumentFilesystem).performClick();
        clickFile(browserList(controller.get()), "plans");
        clickFile(browserList(controller.get()), "drawing.bmp");

        controller.recreate();
        View ok = browser(controller.get()).findViewById(R.id.buttonDocSelectorOK);
        assertTrue(ok.isEnabled());
        ok.performClick();
        waitForDocument(controller.get(), "drawing.bmp");

        // The folder shown is gone when the browser comes back: only the way up is left.
        controller.get().findViewById(R.id.buttonDocumentFilesystem).performClick();
        clickFile(browserList(controller.get()), "plans");
        new File(plans, "drawing.bmp").delete();
        plans.delete();
        controller.recreate();
        assertEquals(1, browserList(controller.get()).getCount());
    }

    @Test
    public void refusedStoragePermissionHidesFileButton() {
        MainActivity activity = start(Host.PHONE, null).get();
        activity.findViewById(R.id.buttonDocumentFilesystem).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(MainActivity.READ_EXTERNAL_STORAGE_OPM,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(View.GONE, activity.findViewById(R.id.buttonDocumentFilesystem).getVisibility());
    }

    @Test
    public void openInFileLandsOnDesk() throws Exception {
        File tiff = image(Host.app().getCacheDir(), "scan.tif", "tiff");
        MainActivity activity = start(Host.PHONE, new Intent(Intent.ACTION_VIEW, Uri.fromFile(tiff))).get();
        assertThumbnailOfImage(waitForDocument(activity, "scan.tif"));
    }

    private String serve(String path, byte[] body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals(path);
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void openInHttpDownloadsOverWifi() throws Exception {
        byte[] png = Files.readAllBytes(image(Host.app().getCacheDir(), "x.png", "png").toPath());
        String base = serve("/site/sheet.png", png);
        MainActivity activity = start(Host.PHONE, new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/site/sheet.png"))).get();
        assertThumbnailOfImage(waitForDocument(activity, "sheet.png"));
    }

    @Test
    public void openInHttpWithoutWifiOrFailingSaysSo() throws Exception {
        String base = serve("/sheet.png", new byte[] {1});
        Host.screen(Host.PHONE);
        Host.wifi(false);
        Host.services();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/sheet.png"))).setup();
        controller.windowFocusChanged(true);
        Host.waitUntil("the no Wi-Fi toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wi-Fi is not available.", ShadowToast.getTextOfLatestToast());

        MainActivity activity = start(Host.PHONE, new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/missing.png"))).get();
        Host.waitUntil("the download toast", () -> "The document cannot be downloaded.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(desk(activity).isEmpty());
    }

    @Test
    public void downloadActivityHandsTheFileToMainActivity() throws Exception {
        String base = serve("/a/plan.pdf", "%PDF-1.4".getBytes("UTF-8"));
        Host.wifi(true);
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/a/plan.pdf"))).create().get();
        Host.waitUntil("MainActivity started", download::isFinishing);
        Intent main = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("plan.pdf", new File(main.getData().getPath()).getName());
        assertTrue(new File(main.getData().getPath()).length() > 0);
    }
}
