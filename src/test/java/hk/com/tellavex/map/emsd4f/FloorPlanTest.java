/*
 * Drives the floor-plan activity under Robolectric with native graphics on a 360 x 640 dp screen
 * at xxhdpi, which is 1080 x 1920 px. The single test loads the PinView's image, reads the pin's
 * pixel colour and its position relative to the content view, pinches to zoom up to the maximum
 * scale, then presses the 2F button and checks that the view returns to the centre it had when
 * fitted. pinch builds multi-pointer touch events from flat coordinate pairs. drawn keeps drawing
 * into an offscreen bitmap while idling the main looper, because the view loads its tiles only as
 * it is drawn.
 */
package hk.com.tellavex.map.emsd4f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import hk.com.tellavex.map.emsd4f.extension.views.PinView;

/** The floor-plan viewer (MainActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FloorPlanTest {

    @Test
    public void a1_theFloorImageShowsThePinAnd2FResetsIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PinView image = activity.findViewById(R.id.imageView);
        Bitmap screen = drawn(image);
        // The source image is 2648 px wide, and a scale of 1 with the fitted layout means one
        // source pixel per view pixel.
        assertEquals(2648, image.getSWidth());
        assertEquals(1f, image.getScale(), 1e-6);
        // Captured before any gesture so that the 2F reset can be compared with it.
        PointF fitted = image.getCenter();
        // the red pin is drawn at source point (800, 800), on the 1080 x 1920 px screen
        PointF pin = image.sourceToViewCoord(800, 800);
        // getPixel needs ints, so the view coordinates are truncated before the colour is read.
        assertEquals(Color.RED, screen.getPixel((int) pin.x, (int) pin.y));
        int[] window = new int[2], content = new int[2];
        // The view's window position minus the content parent's window position, plus the pin's
        // offset in the view, gives the pin in content coordinates, checked to within 1 px.
        image.getLocationInWindow(window);
        ((View) image.getParent()).getLocationInWindow(content);
        assertEquals(500, window[0] - content[0] + pin.x, 1);
        assertEquals(500, window[1] - content[1] + pin.y, 1);

        // two fingers spread apart zoom in, up to the maximum scale
        pinch(image, MotionEvent.ACTION_DOWN, 1100, 1100);
        // ACTION_POINTER_DOWN with pointer index 1 shifted into the index bits is the second
        // finger landing.
        pinch(image, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 1100, 1100, 1300, 1300);
        // The fingers go from 200 px apart to 400 px apart, doubling the spread and so the scale.
        pinch(image, MotionEvent.ACTION_MOVE, 1000, 1000, 1400, 1400);
        assertEquals(2f, image.getScale(), 0.01);
        // A 1000 px spread would give five times the scale, but the scale stops exactly at the 2.5
        // maximum.
        pinch(image, MotionEvent.ACTION_MOVE, 700, 700, 1700, 1700);
        assertEquals(2.5f, image.getScale(), 0);

        // Puts the view at maximum zoom and off centre so that the 2F press has something to undo.
        image.setScaleAndCenter(2.5f, new PointF(100, 100));
        activity.findViewById(R.id.btn2F).performClick();
        // Redrawing lets the reset take effect before the centre is read.
        drawn(image);
        assertEquals(fitted, image.getCenter());
        assertEquals(Color.GRAY, ((ColorDrawable) activity.findViewById(R.id.btn2F).getBackground()).getColor());
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) image.getLayoutParams();
        assertEquals(2648, layout.width);
        assertEquals(-300, layout.leftMargin);
        assertEquals(-300, layout.bottomMargin);
    }

    /**
     * xy holds x, y pairs, one per finger, and each pointer's id is its index in that list.
     */
    private static void pinch(PinView image, int action, float... xy) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Down time and event time are both 0, and the precisions are 1; the other fields are left
        // at 0.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** The view as drawn once its image has loaded (it loads its tiles as it is drawn). */
    private static Bitmap drawn(PinView image) throws InterruptedException {
        // The bitmap takes the view's current size, so the view must already be laid out.
        Bitmap screen = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        // Up to 100 rounds of 50 ms: each draw starts tile loading, the sleep lets background
        // decoding run, and idling delivers what it posted to the main looper.
        for (int i = 0; i < 100 && !image.isReady(); i++) {
            image.draw(new Canvas(screen));
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("image loaded", image.isReady());
        // One more draw after the view is ready, so the returned bitmap holds the loaded tiles.
        image.draw(new Canvas(screen));
        return screen;
    }
}
