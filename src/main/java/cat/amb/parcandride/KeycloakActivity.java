package cat.amb.parcandride;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import cat.amb.parcandride.customization.MyAppCompatActivity;
import cat.amb.parcandride.interfaces.IResultLogin;
import cat.amb.parcandride.interfaces.ITokenKeycloakCallback;
import cat.amb.parcandride.keycloak.TokenRequestTask;
import cat.amb.parcandride.services.LoginService;
import cat.amb.parcandride.utils.BackPressBehavior;
import cat.amb.parcandride.utils.MyApp;
import cat.amb.parcandride.utils.Utils;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.EndSessionResponse;

/**
 * Runs the AppAuth flow for login or registration, then loads the user's account data through
 * LoginService once a token arrives.
 */
public class KeycloakActivity extends MyAppCompatActivity {

    private AuthState authState;
    private AuthorizationService authService;

    private ProgressDialog progressDialog;

    Utils utils = new Utils();

    private IResultLogin mResultLogin = null;

    private String action = null;

    TokenRequestTask tokenRequestTask;

    private String  email = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Enlace con layout
        setContentView(R.layout.activity_keycloak);
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while the account data loads.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Processant...");

        tokenRequestTask = new TokenRequestTask();

        //Recuperar los datos del intent
        Intent intent = getIntent();

        // Both extras may be null; a null email is passed unchanged to the request builders.
        this.email = intent.getStringExtra("email");
        action = intent.getStringExtra("action");

        initIResultLogin();

        keycloakTest();

    }

    private void keycloakTest() {
        doAuthorization(); //login
    }

    private void doAuthorization() {
        // Only the exact value "register" selects registration; null or any other action starts a
        // normal login.
        if (action != null && action.equals("register")) {
            setAuthRequest(1, email); //registro
        } else {
            setAuthRequest(2, email); //inicio de sesión
        }
    }

    //Se espera a que la inicialización de autenticación se complete
    //antes de configurar el request de autorización y crear el intent
    //para la autorización
    private void setAuthRequest(int op, String email){
        // The request and the service both come from MyApp, so they are built inside the listener
        // and the browser flow starts only when it fires.
        MyApp.setOnAuthInitializedListener(() -> {
            //Construir AuthorizationRequest
            AuthorizationRequest authRequest;
            if (op==1){
                authRequest = MyApp.getAuthorizationRequestForRegistration(email);
            }
            else{
                authRequest = MyApp.getAuthorizationRequest(email);
            }
            authService = MyApp.getAuthorizationService();
            //Crear el intent. Inicia el flujo de autorización del servidor de autorización
            Intent authIntent = authService.getAuthorizationRequestIntent(authRequest);
            //Iniciar la actividad para resultado
            startActivityForResult(authIntent, 100);
        });
    }



    //Controlador de resultados de actividad
    //Manejar la respuesta del servidor de autorización (AuthorizationResponse) y
    //la excepción resultante en caso de error.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 100 matches the request code used when starting the authorization intent.
        if (requestCode == 100) {
            //Extraer AuthorizationResponse y AuthorizationException del intent
            AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
            AuthorizationException ex = AuthorizationException.fromIntent(data);

            //Actualizar el estado de autorización
            authState = Utils.getAuthState(this);
            // The stored state receives both the response and the exception and is saved back, so
            // a failed or cancelled attempt is kept in storage as well.
            authState.update(response, ex);
            utils.setAuthState(this,authState);

            // A null response covers both cancellation and error, and both lead to
            // KeycloakPreviousActivity.
            if (response != null) { //Se ha realizado el login correctamente
                tokenRequestTask.getToken(response, this, new ITokenKeycloakCallback() {
                    @Override
                    public void onTokenReceived(String token) {
                        // The state is read again from storage rather than taken from the field
                        // before it is saved and the account data is loaded.
                        authState = Utils.getAuthState(KeycloakActivity.this);
                        utils.setAuthState(KeycloakActivity.this,authState);
                        loginPR();
                    }
                    @Override
                    public void onTokenError(Exception ex) {
                        startActivity(new Intent(getApplicationContext(), KeycloakPreviousActivity.class));
                        overridePendingTransition(0, 0); //No animación
                    }
                });
            }
            else{ //No se ha realizado el login keycloak
                startActivity(new Intent(getApplicationContext(), KeycloakPreviousActivity.class));
                overridePendingTransition(0, 0); //No animación
            }
        } else if (requestCode == 200) {
            EndSessionResponse.fromIntent(data);
            AuthorizationException.fromIntent(data);
        }
    }


    //Cargar los datos de cuenta del usuario
    private void loginPR(){
        showDialog();
        LoginService loginService = new LoginService(mResultLogin, this);
        loginService.loginPR(false);
    }


    private void showDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    // Definir el callback que se llama al finalizar el servicio de login
    private void initIResultLogin() {

        mResultLogin = result -> {};


    }

    @Override
    protected BackPressBehavior getBackPressBehavior() {
        return BackPressBehavior.DOUBLE_PRESS_TO_EXIT_ONLY;
    }
}
