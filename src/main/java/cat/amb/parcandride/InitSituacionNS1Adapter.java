/*
 * Pager adapter that builds one page fragment for each entry in the activity's static cars list.
 * It is also its own page-change listener, and fades pages during a swipe. getItem and
 * onPageScrolled find live page views through the fragment tag that FragmentPagerAdapter assigns,
 * so a page is found only once the pager has added it. Pages away from the first page are created
 * dimmed to minAlpha. While scrolling, the incoming page rises toward full alpha and the current
 * page drops.
 */
package cat.amb.parcandride;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class InitSituacionNS1Adapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
    /**
     * Alpha bounds shared with the fragment, which reads minAlpha through getMinAlpha to dim a
     * page when it is created.
     */
    private static float maxAlpha = 1.0f;
    private static float minAlpha = 0.6f;
    private boolean swipedLeft = false;
    private int lastPage = 19;
    /**
     * Root views of the current page and its neighbours; each is null when that page's fragment or
     * view does not exist yet.
     */
    private InitiSituacionNS1LinearLayout cur = null;
    private InitiSituacionNS1LinearLayout next = null;
    private InitiSituacionNS1LinearLayout prev = null;
    private InitiSituacionNS1LinearLayout prevprev = null;
    private InitiSituacionNS1LinearLayout nextnext = null;
    private FragmentManager fm;
    private float scale;

    private int counter = 0;
    private InitSituacionNS1Activity context;
    private boolean IsBlured;
    private String plate;

    public InitSituacionNS1Adapter(InitSituacionNS1Activity context, FragmentManager fragmentManager) {
        super(fragmentManager);

        this.fm = fragmentManager;
        this.context = context;
    }




    public static float getMinAlpha() {
        return minAlpha;
    }

    public static float getMaxAlpha() {
        return maxAlpha;
    }


    @Override
    public Fragment getItem(int position) {


        // The flag tells the new fragment to start its root view at minAlpha.
        if(position != InitSituacionNS1Activity.FIRST_PAGE) {
            IsBlured = true;

        }
        // position indexes the static cars list, so getCount must return that list's size.
        plate = InitSituacionNS1Activity.cars.get(position).getPlate();
        Fragment myF = InitSituacionNS1Fragment.newInstance(context, position, scale,  IsBlured, plate, getCount());

        // Looking up a neighbour past either end finds no fragment and gives null.
        cur = getRootView(position);
        next = getRootView(position + 1);
        prev = getRootView(position - 1);

        return myF;
    }

    @Override
    public int getCount() {
        return InitSituacionNS1Activity.cars.size();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {




        if (positionOffset >= 0f && positionOffset <= 1f) {

            // Squaring makes the fade slow at the start of a swipe and faster near its end: offset
            // 0.5 becomes 0.25, so the current page goes to 1.0 - 0.125 = 0.875 and the next page
            // to 0.6 + 0.125 = 0.725.
            positionOffset = positionOffset * positionOffset;
            cur = getRootView(position);
            next = getRootView(position + 1);
            prev = getRootView(position - 1);
            nextnext = getRootView(position +2);


            cur.setAlpha(maxAlpha - 0.5f * positionOffset);


            if (next != null) {
                next.setAlpha(minAlpha +
                        (0.5f * positionOffset));
            }

            if (prev != null) {
                prev.setAlpha(minAlpha +
                        (0.5f * positionOffset));
            }

            if (nextnext != null) {
                nextnext.setAlpha(minAlpha);
            }
        }

        // After squaring, the offset stays between 0 and 1, so this runs only at either end, for
        // example when a page is settled at offset 0, and it restores that page to full alpha.
        if (positionOffset >= 1f || positionOffset <= 0f) {

            cur.setAlpha(maxAlpha);

        }
    }





    @Override
    public void onPageSelected(int page) {
        // Records the swipe direction by comparing with the last selected page; an equal page
        // counts as a left swipe.
        if (lastPage <= page) {
            swipedLeft = true;

        }
        else if (lastPage > page) {

            swipedLeft = false;

        }

        lastPage = page;
    }

    private InitiSituacionNS1LinearLayout getRootView(int position) {
        try {
            // Any failure along the chain gives null, for example no fragment for the tag or a
            // fragment whose view is not created yet, so callers must check for null.
            return fm.findFragmentByTag(this.getFragmentTag(position)).getView().findViewById(R.id.root);


        }
        catch (Exception e) {
            return null;
        }
    }

    private String getFragmentTag(int position) {

        // This matches the tag format FragmentPagerAdapter uses when it adds a page fragment,
        // built from the pager's view id and the position.
        return "android:switcher:" + context.mPager.getId() + ":"
                + position;
    }
}
