package com.alnedor.cebelcamobi.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Locale Helper class for managing application language preferences.
 * 
 * This class provides functionality to:
 * - Apply a selected locale to the application context.
 * - Persist the user's language choice using SharedPreferences.
 * - Retrieve and display available languages.
 * 
 * Supported languages:
 * - System language (default fallback to device settings)
 * - Slovenian ("sl")
 * - English ("en")
 */
public class LocaleHelper {
    /**
     * Preference key in the default SharedPreferences, shared with the rest of the app's settings.
     */
    private static final String SELECTED_LANGUAGE = "app_language";

    // Language codes
    public static final String LANGUAGE_SYSTEM = "system";
    public static final String LANGUAGE_SLOVENIAN = "sl";
    public static final String LANGUAGE_ENGLISH = "en";

    /**
     * Applies the currently selected language to the application context. 
     * This ensures that all UI components use the correct localized resources.
     * 
     * @param context The base context of the application.
     * @return The given context for the system language, otherwise a new context
     *         with the applied locale configuration.
     */
    public static Context applyLocale(Context context) {
        // An unset preference reads as "sl", so a fresh install uses Slovenian, not the device
        // language.
        String language = getLanguage(context);
        // Only apply custom locale if it's not "system"
        if (LANGUAGE_SYSTEM.equals(language)) {
            return context; // Use system default, don't create custom configuration
        }
        return setLocale(context, language);
    }

    /**
     * Persists the user's language preference and applies the selected locale 
     * to the application context.
     * 
     * @param context  The base context of the application.
     * @param language The language code (e.g., "sl" or "en").
     * @return A new context with the applied locale configuration.
     */
    public static Context setLocaleAndSave(Context context, String language) {
        saveLanguage(context, language);
        return setLocale(context, language);
    }

    /**
     * Retrieves the user's saved language preference from SharedPreferences.
     * If no preference is set, the default language ("sl") is returned.
     * 
     * @param context The base context of the application.
     * @return The current language code (e.g., "sl" or "en").
     */
    public static String getLanguage(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored string is not checked against getAvailableLanguages. An unknown code is
        // passed straight to new Locale.
        return prefs.getString(SELECTED_LANGUAGE, LANGUAGE_SLOVENIAN); // Default is Slovenian
    }

    /**
     * Saves the user's selected language preference in SharedPreferences.
     * 
     * @param context  The base context of the application.
     * @param language The language code to be saved (e.g., "sl" or "en").
     */
    private static void saveLanguage(Context context, String language) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(SELECTED_LANGUAGE, language).apply();
    }

    /**
     * Updates the application context to reflect a specific locale.
     * This involves modifying the application's resource configuration.
     * 
     * @param context  The base context of the application.
     * @param language The language code to apply (e.g., "sl" or "en").
     * @return A new context with the updated locale configuration.
     */
    private static Context setLocale(Context context, String language) {
        Locale locale;
        
        // Handle system language option
        if (LANGUAGE_SYSTEM.equals(language)) {
            // For "system" the locale is read from the system resources, not Locale.getDefault,
            // because setDefault below may already have replaced the process default.
            locale = android.content.res.Resources.getSystem().getConfiguration().locale;
        } else {
            // Language only, with no country. "sl" gives a locale without a region.
            locale = new Locale(language);
        }
        
        // Changes the process-wide default used by date and number formatting as well. applyLocale
        // skips this for "system", so a default set earlier in the process stays in place.
        Locale.setDefault(locale);

        Resources res = context.getResources();
        // Copying the configuration leaves the given context's resources unchanged; only the
        // returned context carries the new locale.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);

        return context.createConfigurationContext(config);
    }

    /**
     * Retrieves the display name of a language for user-friendly representation.
     * 
     * @param context      The base context of the application.
     * @param languageCode The language code (e.g., "sl" or "en").
     * @return A user-friendly display name of the language.
     */
    public static String getLanguageDisplayName(Context context, String languageCode) {
        switch (languageCode) {
            case LANGUAGE_SYSTEM:
                return "Sistemski jezik / System language"; // Generic label since we don't know the actual system language
            case LANGUAGE_SLOVENIAN:
                return "Slovenščina";
            case LANGUAGE_ENGLISH:
                return "English";
            default:
                // Codes without a label are shown as the raw code.
                return languageCode;
        }
    }

    /**
     * Retrieves a list of available languages for user selection.
     * 
     * @return An array of supported language codes.
     */
    public static String[] getAvailableLanguages() {
        return new String[]{LANGUAGE_SYSTEM, LANGUAGE_SLOVENIAN, LANGUAGE_ENGLISH};
    }

    /**
     * Retrieves user-friendly names of available languages.
     * 
     * @param context The base context of the application.
     * @return An array of language display names.
     */
    public static String[] getAvailableLanguageNames(Context context) {
        String[] languages = getAvailableLanguages();
        String[] names = new String[languages.length];
        for (int i = 0; i < languages.length; i++) {
            names[i] = getLanguageDisplayName(context, languages[i]);
        }
        return names;
    }

    /**
     * Finds the index of the currently selected language in the list of available languages.
     * 
     * @param context The base context of the application.
     * @return The index of the current language in the available languages array.
     */
    public static int getCurrentLanguageIndex(Context context) {
        String currentLanguage = getLanguage(context);
        String[] languages = getAvailableLanguages();
        for (int i = 0; i < languages.length; i++) {
            if (languages[i].equals(currentLanguage)) {
                return i;
            }
        }
        // A stored code missing from the list maps to 0, the "system" entry. The unset default
        // "sl" is found at index 1.
        return 0; // Default to system language if not found
    }
}
