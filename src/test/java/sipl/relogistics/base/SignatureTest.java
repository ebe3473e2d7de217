/*
 * Follows a signature from the form's button through SignatureActivity and back to the form. The
 * test takes the form's for-result intent, builds SignatureActivity from it and lets layout run so
 * the pad has a bitmap. It then draws one stroke with synthetic touches, saves, and hands the
 * result intent back to the form. Pixel checks on the form's image and on its kept bitmap confirm
 * the stroke arrived. A later cancelled result must leave the kept bitmap untouched.
 */
package sipl.relogistics.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The form's signature button, SignatureActivity, and the result handed back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureTest {

    private static void touch(SignatureActivity.SignatureView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A one-pointer event at (x, y) with no meta state; it is recycled once dispatched, since
        // obtained events come from a pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aDrawnAndSavedSignatureShowsOnTheFormAndACancelledOneKeepsIt() {
        PickupEntryForm form = Robolectric.buildActivity(PickupEntryForm.class).setup().get();
        form.btnSignature.performClick();
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(SignatureActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code ties the answer to the signature branch of the form's result handling.
        assertEquals(PickupEntryForm.SIGNATURE_ACTIVITY, started.requestCode);

        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, started.intent).setup().get();
        // Runs the pending layout pass, so the pad has a size and its bitmap exists before the
        // first touch.
        shadowOf(Looper.getMainLooper()).idle();
        SignatureActivity.SignatureView pad = signature.signatureView;
        float y = pad.getHeight() / 2f;
        // One horizontal stroke at mid-height, from x 10 through the centre to 10 short of the
        // right edge.
        touch(pad, MotionEvent.ACTION_DOWN, 10, y);
        touch(pad, MotionEvent.ACTION_MOVE, pad.getWidth() / 2f, y);
        touch(pad, MotionEvent.ACTION_UP, pad.getWidth() - 10, y);
        signature.btnSave.performClick();

        assertTrue(signature.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signature).getResultCode());
        Intent result = shadowOf(signature).getResultIntent();
        assertEquals("done", result.getStringExtra("status"));
        // The result is handed to the form by hand, because the test builds the two activities
        // separately.
        shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, result);

        Bitmap shown = ((BitmapDrawable) form.imgEnSignature.getDrawable()).getBitmap();
        // Same width as the pad, so the form shows the PNG without rescaling.
        assertEquals(pad.getWidth(), shown.getWidth());
        assertEquals(Color.BLACK, shown.getPixel(pad.getWidth() / 2, (int) y));
        // Row 2 lies well above the 6-pixel stroke at mid-height, so it keeps the white
        // background.
        assertEquals(Color.WHITE, shown.getPixel(pad.getWidth() / 2, 2));
        Bitmap kept = form.bitmapSignature;
        assertNotNull(kept);
        // A quarter of the width falls on the first segment, which runs from x 10 to the centre,
        // so that segment was drawn too.
        assertEquals(Color.BLACK, kept.getPixel(pad.getWidth() / 4, (int) y));

        shadowOf(form).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // A cancel with no data must leave the very same bitmap object in place.
        assertSame(kept, form.bitmapSignature);
    }
}
