/*
 * Reads and stores the app language through Utils.getIdioma and Utils.setIdioma: setLocale stores
 * the current value again, and setNewLocale stores a given one. updateResources sets both the
 * default locale and the resources' configuration to a language.
 */
package cat.amb.parcandride.i18n;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import cat.amb.parcandride.utils.Utils;

import java.util.Locale;

public class LocaleManager {
    public static void setLocale(Context context) {
        setNewLocale(context, getLanguage(context));
    }

    public static void setNewLocale(Context context, String language) {
        persistLanguage(context, language);
    }

    // Retorna l'idioma actual
    public static String getLanguage(Context context) {
        return Utils.getIdioma(context);
    }

    // Persist the selected language
    private static void persistLanguage(Context context, String language) {
            Utils.setIdioma(context, language);
    }

    // Update the resources with the new locale
    private static Context updateResources(Context context, String language) {
        // Locale.setDefault changes the process-wide default, so all later locale-sensitive
        // formatting follows it, not only this context.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());

        configuration.locale = locale;

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context;
    }
}
