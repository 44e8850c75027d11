package cat.amb.parcandride;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cat.amb.parcandride.customization.MyAppCompatActivity;
import cat.amb.parcandride.utils.BackPressBehavior;

import org.json.JSONObject;

/**
 * Profile wizard for a signed-in user with no P+R profile: SecondFragment asks for the DNI/NIE,
 * ThirdFragment for the first car. The pages move vpPager on and collect the answers in jsonObject.
 */
public class WizardActivity extends MyAppCompatActivity {

    public static ViewPager vpPager;
    public static JSONObject jsonObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);
        jsonObject = new JSONObject();
        vpPager = findViewById(R.id.vpPager);
        vpPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? SecondFragment.newInstance(0, "dni")
                        : ThirdFragment.newInstance(1, "vehicle");
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
    }

    @Override
    protected BackPressBehavior getBackPressBehavior() {
        return BackPressBehavior.DOUBLE_PRESS_TO_EXIT_ONLY;
    }
}
