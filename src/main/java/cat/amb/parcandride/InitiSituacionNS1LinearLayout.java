/*
 * ConstraintLayout subclass that the pager adapter finds as R.id.root and fades by alpha. Both
 * constructors pass straight through, and setScaleBoth only asks for a redraw.
 */
package cat.amb.parcandride;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class InitiSituacionNS1LinearLayout extends ConstraintLayout {

    public InitiSituacionNS1LinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }


    public InitiSituacionNS1LinearLayout(Context context) {
        super(context);

    }

    public void setScaleBoth(float scaleBoth) {

        this.invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


    }
}
