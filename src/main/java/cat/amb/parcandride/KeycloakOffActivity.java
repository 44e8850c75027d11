package cat.amb.parcandride;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cat.amb.parcandride.services.LogoutService;
import cat.amb.parcandride.utils.MyApp;

/**
 * Sets no layout; its only job is to end the Keycloak session once authentication initialization
 * is complete.
 */
public class KeycloakOffActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Se espera a que la inicialización de autenticación se complete
        // antes de cerrar la sesión

        if (MyApp.isAuthInitialized()) {    // Si se ha realizado la inicialización, se cierra la sesión directamente
            new LogoutService(this).endSession(); //Logout keycloak
        }
        else { //Si no se ha producido. Utilizamos el listener
            MyApp.setOnAuthInitializedListener(() -> {
                // Each branch creates its own LogoutService bound to this activity.
                new LogoutService(this).endSession(); //Logout keycloak
            });
        }

    }

}
