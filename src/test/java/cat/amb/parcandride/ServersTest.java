package cat.amb.parcandride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cat.amb.parcandride.interfaces.IResult;
import cat.amb.parcandride.server.Servers;
import cat.amb.parcandride.services.VolleyService;
import cat.amb.parcandride.utils.Constants;
import cat.amb.parcandride.utils.MyApp;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ServersTest extends WithApp {

    @Test
    public void volleyServiceReachesTheBackendThroughTheSetting() throws Exception {
        String[] answer = new String[1];
        new VolleyService(new IResult() {
            @Override
            public void notifySuccess(String requestType, JSONObject response) {}

            @Override
            public void notifyGetSuccess(String requestType, String response) {
                answer[0] = response;
            }

            @Override
            public void notifyError(String requestType, VolleyError error) {
                answer[0] = "error " + error;
            }

            @Override
            public void notifyTokenRefreshed(String requestType, String refreshToken) {}
        }, Support.app()).getDataVolley("GETCALL getZones", Constants.URL_FOR_GETTING_ZONES);
        Support.idleUntil(() -> answer[0] != null);

        assertTrue(Constants.URL_FOR_GETTING_ZONES.startsWith(System.getProperty("parcandride.api.url")));
        JSONArray zones = new JSONArray(answer[0]);
        assertEquals(5, zones.length());
        assertEquals("Sant Boi de Llobregat", zones.getJSONObject(0).getString("name"));
    }

    @Test
    public void myAppDiscoversTheSignInService() {
        Support.idleUntil(MyApp::isAuthInitialized);
        assertTrue(MyApp.getAuthorizationServiceConfiguration().authorizationEndpoint.toString()
                .startsWith(Servers.keycloak().issuer()));
        assertTrue(MyApp.getAuthorizationRequestForRegistration(null).configuration.authorizationEndpoint
                .toString().endsWith("/protocol/openid-connect/registrations"));
    }
}
