package hk.com.tellavex.map.emsd4f;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Pin placed by map coordinates. getX/getY return map units, not the view's pixel position, and
 * setX/setY take map units.
 */
public class PinImageView extends AppCompatImageView {
    private float pinX;
    private float pinY;
    /**
     * Both stay -999 until the setters are called.
     */
    private float pinXOriginal = -999;
    private float pinYOriginal = -999;
    private int userSideLength = 64;
    private int boothSideLength = 160;
    private LevelObject currentLevel = null;
    private boolean isArrived = false;

    public PinImageView(Context context) {
        super(context);
    }

    public PinImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isArrived() {
        return isArrived;
    }

    public void setArrived(boolean arrived) {
        isArrived = arrived;
    }

    /**
     * Any caller of getX, including framework code, gets the map x rather than the on-screen x.
     */
    @Override
    public float getX() { return this.pinX; }

    @Override
    public float getY() { return this.pinY; }

    /**
     * Get original X coordinate
     * @return Original X coordinate
     */
    public float getPinXOriginal() {
        return pinXOriginal;
    }

    /**
     * Get original Y coordinate
     * @return Original Y coordinate
     */
    public float getPinYOriginal() {
        return pinYOriginal;
    }

    /**
     * Position X on level
     *
     * @return X coordinate on level, or 512 when no level is set
     */
    public float getCoordX() {
        // With no level, the fixed value 512 is returned.
        if (currentLevel == null)
            return 512.0f;
        return (float) currentLevel.getCoordX(this.getX());
    }

    /**
     * Coordinate Y on level
     * @return Y coordinate on level, or 512 when no level is set
     */
    public float getCoordY() {
        if (currentLevel == null)
            return 512.0f;
        return (float) currentLevel.getCoordY(this.getY());
    }

    /**
     * Original Coordinate X on level
     *
     * @return Original X coordinate on level, or 512 when no level is set
     */
    public float getOldCoordX() {
        if (currentLevel == null)
            return 512.0f;
        return (float) currentLevel.getCoordX(pinXOriginal);
    }

    /**
     * Original coordinate Y on level
     * @return Original Y coordinate on level, or 512 when no level is set
     */
    public float getOldCoordY() {
        if (currentLevel == null)
            return 512.0f;
        return (float) currentLevel.getCoordY(pinYOriginal);
    }

    public void setPinXOriginal(float pinXOriginal) {
        this.pinXOriginal = pinXOriginal;
    }

    public void setPinYOriginal(float pinYOriginal) {
        this.pinYOriginal = pinYOriginal;
    }

    /**
     * Set user (smartphone user) location
     *
     * @param x         X value of Map
     * @param y         Y value of Map
     * @param animation Animation
     * @param speed     Speed
     */
    public void setPosition(float x, float y, boolean animation, int speed) {
        // Needs a level set. The pin is centred on the point, e.g. coord 200 with side 64 places
        // the view at 168. speed is the animation duration.
        this.pinX = x;
        this.pinY = y;

        if (animation) {
            this.animate().
                    x((float) (currentLevel.getCoordX(this.pinX) - (userSideLength / 2))).
                    y((float) (currentLevel.getCoordY(this.pinY) - (userSideLength / 2))).
                    setDuration(speed).setInterpolator(new LinearInterpolator()).start();
        } else {
            // Calls super directly, because this class's setX would re-centre with the booth size
            // and overwrite pinX.
            super.setX((float) (currentLevel.getCoordX(this.pinX) - (userSideLength / 2)));
            super.setY((float) (currentLevel.getCoordY(this.pinY) - (userSideLength / 2)));
        }
    }

    @Override
    public void setX(float x) {
        this.pinX = x;
        float correctX = (float) (currentLevel.getCoordX(this.pinX) - (boothSideLength / 2));
        super.setX(correctX);
        Log.d("Pin", "SetX: "+pinX+" ("+correctX+")");
    }

    @Override
    public void setY(float y) {
        this.pinY = y;
        float correctY = (float) (currentLevel.getCoordY(this.pinY) - (boothSideLength / 2));
        super.setY(correctY);
        Log.d("Pin", "SetY: "+pinY+" ("+correctY+")");
    }

    /**
     * Does not move the pin; call a position setter afterwards to place it on the new level.
     */
    public void setLevel(LevelObject level) {
        this.currentLevel = level;
    }

    public LevelObject getLevel() { return this.currentLevel; }
}
