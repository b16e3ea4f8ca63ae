/*
 * Keeps the app language in default SharedPreferences under "locale" and applies it to a Context,
 * limited to English, Russian or Lithuanian with Lithuanian as the fallback. applySavedLocale
 * reads the stored value and passes it to updateLocale. updateLocale writes the value back, then
 * uses a configuration context on API 24+ or an in-place resources update on older releases.
 * Callers must use the Context it returns.
 */
package com.gardezo.taxiplex.drivers.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import androidx.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper {

    private static String getSavedLocale(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent key and an empty stored string both give "lt".
        String lang = prefs.getString("locale", "lt");
        if (lang.length() == 0) lang = "lt";
        return lang;
    }

    public static Context applySavedLocale(Context context) {
        String lang = getSavedLocale(context);
        return updateLocale(context, lang);
    }

    private static void saveLocale(Context context, String lang) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("locale", lang);
        editor.apply();
    }

    public static Context updateLocale(Context context, String language) {

        // Matching is by substring, so "en-GB" passes unchanged while "de" becomes "lt".
        if(!(language.contains("en") || language.contains("ru") || language.contains("lt"))) {
            language = "lt";
        }

        // The normalized value is saved here, so the next applySavedLocale call reproduces it.
        saveLocale(context, language);

        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
                ? updateConfigurationLocale(context, language)
                : updateLegacyLocale(context, language);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateConfigurationLocale(Context context, String language) {

        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);

        // On this path only the returned Context carries the new locale; the argument is not the
        // one handed back.
        return context.createConfigurationContext(configuration);
    }

    private static Context updateLegacyLocale(Context context, String language) {

        Locale locale;
        if(language.contains("en")) {
            locale = new Locale("en", "US");
        } else if(language.contains("ru")) {
            locale = new Locale("ru", "RU");
        } else {
            locale = new Locale("lt", "LT");
        }

        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Below API 24 the Resources object is updated in place, so the same context is returned
        // and anything using these resources sees the new locale.
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }
}
