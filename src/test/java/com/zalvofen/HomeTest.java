/*
 * Drives the Home activity under Robolectric and checks what it shows, asks and starts for each
 * button, permission answer and returned result. Each test launches a fresh Home after registering
 * MediaProvider under the media authority, so content URIs that Home gets or queries resolve to
 * the file paths held in its map. Started activities are read off Robolectric's queues through
 * startedForResult, which the permission and picker checks share, and results are fed back with
 * receiveResult or onActivityResult. Delayed work and dialog clicks run only when the main looper
 * is idled, so wait and press must follow the actions whose effects they cover.
 */
package com.zalvofen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Stick.stck.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The one permission Home is expected to request, for both the gallery and the camera.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Home home;
    private MediaProvider media;

    /** Stands in for Android's media provider: scans a file in under a content URI, whose DATA it answers. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Maps each URI handed out by add to its path; the map's size serves as the next id, so
         * ids stay distinct while nothing is removed.
         */
        final Map<Uri, String> paths = new HashMap<>();

        Uri add(String path) {
            // Example: the first add gives .../images/media/0 and the second gives
            // .../images/media/1, whatever the paths are.
            Uri uri = Uri.parse("content://media/external/images/media/" + paths.size());
            paths.put(uri, path);
            return uri;
        }

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, add(path));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query yields one row whatever the selection; MatrixCursor requires the row
            // length to match the projection, so callers must ask for exactly one column, which
            // receives the path, or null for an unknown URI.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{paths.get(uri)});
            return cursor;
        }

        // Not used by the app.
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void launch() {
        // Registered before the activity is built, so the provider is in place before any of
        // Home's lifecycle runs.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start, resume and visible, much as a launcher start would.
        home = Robolectric.buildActivity(Home.class, launcher).setup().get();
    }

    @Test
    public void startShowsLoadingThenButtonsAfterFourSeconds() {
        View loading = home.findViewById(R.id.loading);
        View buttons = home.findViewById(R.id.buttons);
        TextView link = home.findViewById(R.id.privacyPolicyTextView);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(View.INVISIBLE, buttons.getVisibility());
        assertTrue(loading.hasOnClickListeners());
        assertTrue((link.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        // Advances the paused main looper's clock by four seconds, which runs the delayed reveal;
        // until then only the loading view shows.
        wait(4);
        assertEquals(View.INVISIBLE, loading.getVisibility());
        assertEquals(View.VISIBLE, buttons.getVisibility());
    }

    @Test
    public void backClosesHomeAndSkipsTheReveal() {
        // Both halves of the key press are sent because back handling acts on key up.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
        // After back, the same four seconds leave loading visible, so the reveal never runs once
        // Home is finishing.
        wait(4);
        assertEquals(View.VISIBLE, home.findViewById(R.id.loading).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.buttons).getVisibility());
    }

    @Test
    public void galleryTellsStorageStateOrAsksPermissionOrOpensPicker() {
        // Before any state is set, the storage state here is MEDIA_REMOVED, and the dialog message
        // is the string resource with that raw state appended.
        click(R.id.button_gallery);
        assertEquals(home.getString(R.string.external_storage_message) + Environment.MEDIA_REMOVED,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(R.id.button_gallery);
        // With storage mounted but no permission, the request is the only start; a null from
        // startedForResult afterwards shows that the picker did not open.
        assertStoragePermissionRequested();
        assertNull(startedForResult());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        openGallery();
    }

    @Test
    public void pickedImageOpensEditorUnlessItIsRemote() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // A local path registered as URI 0; Home is expected to turn it back into the path through
        // the provider's query.
        Uri picked = media.add("/storage/emulated/0/DCIM/photo.jpg");
        pick(picked);
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(Editor.class.getName(), editor.getComponent().getClassName());
        assertEquals("/storage/emulated/0/DCIM/photo.jpg", editor.getStringExtra("selectedImagePath"));
        assertEquals(picked, editor.getParcelableExtra("imageUri"));
        // 1 is the gallery's request code, and it is passed on to Editor along with the original
        // URI.
        assertEquals(1, editor.getIntExtra("requestCode", -1));

        // A path that is a web URL, registered as URI 1, is refused with a toast, and no editor is
        // started.
        pick(media.add("http://example.com/photo.jpg"));
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.read_from_gallery_failed), ShadowToast.getTextOfLatestToast());

        // A cancelled picker result carries no data and starts nothing.
        shadowOf(home).receiveResult(openGallery().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void cameraNeedsACameraAndThePermission() {
        // Without the camera feature, the button only shows a toast.
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        click(R.id.button_camera);
        assertEquals(home.getString(R.string.noCamera), ShadowToast.getTextOfLatestToast());

        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        click(R.id.button_camera);
        assertStoragePermissionRequested();
        assertNull(startedForResult());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        File photo = openCamera();
        // The capture target matches Helper.createImageFile: a .jpg directly inside the public
        // Pictures folder.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.getParentFile());
        assertTrue(photo.getName().endsWith(".jpg"));
    }

    @Test
    public void takenPhotoIsSavedScannedAndShownInEditor() throws Exception {
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        File photo = openCamera();
        // A real 40 by 30 JPEG is written where the camera would write, so the Editor's decode
        // below has dimensions to check.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        // A camera result arrives as request code 0 with null data; with the permission revoked,
        // Home asks again instead of saving.
        home.onActivityResult(0, Activity.RESULT_OK, null);
        assertStoragePermissionRequested();
        assertNull(shadowOf(home).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        home.onActivityResult(0, Activity.RESULT_OK, null);
        assertEquals(home.getString(R.string.messageSaved), ShadowToast.getTextOfLatestToast());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(photo), scan.getData());
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(photo.getAbsolutePath(), opened.getStringExtra("selectedImagePath"));
        assertEquals(0, opened.getIntExtra("requestCode", -1));

        // Editor is built from the very intent Home started, so the checks cover the path handoff
        // end to end; Robolectric's decoded bitmap records the path it came from.
        Editor editor = Robolectric.buildActivity(Editor.class, opened).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertEquals(photo.getAbsolutePath(), shadowOf(shown).getCreatedFromPath());
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
    }

    @Test
    public void permissionAnswerResumesTheActionOrAsksAgain() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(R.id.button_gallery);
        // With storage mounted and no grant, the click requests permission, and a denied answer
        // brings up the explanation dialog.
        answer(Activity.RESULT_OK, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.permission_title), shadowOf(dialog).getTitle().toString());
        assertEquals(home.getString(R.string.permission_message), shadowOf(dialog).getMessage().toString());
        // The positive button asks again, which answer checks before it replies with a cancel that
        // carries no results.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        answer(Activity.RESULT_CANCELED);
        // The negative button on the dialog showing after the cancel closes it without opening the
        // picker.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(startedForResult());

        click(R.id.button_gallery);
        // A granted answer resumes the action that asked, here the picker; the shadow's permission
        // is never granted in this test, so only the answer lets the action through.
        answer(Activity.RESULT_OK, PackageManager.PERMISSION_GRANTED);
        assertEquals(Intent.ACTION_PICK, startedForResult().intent.getAction());

        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        click(R.id.button_camera);
        answer(Activity.RESULT_OK, PackageManager.PERMISSION_GRANTED);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, startedForResult().intent.getAction());
    }

    @Test
    public void moreAppsSearchesTheStoreOnlyWhenOnline() {
        // Robolectric's default connectivity reports an active network, so the first click opens a
        // store search for the publisher name resource.
        click(R.id.button_more_apps);
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals(Uri.parse("market://search?q=pub:" + home.getString(R.string.moreAppsNalog)), search.getData());

        // With no active network, the click only shows a toast.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(R.id.button_more_apps);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.noNetwork), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyLinkOpensThePolicyInABrowser() {
        click(R.id.privacyPolicyTextView);
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(home.getString(R.string.privacyUrl)), browser.getData());
    }

    // A start for a result stands in both of Robolectric's lists: both are taken off.
    private IntentForResult startedForResult() {
        // Each list is a queue: each call removes the oldest entry and returns null when nothing
        // is left.
        shadowOf(home).getNextStartedActivity();
        return shadowOf(home).getNextStartedActivityForResult();
    }

    private void click(int id) {
        // performClick runs the listener at once; anything the listener posts waits for the
        // looper.
        home.findViewById(id).performClick();
    }

    // The system's answer to the last permission request; a cancelled one carries no results.
    private void answer(int resultCode, int... results) {
        IntentForResult request = assertStoragePermissionRequested();
        // The extras mirror what the permission controller returns: the names asked for and one
        // result per name. With no results given, the array is empty.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // receiveResult matches the answer to the controller intent that was started, so Home gets
        // it as the result of that request code.
        shadowOf(home).receiveResult(request.intent, resultCode, resultCode == Activity.RESULT_OK ? answer : null);
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Dialog button clicks are delivered through the main looper's handler, so the looper is
        // idled for the listener and the dismissal to run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void wait(int seconds) {
        // Runs every task that falls due within the given span on the paused looper's virtual
        // clock, moving the clock forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // Each request starts the permission controller under the request code.
    private IntentForResult assertStoragePermissionRequested() {
        // Consumes the controller start, so later reads of the queues see only what comes after
        // the request.
        IntentForResult started = startedForResult();
        assertEquals(Home.REQUEST_EXTERNAL_STORAGE_CODE, started.requestCode);
        // Only the storage permission may be asked for.
        assertArrayEquals(new String[]{STORAGE}, shadowOf(home).getLastRequestedPermission().requestedPermissions);
        return started;
    }

    private IntentForResult openGallery() {
        click(R.id.button_gallery);
        IntentForResult picker = startedForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // 1 is the gallery request code, distinct from the camera's 0.
        assertEquals(1, picker.requestCode);
        return picker;
    }

    private File openCamera() {
        click(R.id.button_camera);
        IntentForResult capture = startedForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(0, capture.requestCode);
        // The output URI must be one the provider handed out; any other URI gives a null path, and
        // new File then throws NullPointerException.
        return new File(media.paths.get(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
    }

    private void pick(Uri picked) {
        // openGallery clicks the button first, so the picked URI answers a fresh picker request.
        shadowOf(home).receiveResult(openGallery().intent, Activity.RESULT_OK, new Intent().setData(picked));
    }
}
