package cat.amb.parcandride;

import android.content.Intent;
import android.os.Bundle;

import cat.amb.parcandride.customization.MyAppCompatActivity;
import cat.amb.parcandride.utils.BackPressBehavior;
import cat.amb.parcandride.utils.Utils;

/**
 * First-run onboarding. Its button marks the first run as done, so later starts skip this screen,
 * and goes on to the pre-login screen.
 */
public class WelcomeActivity extends MyAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        findViewById(R.id.btn_welcome_start).setOnClickListener(v -> {
            new Utils().setFirstTime(this, false);
            startActivity(new Intent(getApplicationContext(), KeycloakPreviousActivity.class));
            finish();
        });
    }

    @Override
    protected BackPressBehavior getBackPressBehavior() {
        return BackPressBehavior.DOUBLE_PRESS_TO_EXIT_ONLY;
    }
}
