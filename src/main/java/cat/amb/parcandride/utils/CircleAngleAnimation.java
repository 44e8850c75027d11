package cat.amb.parcandride.utils;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animation that calculates the current angle of the circle at a certain point in time
 */

public class CircleAngleAnimation extends Animation {

    private Circle circle;

    private float oldAngle;
    private float newAngle;
    private int color;

    /***
     * Constructs the animation
     * @param circle The Custom View
     * @param newAngle The future angle
     * @param currentTime The time still left
     * @param color Color of the border
     * @param totalTime Total countdown value
     */
    public CircleAngleAnimation(Circle circle, int newAngle, long currentTime, int color, long totalTime) {
        // currentTime is in milliseconds and totalTime in seconds, hence the * 1000. Example:
        // totalTime 60, currentTime 30000 gives 360 - 30000*360/60000 = 180. Integer division
        // truncates, and totalTime 0 throws ArithmeticException.
        long oldAngle = 360 - (currentTime * 360 / (totalTime * 1000));
        // Clamped to at least 1 when the time left is equal to or more than the total.
        this.oldAngle = oldAngle < 1 ? 1 : oldAngle;
        this.color = color;
        this.newAngle = newAngle;
        this.circle = circle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // Linear step from oldAngle at 0 to newAngle at 1.
        float angle = oldAngle + ((newAngle - oldAngle) * interpolatedTime);
        circle.setAngle(angle);
        circle.setColorin(color);
        circle.requestLayout();
    }
}
