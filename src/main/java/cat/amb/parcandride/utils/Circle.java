package cat.amb.parcandride.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Countdown ring. Draws an arc of the current angle clockwise from the top; CircleAngleAnimation
 * changes the angle and colour on every frame.
 */
public class Circle extends View {

    private static final float STROKE_WIDTH_DP = 8;

    private final Paint paint;
    private final RectF rect = new RectF();

    private float angle;

    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(STROKE_WIDTH_DP * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The ring fits a centred square, inset by half the stroke so it is not clipped.
        float inset = paint.getStrokeWidth() / 2;
        float side = Math.min(getWidth(), getHeight());
        float left = (getWidth() - side) / 2 + inset;
        float top = (getHeight() - side) / 2 + inset;
        rect.set(left, top, left + side - 2 * inset, top + side - 2 * inset);

        canvas.drawArc(rect, -90, angle, false, paint);
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    /**
     * @param colorRes a colour resource id, such as R.color.green
     */
    public void setColorin(int colorRes) {
        paint.setColor(ContextCompat.getColor(getContext(), colorRes));
    }
}
