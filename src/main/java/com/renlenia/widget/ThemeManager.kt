/*
 * Keeps a fixed catalogue of themes and remembers the user's chosen theme id in the
 * "theme_settings" shared preferences. save writes an id, and current reads it back and resolves
 * it through themeOf. themeOf returns DEFAULT for a null or unrecognised id, so callers always get
 * a usable ThemeDef. The catalogue holds DEFAULT, which is not premium, followed by five premium
 * themes.
 */
package com.renlenia.widget

import android.content.Context

object ThemeManager {
    /**
     * Preference file name; save and current must use the same name so that they share one store.
     */
    private const val PREFS = "theme_settings"
    private const val KEY_THEME_ID = "theme_id"

    // 默认主题：用 widget_* 的配色
    val DEFAULT = ThemeDef(
        "default", "系统默认", false,
        R.drawable.bg_widget,
        R.color.widget_text_primary,
        R.color.widget_text_restricted,
        R.color.widget_text_free,
        R.color.widget_text_secondary,
        R.color.widget_dot_active,
        R.color.widget_dot_inactive,
        R.color.badge_trial,
        R.drawable.bg_page_default, R.drawable.bg_card_default, R.color.body_default
    )

    /**
     * themeOf returns the first entry whose id matches, so each id here must stay unique. DEFAULT
     * is listed here as well as used as the fallback, so it can also be picked by its own id
     * "default".
     */
    val THEMES = listOf(
        DEFAULT,
        ThemeDef("gold", "黑金奢华", true, R.drawable.bg_theme_gold,
            R.color.theme_gold_title, R.color.theme_gold_restricted, R.color.theme_gold_free,
            R.color.theme_gold_sub, R.color.theme_gold_dot_on, R.color.theme_gold_dot_off,
            R.color.theme_gold_accent,
            R.drawable.bg_page_gold, R.drawable.bg_card_gold, R.color.theme_gold_body),
        ThemeDef("aurora_purple", "极光·紫粉", true, R.drawable.bg_theme_aurora_purple,
            R.color.theme_aurora_purple_title, R.color.theme_aurora_purple_restricted, R.color.theme_aurora_purple_free,
            R.color.theme_aurora_purple_sub, R.color.theme_aurora_purple_dot_on, R.color.theme_aurora_purple_dot_off,
            R.color.theme_aurora_purple_accent,
            R.drawable.bg_page_aurora_purple, R.drawable.bg_card_aurora_purple, R.color.theme_aurora_purple_body),
        ThemeDef("aurora_blue", "极光·蓝绿", true, R.drawable.bg_theme_aurora_blue,
            R.color.theme_aurora_blue_title, R.color.theme_aurora_blue_restricted, R.color.theme_aurora_blue_free,
            R.color.theme_aurora_blue_sub, R.color.theme_aurora_blue_dot_on, R.color.theme_aurora_blue_dot_off,
            R.color.theme_aurora_blue_accent,
            R.drawable.bg_page_aurora_blue, R.drawable.bg_card_aurora_blue, R.color.theme_aurora_blue_body),
        ThemeDef("aurora_sunset", "极光·日落", true, R.drawable.bg_theme_aurora_sunset,
            R.color.theme_aurora_sunset_title, R.color.theme_aurora_sunset_restricted, R.color.theme_aurora_sunset_free,
            R.color.theme_aurora_sunset_sub, R.color.theme_aurora_sunset_dot_on, R.color.theme_aurora_sunset_dot_off,
            R.color.theme_aurora_sunset_accent,
            R.drawable.bg_page_aurora_sunset, R.drawable.bg_card_aurora_sunset, R.color.theme_aurora_sunset_body),
        ThemeDef("leather", "皮革木纹", true, R.drawable.bg_theme_leather,
            R.color.theme_leather_title, R.color.theme_leather_restricted, R.color.theme_leather_free,
            R.color.theme_leather_sub, R.color.theme_leather_dot_on, R.color.theme_leather_dot_off,
            R.color.theme_leather_accent,
            R.drawable.bg_page_leather, R.drawable.bg_card_leather, R.color.theme_leather_body)
    )

    /**
     * For example, themeOf("gold") returns the gold entry, while themeOf(null) or themeOf("neon")
     * finds no equal id and falls back to DEFAULT.
     */
    fun themeOf(id: String?): ThemeDef = THEMES.firstOrNull { it.id == id } ?: DEFAULT

    /**
     * When no theme has ever been saved, getString returns null, and this resolves to DEFAULT.
     */
    fun current(ctx: Context): ThemeDef {
        val id = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_THEME_ID, null)
        return themeOf(id)
    }

    /**
     * The id is stored unchecked: an id that is not in THEMES is saved as given, but current will
     * then resolve it to DEFAULT.
     */
    fun save(ctx: Context, themeId: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_THEME_ID, themeId).apply()
    }
}
