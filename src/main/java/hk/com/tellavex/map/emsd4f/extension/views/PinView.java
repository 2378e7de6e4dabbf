package hk.com.tellavex.map.emsd4f.extension.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

/**
 * Zoomable image with one pin drawn at a point in source (image) coordinates.
 */
public class PinView extends SubsamplingScaleImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PointF sPin;

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
    }

    /**
     * Places the pin at a source point; the pin keeps its size on screen whatever the scale.
     */
    public void setLocation(float scale, PointF sPin) {
        this.sPin = sPin;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isReady() || sPin == null) {
            return;
        }
        PointF vPin = sourceToViewCoord(sPin);
        canvas.drawCircle(vPin.x, vPin.y, 16, paint);
    }
}
