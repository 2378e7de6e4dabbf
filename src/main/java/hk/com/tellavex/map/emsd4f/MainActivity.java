/*
 * Shows a floor-plan image from the app's assets in a PinView that can be zoomed. The 2F button
 * reloads that image, resizes the view and animates the scale back to 1. onCreate triggers that
 * button once, so the first screen matches its clicked state.
 */
package hk.com.tellavex.map.emsd4f;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import hk.com.tellavex.map.emsd4f.extension.views.PinView;

public class MainActivity extends Activity{

    ImageView im_move_zoom_rotate;

    float scalediff,d;

    private int mode = NONE;
    private float oldDist = 1f;
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private float newRot= 0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.main_title);
        }

        setContentView(R.layout.main);
        final PinView imageView = findViewById(R.id.imageView);
        imageView.setImage(ImageSource.asset("emsd_4f_old.jpeg"));
        imageView.setLocation(imageView.getScale(),new PointF(800,800));
        // Zoom-in is capped at 2.5 times. CENTER_INSIDE makes the smallest allowed zoom the one
        // where the whole image fits inside the view.
        imageView.setMaxScale(2.5f);
        imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);

        findViewById(R.id.btn2F).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the clicked button gray as it is pressed.
                v.setBackgroundColor(Color.GRAY);
                PinView imageView = findViewById(R.id.imageView);

                imageView.setImage(ImageSource.asset("emsd_4f_old.jpeg"));

                // A fixed 2648-pixel square with -300 margins on every side, so the view starts
                // 300 pixels left of and above the parent's origin.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(2648, 2648);
                layoutParams.leftMargin = -300;
                layoutParams.topMargin = -300;
                layoutParams.bottomMargin = -300;
                layoutParams.rightMargin = -300;
                imageView.setLayoutParams(layoutParams);

                imageView.animateScale(1.0f);

            }
        });

        // Runs the handler once at startup so the image, view size, scale and button color all
        // match a click on 2F.
        findViewById(R.id.btn2F).callOnClick();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
