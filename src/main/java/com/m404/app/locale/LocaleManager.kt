package com.m404.app.locale

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * Singleton manager for app locale preferences.
 * Provides the Accept-Language value for HTTP requests and
 * persists user locale choice in SharedPreferences.
 */
class LocaleManager private constructor(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ── Public API ──────────────────────────────────────────

    /** Returns the currently selected locale preference. */
    fun getSelectedLocale(): AppLocale {
        val code = prefs.getString(KEY_LOCALE, AppLocale.SYSTEM.code) ?: AppLocale.SYSTEM.code
        return AppLocale.fromCode(code)
    }

    /** Persist locale preference and apply it. */
    fun setLocale(locale: AppLocale) {
        // apply() writes to disk in the background, but getSelectedLocale already sees the new
        // code right after this line.
        prefs.edit().putString(KEY_LOCALE, locale.code).apply()
        applyLocale(locale)
    }

    /** Apply locale to the app configuration using AppCompatDelegate. */
    fun applyLocale(locale: AppLocale = getSelectedLocale()) {
        val localeList = when (locale) {
            AppLocale.SYSTEM -> LocaleListCompat.getEmptyLocaleList()
            AppLocale.FRENCH -> LocaleListCompat.forLanguageTags("fr")
            AppLocale.ENGLISH -> LocaleListCompat.forLanguageTags("en")
        }
        AppCompatDelegate.setApplicationLocales(localeList)
    }

    /**
     * Returns the HTTP Accept-Language header value for the resolved locale.
     * English puts en first, every other language puts fr first.
     * The quality of the last entry differs when [isDuress] is set.
     */
    fun getAcceptLanguageHeader(isDuress: Boolean = false): String {
        val currentLocale = resolveLocale()
        // Only the last q value changes with isDuress. For example, the header ends en;q=0.7
        // normally and en;q=0.713 when isDuress is set.
        val quality = if (isDuress) "0.713" else "0.7"
        // Only a resolved language of en puts English first. French and every other system
        // language put French first.
        return if (currentLocale.language == "en") {
            "en-US,en;q=0.9,fr-FR;q=0.8,fr;q=$quality"
        } else {
            "fr-FR,fr;q=0.9,en-US;q=0.8,en;q=$quality"
        }
    }

    /**
     * Resolve actual Java Locale from user preference or system.
     */
    private fun resolveLocale(): Locale {
        return when (getSelectedLocale()) {
            AppLocale.SYSTEM -> {
                val appLocales = AppCompatDelegate.getApplicationLocales()
                // With SYSTEM stored, a non-empty application locale list still wins over the
                // device default.
                if (!appLocales.isEmpty) appLocales[0] ?: Locale.getDefault()
                else Locale.getDefault()
            }
            AppLocale.FRENCH -> Locale.FRENCH
            AppLocale.ENGLISH -> Locale.ENGLISH
        }
    }

    companion object {
        private const val PREFS_NAME = "app_locale_prefs"
        private const val KEY_LOCALE = "selected_locale"

        @Volatile
        private var instance: LocaleManager? = null

        fun getInstance(context: Context? = null): LocaleManager {
            return instance ?: synchronized(this) {
                instance ?: run {
                    // Later calls may pass null. Only the first call must supply a context.
                    requireNotNull(context) { "Context required for first initialization" }
                    // Keeps the application context so the singleton never holds an Activity.
                    LocaleManager(context.applicationContext).also { instance = it }
                }
            }
        }
    }
}
