/*
 * Draws the level's current route as a red dashed line over the image, one segment per pair of
 * consecutive route nodes converted to view pixels. When the booth pin is on the same level, a
 * last segment runs from the final route node to that pin. The route is read from the attached
 * LevelObject on every draw. setBoothPin must be given a pin with a level before the route becomes
 * non-empty.
 */
package hk.com.tellavex.map.emsd4f;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;

public class PathView extends AppCompatImageView {
    private LevelObject currentLevel = null;
    private PinImageView userPin;
    private PinImageView boothPin;

    public PathView(Context context) {
        super(context);
    }

    public PathView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PathView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLevel(LevelObject level) {
        this.currentLevel = level;
    }

    public LevelObject getLevel() { return this.currentLevel; }

    public void setUserPin(PinImageView pin) {
        this.userPin = pin;
    }

    public void setBoothPin(PinImageView pin) {
        this.boothPin = pin;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (currentLevel != null) {
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            // Dashes of 4 pixels on and 4 off, starting at phase 0.
            paint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6);

            ArrayList<GraphNode> nodes = currentLevel.getRoute();
            if (!nodes.isEmpty()) {
                // Stops at size-1 so each i pairs with i+1, and a one-node route draws no segment
                // here. For example, 3 nodes give segments 0-1 and 1-2.
                for (int i = 0; i < nodes.size() - 1; i++) {
                    GraphNode prev = nodes.get(i);
                    float startX = (float) currentLevel.getCoordX(prev.getX()), startY = (float) currentLevel.getCoordY(prev.getY());
                    GraphNode next = nodes.get(i + 1);
                    float endX = (float) currentLevel.getCoordX(next.getX()), endY = (float) currentLevel.getCoordY(next.getY());
                    Path path = new Path();
                    path.moveTo(startX, startY);
                    path.lineTo(endX, endY);
                    canvas.drawPath(path, paint);
                }
                // Compares level ids rather than objects, and dereferences boothPin and its level
                // without a null check.
                if (currentLevel.getId() == boothPin.getLevel().getId()) {
                    GraphNode prev = nodes.get(nodes.size() - 1);
                    float startX = (float) currentLevel.getCoordX(prev.getX()), startY = (float) currentLevel.getCoordY(prev.getY());
                    // The pin's getCoordX and getCoordY convert through the pin's own level, so
                    // this end point is already in view pixels.
                    float endX = boothPin.getCoordX(), endY = boothPin.getCoordY();
                    Path path = new Path();
                    path.moveTo(startX, startY);
                    path.lineTo(endX, endY);
                    canvas.drawPath(path, paint);
                }
            }
        }
    }
}
