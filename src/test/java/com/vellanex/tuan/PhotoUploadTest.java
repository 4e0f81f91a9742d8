/*
 * Robolectric tests of the image flow the page starts over the bridge: after a session id and an
 * upload address are posted, openCamera or openAlbum starts an activity for a result, the test
 * answers it, and the app uploads the image and sends the page NativeImageUrlToJS with the stored
 * URL. They check the 600 KB limit, that the user's file is kept, and each failure toast.
 */
package com.vellanex.tuan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import stubs.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {
    /**
     * Start of each URL sent to the page; dropping it and the final parenthesis leaves the JSON
     * message.
     */
    private static final String PREFIX = "javascript:window.__storeHaddleMessage__ && window.__storeHaddleMessage__(";

    private UploadServer server;
    private Page page;
    /** The gallery's picture, under 500 KB until a test writes a larger one. */
    private File picked;

    /** The gallery's media rows: image 7 has one, whose DATA is the path that the test gives; others have none. */
    public static class MediaProvider extends ContentProvider {
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only a URI ending in 7 gets a row, so .../media/8 yields an empty cursor; the
            // one-value row also assumes a single-column projection, since MatrixCursor rejects
            // rows of another length.
            if ("7".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Points the public directories at Robolectric's external storage, so the app's DCIM
        // folder and the test's File agree.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        picked = File.createTempFile("picked", ".jpg");
        // Side 100 stays far below the limit, so the first album upload can be compared byte for
        // byte.
        writeJpeg(Files.newOutputStream(picked.toPath()), 100);
        MediaProvider.path = picked.getPath();
        server = new UploadServer(0);
        page = new Page();
        // Posted before any upload; the stored URL's path then carries s42, checked as
        // /tuanorder/s42/.
        page.post("sessionIdToNative", "s42");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A JPEG of random pixels: side 1000 makes it well over 600 KB. */
    private static void writeJpeg(OutputStream out, int side) throws Exception {
        // side * side pixels, e.g. 1,000,000 ints for side 1000; the fixed seed gives the same
        // picture each run.
        int[] pixels = new int[side * side];
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) {
            // Full alpha and a random 24-bit color per pixel leave JPEG little to compress even at
            // quality 100.
            pixels[i] = 0xff000000 | random.nextInt(0xffffff);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
    }

    /** Waits for NativeImageUrlToJS, checks its imageType, and fetches the stored image from its URL. */
    private byte[] awaitUploadedImage(String imageType) throws Exception {
        String sent = page.awaitSent("NativeImageUrlToJS");
        // Cuts PREFIX and the trailing parenthesis, parses the message and takes its data object.
        JSONObject data = JSON.parseObject(sent.substring(PREFIX.length(), sent.length() - 1)).getJSONObject("data");
        assertEquals(imageType, data.getString("imageType"));
        String url = data.getString("imageUrlString");
        assertTrue(url, url.contains("/tuanorder/s42/"));
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void cameraPhotoIsCompressedUploadedAndSentToThePage() throws Exception {
        // The upload address must be posted before the result arrives; without it the upload fails
        // with a toast, as the failure test shows.
        page.post("jsImageUrlToNative", server.uploadUrl());
        page.post("openCamera", "idCardFront");
        ShadowActivity.IntentForResult camera = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.vellanex.tuan.fileProvider", output.getAuthority());
        assertTrue(output.getPath(), output.getPath().matches(".*/IMG_\\d{8}_\\d{6}\\.jpg"));
        // The test writes the photo where the app's URI points, DCIM/xs1hTuan plus the URI's file
        // name, acting as the camera.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "xs1hTuan/" + output.getLastPathSegment());
        writeJpeg(Files.newOutputStream(photo.toPath()), 1000);
        assertTrue(photo.length() > 600 * 1024);

        // A camera result carries no data Intent, so the app must use the file it created for the
        // capture.
        shadowOf(page.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        byte[] uploaded = awaitUploadedImage("idCardFront");
        assertTrue(uploaded.length + " bytes", uploaded.length <= 600 * 1024);
        assertTrue("the user's photo is kept", photo.length() > 600 * 1024);
    }

    @Test
    public void albumPhotoIsUploadedAndSentToThePage() throws Exception {
        page.post("jsImageUrlToNative", server.uploadUrl());
        page.post("openAlbum", "avatar");
        ShadowActivity.IntentForResult album = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        assertEquals("image/*", album.intent.getType());

        Intent pick = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        shadowOf(page.activity).receiveResult(album.intent, Activity.RESULT_OK, pick);
        assertArrayEquals(Files.readAllBytes(picked.toPath()), awaitUploadedImage("avatar"));

        writeJpeg(Files.newOutputStream(picked.toPath()), 1000);
        byte[] original = Files.readAllBytes(picked.toPath());
        // Clears the last loaded URL, which still holds the first NativeImageUrlToJS message, so
        // awaitSent waits for the new one.
        page.webView.loadUrl("about:blank");
        shadowOf(page.activity).receiveResult(album.intent, Activity.RESULT_OK, pick);
        assertTrue(awaitUploadedImage("avatar").length <= 600 * 1024);
        assertArrayEquals("the user's photo is kept", original, Files.readAllBytes(picked.toPath()));
    }

    @Test
    public void failedUploadsAndPicksAreToldToTheUser() throws Exception {
        Intent pick = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        page.post("openAlbum", "avatar");
        ShadowActivity.IntentForResult album = shadowOf(page.activity).getNextStartedActivityForResult();

        // No address has been posted in this test, so the upload fails at once with the
        // empty-address toast.
        shadowOf(page.activity).receiveResult(album.intent, Activity.RESULT_OK, pick);
        assertEquals("上传图片失败,上传地址为空", ShadowToast.getTextOfLatestToast());
        // Image 8 has no row, so no file path is found and the pick fails.
        shadowOf(page.activity).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        assertEquals("获取相册图片失败", ShadowToast.getTextOfLatestToast());

        // Stopping the server leaves an address with nothing listening, so the upload fails on the
        // network; that toast comes later, hence Page.await.
        String address = server.uploadUrl();
        server.stop();
        page.post("jsImageUrlToNative", address);
        shadowOf(page.activity).receiveResult(album.intent, Activity.RESULT_OK, pick);
        Page.await("the upload error toast", () -> "上传图片失败".equals(ShadowToast.getTextOfLatestToast()));

        MediaProvider.path = null;
        shadowOf(page.activity).receiveResult(album.intent, Activity.RESULT_OK, pick);
        assertEquals("获取相册图片失败", ShadowToast.getTextOfLatestToast());

        File media = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "xs1hTuan");
        // Links DCIM/xs1hTuan to a path beneath a regular file, which can never exist, so the
        // camera file can't be created; openCamera must toast and start no activity.
        Files.createSymbolicLink(media.toPath(), picked.toPath().resolve("DCIM"));
        page.post("openCamera", "idCardFront");
        assertEquals("打开相机失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page.activity).getNextStartedActivityForResult());
    }
}
