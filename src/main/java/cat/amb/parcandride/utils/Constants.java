/*
 * Holds the app's server endpoint URLs and its OpenID client settings as static values. Every
 * endpoint URL is joined at class load from BuildConfig.API_URL, a REST version prefix and a path,
 * with no separator added between them. BASE_URL therefore needs its own trailing slash for the
 * joined strings to form valid URLs.
 */
package cat.amb.parcandride.utils;

import cat.amb.parcandride.BuildConfig;

import java.util.Locale;

/**
 * Constants file
 */

public class Constants {

    /**
     * Kept private, so other classes only see the finished endpoint strings.
     */
    private static final String BASE_URL = BuildConfig.API_URL;
    /**
     * Every URL below uses the v2 prefix.
     */
    public static final String BASE_REST_1 = "rest/v1/";
    public static final String BASE_REST_2 = "rest/v2/";

    /**
     * Ends in a slash, unlike URL_FOR_USERS, so the two give different results when text is
     * appended.
     */
    public static final String URL_BAIXA_USER = BASE_URL+BASE_REST_2+"users/";
    public static final String URL_MOTIUS_DE_BAIXA = BASE_URL+BASE_REST_2+"config/deactivationReasons";
    public static final String URL_USER_SERVICE_LOGOUT = BASE_URL+ BASE_REST_2 +"userService/logout";
    public static final String URL_USER_SERVICE = BASE_URL+ BASE_REST_2 +"userService";
    /**
     * URL_ADD_VEHICLE, URL_CARS and URL_GET_CARS all resolve to the same string.
     */
    public static final String URL_ADD_VEHICLE = BASE_URL+ BASE_REST_2 +"cars";
    public static final String URL_CARS = BASE_URL+ BASE_REST_2 +"cars";
    public static final String URL_GET_CARS = BASE_URL+ BASE_REST_2 +"cars";
    public static final String URL_GET_PAGED_HISTORY = BASE_URL+ BASE_REST_2 +"userService/history/paged";
    public static final String URL_FOR_LOGIN = BASE_URL+BASE_REST_2+"auth";
    public static final String URL_FOR_USERS = BASE_URL+BASE_REST_2+"users";
    public static final String URL_FOR_USERS_OWN = BASE_URL+BASE_REST_2+"users/own";
    public static final String URL_FOR_SIGNUP = BASE_URL+BASE_REST_2+"signUp";
    /**
     * URL_USER_SERVICE, URL_FOR_USERSERVICE, URL_FOR_STARTING_SERVICE and URL_FOR_USER_SERVICE are
     * the same "userService" address under different names.
     */
    public static final String URL_FOR_USERSERVICE = BASE_URL+BASE_REST_2+"userService";
    public static final String URL_FOR_COMPLETING_PROFILE = BASE_URL+BASE_REST_2+"signUp/completeProfile";
    public static final String URL_FOR_NEW_CODE = BASE_URL+BASE_REST_2+"signUp/requestNewCode";
    public static final String URL_FOR_VERIFICATION = BASE_URL+BASE_REST_2+"signUp/verifyCode";
    public static final String URL_FOR_STARTING_SERVICE = BASE_URL+BASE_REST_2+"userService";
    public static final String URL_FOR_STARTING_SERVICE_SN2 = BASE_URL+BASE_REST_2+"userService/startPRService";
    public static final String URL_FOR_STOPPING_SERVICE = BASE_URL+BASE_REST_2+"userService/stopPRService";
    public static final String URL_FOR_TEST_LOGGING = BASE_URL+BASE_REST_2+"test/logging";
    public static final String URL_FOR_TEST_MESSAGING = BASE_URL+BASE_REST_2+"test/messageMe";
    public static final String URL_FOR_USER_SERVICE = BASE_URL+BASE_REST_2+"userService";
    public static final String URL_FOR_VIEWING = BASE_URL+BASE_REST_2+"userService/view";
    public static final String URL_FOR_GETTING_TMOBILITAT = BASE_URL+BASE_REST_2+"tmobilitat";
    public static final String URL_FOR_GETTING_ZONES = BASE_URL + BASE_REST_2 +"zones";
    public static final String URL_FOR_ZONES_LOCATE = BASE_URL + BASE_REST_2 +"zones/locate";
    public static final String URL_SET_DEVICES = BASE_URL + BASE_REST_2 +"devices";

    /**
     * Custom scheme that the OpenID redirect URI is built on, so the login result can return to
     * the app.
     */
    public static final String AUTH_REDIRECT_SCHEME = "cat.amb.parkrideapp";
    public static final String CLIENT_ID = "park-ride";
    public static final String REDIRECT_URI = AUTH_REDIRECT_SCHEME + ":/*";
    /**
     * 40000 ms is a 40-second timeout, kept together with a retry count of 0 and a multiplier of
     * 1f.
     */
    public static final int initialTimeoutMs = 40000;
    public static final int maxNumRetries = 0;
    public static final float backoffMultiplier = 1f;
    /**
     * Spanish language with Spain as region, built from the codes "es" and "ES".
     */
    public static final Locale SPANISH = new Locale("es", "ES");
    /**
     * OpenID issuer root; MyApp fetches discovery from it and appends the registration path to it.
     */
    public static final String URL_BASE_KEYCLOAK = BuildConfig.KEYCLOAK_URL;
}
