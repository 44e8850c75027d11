/*
 * Provides static and instance helpers used across the app: format checks for emails, passwords,
 * NIFs, plates and the 11-character codes handled by isTmobilitatCorrect, dp/pixel conversion, and
 * the turning of Volley failures into MyError objects or bare codes. Most of the rest reads and
 * writes app state in the default SharedPreferences under fixed keys. User and UserService are
 * stored as Gson JSON, and AuthState uses its own JSON serializer. Several setters are instance
 * methods while their matching getters and removers are static, so writing needs a Utils instance
 * but reading does not. setAuthState also rewrites the "token" entry.
 */
package cat.amb.parcandride.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import androidx.preference.PreferenceManager;

import cat.amb.parcandride.model.MyError;
import cat.amb.parcandride.model.User;
import cat.amb.parcandride.model.UserService;

import com.aeat.valida.Validador;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public final class Utils {

    /**
     * Assigned by the instance setters for FCM token, email, initial message, auth state and
     * token; every getter opens its own local SharedPreferences instead of reading this field.
     */
    private SharedPreferences sharedPref;

    public static boolean isMailValid(String email){
        String regex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
        Pattern pat = Pattern.compile(regex);

        return pat.matcher(email).matches();
    }

    public static boolean isPasswordValid(String password) {
        // Lookaheads require at least one lowercase letter, one uppercase letter and one digit;
        // the body allows only ASCII letters and digits, at least 8 of them, so "Abcdefg1" passes
        // and "Abcdefg1!" fails.
        String pattern= "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[a-zA-Z\\d]{8,}$";

        return password.matches(pattern);
    }

    public boolean validateNIF (String nif){
        Validador val = new Validador();
        // The NIF is uppercased first so lowercase letters in the input are checked the same way,
        // and any positive result from checkNif counts as valid.
        int valueInt = val.checkNif(nif.toUpperCase());

        return valueInt > 0;
    }

    public static long getDifferenceInSeconds(Date date1, Date date2) {
        long differenceInMilli = date2.getTime() - date1.getTime();

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long elapsedDays = differenceInMilli / daysInMilli;
        long elapsedHours = differenceInMilli / hoursInMilli % 24;
        long elapsedMinutes = differenceInMilli / minutesInMilli % 60;
        long elapsedSeconds = differenceInMilli / secondsInMilli % 60;

        // Whole seconds from date1 to date2, truncated toward zero and negative when date2 is
        // earlier; a 90,500 ms gap gives 90.
        return differenceInMilli / secondsInMilli;
    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The scale factor is densityDpi over the 160 dpi baseline, so at 480 dpi 10 dp becomes 30
        // px.
        float px = dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: at 480 dpi, 30 px becomes 10 dp.
        float dp = px / ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return dp;
    }

    public static MyError parseNetworkError(VolleyError volleyError) {

        // Defaults are filled in first so the caller always gets a complete MyError even when the
        // response cannot be parsed.
        MyError error = new MyError();
        error.setMessage("ERROR INTERN");
        error.setCode("NONE");
        error.setStatus("NONE");
        error.setStatusCode(0);

        // A response with a body takes this branch and returns here whether or not its JSON
        // parses; the status code is kept in both cases.
        if ((volleyError.networkResponse != null) && (volleyError.networkResponse.data != null)) {
            error.setStatusCode(volleyError.networkResponse.statusCode);
            // Wrapping the body bytes in a VolleyError makes getMessage return the body as text in
            // the platform charset.
            VolleyError err = new VolleyError(new String(volleyError.networkResponse.data));
            if (err.getMessage() != null) {
                try {
                    JSONObject value = new JSONObject(err.getMessage());
                    // message, code and status are required; a missing key throws JSONException
                    // partway, so fields set before the failing key keep their parsed values and
                    // the rest keep their defaults.
                    error.setMessage(value.getString("message"));
                    error.setCode(value.getString("code"));
                    error.setStatus(value.getString("status"));
                    // email is optional in the body and becomes null when absent.
                    error.setEmail(value.has("email") ? value.getString("email") : null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return error;
        }

        if(volleyError.getMessage() != null){
            // Messages containing "java", such as an exception's text, are swapped for the generic
            // connection message instead of being shown; a null message gets the same text.
            if(volleyError.getMessage().contains("java")) {
                error.setMessage("Error de connexió");
            } else {
                error.setMessage(volleyError.getMessage());
            }
        } else {
            error.setMessage("Error de connexió");
        }

        return error;
    }

    /**
     * Returns the "code" field of an error body, null when the body is not JSON or lacks "code",
     * and Volley's own message, which may be null, when there is no response body.
     */
    public static String parseNetworkErrorForCode(VolleyError volleyError) {
        if ((volleyError.networkResponse != null) && (volleyError.networkResponse.data != null)) {
            VolleyError err = new VolleyError(new String(volleyError.networkResponse.data));
            try {
                JSONObject body = new JSONObject(err.getMessage());

                return body.getString("code");

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return volleyError.getMessage();
    }

    /**
     * The stored value is read back by getTokenFCM and erased by removeTokenFCM.
     */
    public void setTokenFCM(Context context, String data){
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("tokenfcm", data);
        editor.apply();
    }

    public static void removeTokenFCM(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("tokenfcm");
        editor.apply();
    }

    public static String getTokenFCM(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent token reads as the string "false", not null, so callers must compare against
        // that text.
        return sharedPref.getString("tokenfcm","false");
    }

    public void setEmail(Context context, String data){
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("email", data);
        editor.apply();
    }

    public static String getEmail(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent email also reads as the string "false".
        return sharedPref.getString("email","false");
    }

    public static void setIdioma(Context context, String data){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("idioma", data);
        editor.apply();
    }

    public static String getIdioma(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to "ca" when no language has been stored.
        return sharedPref.getString("idioma","ca");
    }

    public void setUser(Context context, User data){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Stored as Gson JSON; getUser decodes the same key back into a User.
        String json = new Gson().toJson(data);
        editor.putString("user", json);
        editor.apply();
    }

    public static User getUser(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Gson returns null for a null string, so with no stored user this method returns null.
        String json = sharedPref.getString("user", null);
        return new Gson().fromJson(json, User.class);
    }

    public static void removeUser(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("user");
        editor.apply();
    }

    public void setUserService(Context context, UserService data){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        String json = new Gson().toJson(data);
        editor.putString("userService", json);
        editor.apply();
    }

    public static UserService getUserService(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when no service has been stored, as for getUser.
        String json = sharedPref.getString("userService", null);
        return new Gson().fromJson(json, UserService.class);
    }

    public static void removeUserService(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("userService");
        editor.apply();
    }

    public void setFirstTime(Context context, boolean data){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isfirsttime", data);
        editor.apply();
    }

    public static boolean getIsFirstTime(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads true until setFirstTime has stored a value.
        return sharedPref.getBoolean("isfirsttime",true);
    }

    public void setVerificationState(Context context, boolean data){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isverificationdone", data);
        editor.apply();
    }

    public static boolean getIsVerificationDone(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads true until setVerificationState has stored a value.
        return sharedPref.getBoolean("isverificationdone",true);
    }

    public void setMessageInit(Context context, String data){
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("messinit", data);
        editor.apply();
    }

    public static void removeMessageInit(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("messinit");
        editor.apply();
    }

    public static String getMessageInit(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Default text returned while no initial message is stored or after removeMessageInit.
        return sharedPref.getString("messinit","A partir d'aquest moment disposaràs de 24h d'aparcament gratuit P+R");
    }

    public void setAuthState(Context context, AuthState data){
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        // AuthState uses its own JSON form, and getAuthState reads it back with
        // AuthState.jsonDeserialize.
        editor.putString("stateJson", data.jsonSerializeString());
        if(data.getAccessToken() != null){
            // The access token is also written to "token" through a separate editor, which applies
            // before this editor's apply, so getToken can read it without decoding the whole
            // state.
            setToken(context,data.getAccessToken());
        }

        editor.apply();
    }

    public static AuthState getAuthState(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String jsonEA = sharedPref.getString("stateJson",null);
        AuthState authState = null;
        if (jsonEA != null) {
            try {
                authState = AuthState.jsonDeserialize(jsonEA);
            } catch (JSONException e) {
                // Stored JSON that does not deserialize is rethrown unchecked instead of being
                // replaced by a fresh state.
                throw new RuntimeException(e);
            }
        } else {
            // With nothing stored, the state comes from MyApp.getFreshAuthState() and is not saved
            // here.
            authState = MyApp.getFreshAuthState();
        }
        return authState;
    }

    public void setToken(Context context, String data){
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("token", data);
        editor.apply();
    }

    public static String getToken(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent token reads as the string "false".
        return sharedPref.getString("token","false");
    }

    public static void removeToken(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("token");
        editor.apply();
    }

    public static void setServiceConfiguration(Context context, AuthorizationServiceConfiguration serviceConfiguration) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("serviceConfiguration", serviceConfiguration.toJsonString());
        editor.apply();
    }

    public static AuthorizationServiceConfiguration getServiceConfiguration(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String json = sharedPref.getString("serviceConfiguration", null);
        // Returns null when no configuration has been stored.
        return new Gson().fromJson(json, AuthorizationServiceConfiguration.class);
    }

    public static boolean isConnected(Context ctx)
    {
        ConnectivityManager connMgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connMgr.getAllNetworks();
        // Returns true as soon as any network reports CONNECTED, and false when the list is empty
        // or none does.
        for (Network net : networks)
        {
            NetworkInfo nwInfo = connMgr.getNetworkInfo(net);
            if (nwInfo.getState().equals(NetworkInfo.State.CONNECTED))
            {
                if (nwInfo.isConnectedOrConnecting()) // if any network is connected or connecting, return true
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isTmobilitatCorrect(String code) {
        // All whitespace is removed first, so "123 456 789 GB" is checked as "123456789GB".
        code = code.replaceAll("\\s+","");
        // Exactly nine digits followed by two letters from the allowed set; anything else fails
        // before any arithmetic, so parseInt never sees non-digits.
        if (!code.matches("^[0-9]{9}[TRWAGMYFPDXBNJZSQVHLCKE]{2}$")){
            return false;
        }

        Character control1 = code.charAt(9);
        Character control2 = code.charAt(10);

        // Nine digits are at most 999999999, which fits in an int.
        int numDni = Integer.parseInt(code.substring(0,9));
        int rest = numDni % 23;
        int division = numDni / 23;

        // First control letter indexes the lookup string by (quotient + remainder + 1) mod 23; for
        // 123456789, quotient 5367686 and remainder 11 give index 4, which is 'G'.
        char control1Char = "TRWAGMYFPDXBNJZSQVHLCKET".charAt((int) Math.floor((division + rest + 1) % 23));


        // Second control letter indexes by the remainder alone; remainder 11 gives 'B', so
        // "123456789GB" is accepted.
        char control2Char = "TRWAGMYFPDXBNJZSQVHLCKET".charAt( rest );

        return control1 == control1Char && control2 == control2Char;
    }

    public static boolean isPlateValid(String plateNumber) {
        // First form is one or two letters, four digits and up to two letters, as in "B1234XY";
        // second is one to four digits and three consonants without LL or CH, as in "1234BCD".
        // matches() requires the whole string either way.
        String regex = "^(([A-Z]{1,2})(\\d{4})([A-Z]{0,2}))|^[0-9]{1,4}(?!.*(LL|CH))[BCDFGHJKLMNPRSTVWXYZ]{3}$";
        return plateNumber.matches(regex);
    }

    public static int getUniqueInt() {
        Date dNow = new Date();
        // Day, hour, minute and second as one number, at most 31235959, so it fits in an int; the
        // 5th at 14:03:09 gives 5140309 once the leading zero is dropped.
        SimpleDateFormat ft = new SimpleDateFormat("ddHHmmss", Locale.ENGLISH);
        String datetime = ft.format(dNow);

        return Integer.parseInt(datetime);
    }
}
