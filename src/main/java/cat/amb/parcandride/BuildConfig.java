package cat.amb.parcandride;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cat.amb.parcandride";
    public static final String BUILD_TYPE = "envProd";
    public static final int VERSION_CODE = 41;
    public static final String VERSION_NAME = "1.12.1";
    // A setting (Java system property) points both servers elsewhere, e.g. at replacements on this machine.
    public static final String API_URL = System.getProperty("parcandride.api.url", "https://aparcamentsintercanvi.ambmobilitat.cat/parkride/");
    public static final String KEYCLOAK_URL = System.getProperty("parcandride.keycloak.url", "https://auth.ambinformacio.cat/auth/realms/EdU");
    public static final boolean LOG_EVENTS = true;
}
