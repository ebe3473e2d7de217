/*
 * Drives the pickup form's three photo buttons and its camera-permission flow in Robolectric, with
 * real native graphics. openForm can grant the permissions and registers an app for the capture
 * action. answerCamera then plays that app: it takes the form's capture intent, writes a
 * one-colour JPEG into the file the form supplied, and delivers a result code. The permission
 * tests answer the form's request by hand and use started to drain the intents the form launched.
 * Because FileProvider caches its roots statically, the cache is cleared before each test.
 */
package sipl.relogistics.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

/** A photo into slot 1, 2 or 3, and the camera permission. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraCaptureTest {

    /**
     * Requested together and compared to the form's request in this exact order; GRANTED matches
     * it index by index.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

    /** FileProvider keeps its roots in a static map, but Robolectric gives each test a new files folder. */
    @Before
    public void forgetFileProviderRoots() throws ReflectiveOperationException {
        // Cleared by reflection, since the field is private; a stale entry would map content URIs
        // into an earlier test's folder, and the photo file checks would miss.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Starts the form from its launcher with a camera app installed (the device's stand-in). */
    private PickupEntryForm openForm(boolean granted) {
        // Permissions are granted on the application before the activity is built, so the form
        // sees them from its first check.
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.CaptureActivity";
        // Registers a handler for the capture action, so that intent resolves to an activity in
        // the test's package manager.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        return Robolectric.buildActivity(PickupEntryForm.class).setup().get();
    }

    /** Plays the camera app: writes a JPEG of one colour to the file behind EXTRA_OUTPUT and answers. */
    private void answerCamera(PickupEntryForm form, int colour, int resultCode) throws IOException {
        form.onSaveInstanceState(new Bundle()); // the camera app covers the form
        // Taken from the for-result queue, so each call consumes one camera launch.
        Intent capture = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("sipl.SVLogistics.provider", output.getAuthority());
        // Assumes the URI's last segment is the file name inside the external Pictures folder; the
        // form must already have created that file before launching.
        File photo = new File(form.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        assertTrue(photo.exists());
        Bitmap picture = Bitmap.createBitmap(480, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        try (OutputStream out = new FileOutputStream(photo)) {
            // A 480 by 240 photo in one colour lets the test check both the downsampling and which
            // slot got which file.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The data intent is null, so the form has to read the photo from the file it passed as
        // EXTRA_OUTPUT.
        shadowOf(form).receiveResult(capture, resultCode, null);
    }

    /** Drains what the form started and returns the last intent with this action, or null. */
    private static Intent started(PickupEntryForm form, String action) {
        Intent found = null;
        // Reads the queue to its end, so a later call sees only intents started after this one.
        for (Intent intent; (intent = shadowOf(form).getNextStartedActivity()) != null; ) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private static Bitmap shown(ImageView view) {
        // Null when the slot has no image; any drawable other than a BitmapDrawable would fail the
        // cast.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void eachButtonFillsItsOwnSlotAndACancelledCaptureChangesNothing() throws IOException {
        PickupEntryForm form = openForm(true);
        ImageButton[] buttons = {form.btnEnImage1, form.btnEnImage2, form.btnEnImage3};
        ImageView[] slots = {form.imgEnPhoto1, form.imgEnPhoto2, form.imgEnPhoto3};
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};

        // After photo i, slots 0 to i must each show their own colour and later slots must still
        // be empty; e.g. after the second photo, slot 1 is green and slot 2 is empty.
        for (int i = 0; i < 3; i++) {
            buttons[i].performClick();
            answerCamera(form, colours[i], Activity.RESULT_OK);
            for (int j = 0; j < 3; j++) {
                Bitmap bitmap = shown(slots[j]);
                if (j > i) {
                    assertNull(bitmap);
                    continue;
                }
                // The width stays above zero but below the 480 written, so the form scaled the
                // photo down when decoding it.
                assertTrue("downsampled", bitmap.getWidth() < 480 && bitmap.getWidth() > 0);
                int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                // JPEG is lossy, so each channel may be off by up to 39; for the red slot, the
                // centre needs red above 215 and green and blue below 40.
                assertTrue(Math.abs(Color.red(pixel) - Color.red(colours[j])) < 40
                        && Math.abs(Color.green(pixel) - Color.green(colours[j])) < 40
                        && Math.abs(Color.blue(pixel) - Color.blue(colours[j])) < 40);
            }
        }

        Bitmap before = shown(form.imgEnPhoto1);
        form.btnEnImage1.performClick();
        // The cancelled capture still leaves a black JPEG in the file; assertSame shows the form
        // kept its old bitmap object rather than reading that file again.
        answerCamera(form, Color.BLACK, Activity.RESULT_CANCELED);
        assertSame(before, shown(form.imgEnPhoto1));
    }

    @Test
    public void withoutPermissionTheTapRequestsBothAndAGrantOpensTheCamera() {
        PickupEntryForm form = openForm(false);
        form.btnEnImage2.performClick();

        // A tap without permission asks for camera and storage together and starts no capture yet.
        ShadowActivity.PermissionsRequest request = shadowOf(form).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertNull(started(form, MediaStore.ACTION_IMAGE_CAPTURE));

        // Granted on the application too, so a check of the permissions the app holds agrees with
        // the GRANTED array.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        form.onRequestPermissionsResult(request.requestCode, PERMISSIONS, GRANTED);
        assertNotNull(started(form, MediaStore.ACTION_IMAGE_CAPTURE));
    }

    @Test
    public void belowTargetSdk23AGrantedAnswerWithoutThePermissionsOpensNoCamera() {
        PickupEntryForm form = openForm(false);
        // Changes the form's application info, so the form runs as if targeting API 22.
        form.getApplicationInfo().targetSdkVersion = 22;
        form.btnEnImage1.performClick();

        // The answer claims both permissions while the app holds neither, and no camera may start;
        // a request must still have been made, or getLastRequestedPermission would be null here.
        form.onRequestPermissionsResult(shadowOf(form).getLastRequestedPermission().requestCode, PERMISSIONS, GRANTED);
        assertNull(started(form, MediaStore.ACTION_IMAGE_CAPTURE));
    }

    @Test
    public void afterARefusalTheRationaleDialogAsksAgainOrCancels() {
        PickupEntryForm form = openForm(false);
        // With a rationale due for the camera, the tap shows an explanation dialog before any
        // request.
        shadowOf(form.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);

        form.btnEnImage1.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(form).getLastRequestedPermission());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks through a handler message, so the main looper must
        // run before the listener's effect shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(PERMISSIONS, shadowOf(form).getLastRequestedPermission().requestedPermissions);

        form.btnEnImage1.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The second tap shows the dialog again; the negative button closes it and starts nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(started(form, MediaStore.ACTION_IMAGE_CAPTURE));
    }

    @Test
    public void aDenialWithNoRationaleLeftOpensTheAppSettings() {
        PickupEntryForm form = openForm(false);
        // No rationale is set here, so after this denial the form treats the permission as no
        // longer askable.
        form.btnEnImage3.performClick();

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        form.onRequestPermissionsResult(shadowOf(form).getLastRequestedPermission().requestCode, PERMISSIONS, denied);
        Intent settings = started(form, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The settings screen opens for this app's own package, given as a package: URI.
        assertEquals("package:com.sipl.relogistics", settings.getDataString());
    }
}
