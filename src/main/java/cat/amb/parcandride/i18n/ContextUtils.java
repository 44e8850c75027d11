package cat.amb.parcandride.i18n;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the app language to a context when an activity attaches it.
 */
public class ContextUtils {

    /**
     * Sets the locale as default and on the context's own resources, so the given context shows
     * strings in that language even when the return value is ignored. Returns a context built
     * for the same configuration.
     */
    public static Context updateLocale(Context context, Locale locale) {
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context.createConfigurationContext(configuration);
    }
}
