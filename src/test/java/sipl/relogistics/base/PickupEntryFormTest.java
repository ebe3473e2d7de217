/*
 * Checks that the launcher opens the pickup form with its action bar, views and button icons in
 * place. It also checks how the static encodeFromString turns a bitmap into upload text. Each test
 * builds the form on its own, and only the encoding test needs native graphics.
 */
package sipl.relogistics.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The form opens from the launcher, and an image is encoded for upload. */
@RunWith(RobolectricTestRunner.class)
public class PickupEntryFormTest {

    /** The app's start: `mvn test -Dtest=PickupEntryFormTest#opensFromLauncher`. */
    @Test
    public void opensFromLauncher() {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent must resolve to the form, and the form is built with that same
        // intent, as the launcher would send it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(PickupEntryForm.class.getName(), launch.getComponent().getClassName());

        PickupEntryForm form = Robolectric.buildActivity(PickupEntryForm.class, launch).setup().get();

        // The form must run under a theme that provides an action bar.
        assertNotNull(form.getSupportActionBar());
        assertEquals("Pickup entry", form.getTitle().toString());
        for (View view : new View[]{form.webView, form.editEDBoxNo, form.txt_collectionAmount,
                form.linearlayoutImage1, form.linearlayoutImage2, form.linearlayoutImage3,
                form.linearlayoutSignature, form.imgEnPhoto1, form.imgEnPhoto2, form.imgEnPhoto3,
                form.imgEnSignature}) {
            assertNotNull(view);
        }
        for (ImageButton button : new ImageButton[]{form.btnEnImage1, form.btnEnImage2, form.btnEnImage3,
                form.btnSignature}) {
            // Each button must carry an icon drawable, not merely exist.
            assertNotNull(button.getDrawable());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void encodeFromStringKeepsSmallImagesAsPngAndResizesLargeOnesToJpeg() {
        String small = PickupEntryForm.encodeFromString(Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888));
        byte[] png = Base64.decode(small, Base64.DEFAULT);
        // These bytes begin the PNG signature, so an image this small stays PNG at its own 50 by
        // 40 size.
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        Bitmap smallBack = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(50, smallBack.getWidth());
        assertEquals(40, smallBack.getHeight());

        String large = PickupEntryForm.encodeFromString(Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888));
        // The text carries no line breaks, which Base64.DEFAULT encoding would add every 76
        // characters.
        assertFalse(large.contains("\n"));
        byte[] jpeg = Base64.decode(large, Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap largeBack = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // A 500 by 300 input comes back as 800 by 1000, a fixed size that ignores its 5:3 shape.
        assertEquals(800, largeBack.getWidth());
        assertEquals(1000, largeBack.getHeight());
    }
}
