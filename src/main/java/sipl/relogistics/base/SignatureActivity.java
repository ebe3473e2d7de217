/*
 * Lets the user draw a signature with a finger and returns it as PNG bytes. SignatureView keeps
 * every stroke in an off-screen bitmap, which onSizeChanged creates in white at the view's size.
 * Each touch step draws a segment onto that bitmap, and onDraw copies it to the screen. The save
 * button compresses the same bitmap and finishes with RESULT_OK, so the view must be laid out, and
 * so have a bitmap, before touches or a save arrive.
 */
package sipl.relogistics.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.sipl.relogistics.R;

import java.io.ByteArrayOutputStream;

/**
 * The user draws the signature with a finger and saves it. The result goes back to
 * PickupEntryForm under SIGNATURE_ACTIVITY with "status" = "done" and "draw" = the PNG bytes.
 * Leaving by Back returns no result.
 */
public class SignatureActivity extends AppCompatActivity {

    SignatureView signatureView;
    Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        signatureView = findViewById(R.id.signatureView);
        btnSave = findViewById(R.id.btnSave);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 is ignored and the bytes hold the
                // whole bitmap, white background included.
                signatureView.bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                Intent intent = new Intent();
                intent.putExtra("status", "done");
                intent.putExtra("draw", baos.toByteArray());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /** Black strokes on white, kept in a bitmap of the view's size. */
    public static class SignatureView extends View {

        /**
         * Package-private so the save listener can read it; null until the first onSizeChanged.
         */
        Bitmap bitmap;
        private Canvas canvas;
        private float lastX, lastY;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public SignatureView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6f);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // A size change replaces the bitmap with a fresh white one, so strokes drawn before a
            // resize are lost.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getAction();
            // Each MOVE or UP joins the previous point to the current one; e.g. DOWN at (10, 50)
            // then MOVE at (100, 50) draws a line from x 10 to x 100.
            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                canvas.drawLine(lastX, lastY, event.getX(), event.getY(), paint);
                invalidate();
            } else if (action != MotionEvent.ACTION_DOWN) {
                return false;
            }
            // Recorded for DOWN as well, so a new stroke starts where the finger lands instead of
            // joining the previous stroke's end.
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }

        @Override
        protected void onDraw(Canvas c) {
            c.drawBitmap(bitmap, 0, 0, null);
        }
    }
}
