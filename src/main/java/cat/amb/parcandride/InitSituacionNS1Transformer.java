package cat.amb.parcandride;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Shrinks the neighbouring car pages so the selected one stands out. Their alpha is left to
 * InitSituacionNS1Adapter.
 */
public class InitSituacionNS1Transformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;

    @Override
    public void transformPage(View page, float position) {
        // position is 0 for the selected page and -1 or 1 for its neighbours. The scale goes
        // linearly from 1 down to MIN_SCALE and stays there further out.
        float distance = Math.min(Math.abs(position), 1f);
        float scale = 1f - (1f - MIN_SCALE) * distance;

        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
