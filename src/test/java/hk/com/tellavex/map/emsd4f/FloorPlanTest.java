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
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import hk.com.tellavex.map.emsd4f.extension.views.PinView;

/** The floor-plan viewer (MainActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloorPlanTest {

    @Test
    public void a1_theFloorImageShowsThePinAnd2FResetsIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PinView image = activity.findViewById(R.id.imageView);
        Bitmap screen = drawn(image);
        assertEquals(1024, image.getSWidth());
        assertEquals(2.5f, image.getMaxScale(), 0);
        PointF fitted = image.getCenter();
        // the red pin is drawn at source point (800, 800)
        PointF pin = image.sourceToViewCoord(800, 800);
        assertEquals(Color.RED, screen.getPixel((int) pin.x, (int) pin.y));

        image.setScaleAndCenter(2.5f, new PointF(100, 100));
        activity.findViewById(R.id.btn2F).performClick();
        drawn(image);
        assertEquals(fitted, image.getCenter());
        assertEquals(Color.GRAY, ((ColorDrawable) activity.findViewById(R.id.btn2F).getBackground()).getColor());
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) image.getLayoutParams();
        assertEquals(2648, layout.width);
        assertEquals(-300, layout.leftMargin);
        assertEquals(-300, layout.bottomMargin);
    }

    /** The view as drawn once its image has loaded (it loads its tiles as it is drawn). */
    private static Bitmap drawn(PinView image) throws InterruptedException {
        Bitmap screen = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 100 && !image.isReady(); i++) {
            image.draw(new Canvas(screen));
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("image loaded", image.isReady());
        image.draw(new Canvas(screen));
        return screen;
    }
}
