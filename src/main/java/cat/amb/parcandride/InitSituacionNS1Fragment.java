/*
 * One pager page that shows a car plate. newInstance stores the position, page count, scale, dim
 * flag and plate in the arguments bundle, so the framework can recreate the fragment with them.
 * onCreateView chooses a layout from the position and the count, and dims the root view when the
 * flag is set.
 */
package cat.amb.parcandride;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

public class InitSituacionNS1Fragment extends Fragment  {

    public static Fragment newInstance(InitSituacionNS1Activity context, int pos, float scale, boolean IsBlured, String plate, int size) {
        Bundle b = new Bundle();
        b.putInt("pos", pos);
        b.putInt("size", size);
        b.putFloat("scale", scale);
        b.putBoolean("IsBlured", IsBlured);
        b.putString("plate", plate);

        return Fragment.instantiate(context, InitSituacionNS1Fragment.class.getName(), b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without a container there is no parent to attach to, so no view is created.
        if (container == null) {
            return null;
        }

        ConstraintLayout l;
        // The first page gets the empty layout, with no plate, only when there is more than one
        // car; a single car shows its plate even on the first page.
        if (getArguments().getInt("pos") == InitSituacionNS1Activity.FIRST_PAGE && getArguments().getInt("size") >1 ) {
            l = (ConstraintLayout) inflater
                    .inflate(R.layout.fragment_screen_slide_page_empty, container, false);

        }

        else {
            l = (ConstraintLayout) inflater
                    .inflate(R.layout.fragment_screen_slide_page, container, false);

            TextView tv = l.findViewById(R.id.text1);
            tv.setText(getArguments().getString("plate"));

        }

        View root = l.findViewById(R.id.root);

        // Starts at the adapter's minimum alpha, so the page matches its dimmed neighbours before
        // any scroll.
        if (getArguments().getBoolean("IsBlured"))
            root.setAlpha(InitSituacionNS1Adapter.getMinAlpha());

        return l;
    }

}
