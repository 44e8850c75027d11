/*
 * Waits one second, then routes by state. When offline it shows a toast and stays; on a first run
 * it opens WelcomeActivity; with a stored token other than the string "false" it starts a login
 * through LoginService; otherwise it opens KeycloakPreviousActivity. The two direct routes finish
 * this screen, so back does not return to it. The callback given to LoginService does nothing.
 */
package cat.amb.parcandride;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import cat.amb.parcandride.customization.MyAppCompatActivity;
import cat.amb.parcandride.interfaces.IResultLogin;
import cat.amb.parcandride.services.LoginService;
import cat.amb.parcandride.utils.BackPressBehavior;
import cat.amb.parcandride.utils.Utils;

import java.util.Objects;

public class SplashScreenActivity extends MyAppCompatActivity {
    private static final String TAG = "SplashScreenActivity";
    // Login service
    private IResultLogin mResultLogin = null;
    /**
     * Holds the delayed routing task so onDestroy can remove it.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initIResultLogin();
        // Mostra aquesta pàgina durant un segon
        handler.postDelayed(new Runnable() {
            Intent intent;

            @Override
            public void run() {
                if (Utils.isConnected(SplashScreenActivity.this)) {
                    // Si existeix un token, el carrega
                    String token = Utils.getToken(SplashScreenActivity.this);
                    // The first-run check comes before the token, so a first run opens
                    // WelcomeActivity whatever token is stored.
                    if (Utils.getIsFirstTime(SplashScreenActivity.this)) {
                        intent = new Intent(SplashScreenActivity.this,
                                WelcomeActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // Objects.equals also handles a null token, and a null token goes to login
                        // because it is not equal to "false".
                        if (!Objects.equals(token, "false")) {
                            LoginService loginService = new LoginService(mResultLogin,SplashScreenActivity.this);
                            loginService.loginPR(false);
                        } else {
                            intent = new Intent(SplashScreenActivity.this,
                                    KeycloakPreviousActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                } else  {
                    // When offline it only shows a toast and nothing retries, so the splash stays
                    // on screen.
                    Toast.makeText(SplashScreenActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
                }
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen closed within the first second routes nowhere.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected BackPressBehavior getBackPressBehavior() {
        return BackPressBehavior.STANDARD;
    }

    private void initIResultLogin() {
        // Initialize callback
        mResultLogin = loginData -> {
            // No fem res...
        };
    }
}
