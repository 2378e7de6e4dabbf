/*
 * An image view that, once a level is attached, walks that level's graph nodes on each draw. It
 * converts each node to view pixels through the level's scale and logs the position, drawing
 * nothing beyond the base image.
 */
package hk.com.tellavex.map.emsd4f;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

public class MapImageView extends AppCompatImageView {
    private LevelObject currentLevel = null;

    public MapImageView(Context context) {
        super(context);
    }

    public MapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLevel(LevelObject level) {
        this.currentLevel = level;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Before setLevel is called, or after it is given null, only the base image is drawn.
        if (currentLevel != null) {
            Paint paint = new Paint();
            paint.setColor(Color.BLUE);
            // getNodes returns a fresh copy of the level's node map values, so iterating here
            // cannot disturb that map.
            for (GraphNode node : currentLevel.getNodes()) {
                float x = (float) currentLevel.getCoordX(node.getX()), y = (float) currentLevel.getCoordY(node.getY());
                Log.i("Map", "Draw " + x + "," + y);
            }
        }
    }
}
