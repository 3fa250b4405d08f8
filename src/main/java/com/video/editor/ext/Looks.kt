/*
 * Builds the fixed option lists for the effects, filter and transitions panels, as a new list on
 * each call. Each Option pairs a preview drawable with a name and a prime flag, and only the
 * transitions list marks any option prime. saveInt writes one int preference. resolveConfigPath
 * maps a look's name to a shader asset: "Sepia" gives "filter/sepia.glsl". Lowercasing uses
 * Locale.US, so the device language cannot change the letters of the path.
 */
package com.video.editor.ext

import android.content.Context
import android.preference.PreferenceManager
import com.filter.more.filter.FilterType
import com.video.editor.R
import com.video.editor.view.BottomDialogFragment.Option
import java.util.Locale

/** The press-and-hold effects of the effects panel, in order. */
fun configOptions(): List<Option> = listOf(
        Option(R.drawable.looks_fx_soul, FilterType.SOUL, false),
        Option(R.drawable.looks_fx_shake, FilterType.SHAKE, false),
        Option(R.drawable.looks_fx_flash, FilterType.FLASH, false),
        Option(R.drawable.looks_fx_glitch, FilterType.GLITCH, false),
        Option(R.drawable.looks_fx_zoom, FilterType.ZOOM, false),
        Option(R.drawable.looks_fx_mirror, FilterType.MIRROR, false),
        Option(R.drawable.looks_fx_wave, FilterType.WAVE, false),
        Option(R.drawable.looks_fx_split, FilterType.SPLIT, false))

/** The looks of the filter panel; the first leaves the video as it is. */
fun filterOptions(): List<Option> = listOf(
        Option(R.drawable.looks_filter_original, "Original", false),
        Option(R.drawable.looks_filter_mono, "Mono", false),
        Option(R.drawable.looks_filter_sepia, "Sepia", false),
        Option(R.drawable.looks_filter_vintage, "Vintage", false),
        Option(R.drawable.looks_filter_warm, "Warm", false),
        Option(R.drawable.looks_filter_cool, "Cool", false),
        Option(R.drawable.looks_filter_vivid, "Vivid", false),
        Option(R.drawable.looks_filter_invert, "Invert", false))

/**
 * The transitions panel's options; the first takes the transition off the cut. The prime ones are
 * for those who made the purchase.
 */
fun transitionOptions(): List<Option> = listOf(
        Option(R.drawable.transition_none, "None", false),
        Option(R.drawable.transition_fade, FilterType.FADE, false),
        Option(R.drawable.transition_white, FilterType.WHITE, false),
        Option(R.drawable.transition_slide, FilterType.SLIDE, false),
        Option(R.drawable.transition_zoom_in, FilterType.ZOOM_IN, false),
        Option(R.drawable.transition_blur, FilterType.BLUR, true),
        Option(R.drawable.transition_spin, FilterType.SPIN, true),
        Option(R.drawable.transition_pixelate, FilterType.PIXELATE, true))

/** Keeps a value in the app's default preferences. */
fun saveInt(context: Context, key: String, value: Int) {
    // apply stores the value in memory at once and writes it to disk in the background, so a read
    // right after sees the new value.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply()
}

/** The asset holding a look's fragment shader ("" for no name); FilterType reads it. */
fun resolveConfigPath(filterName: String): String =
        if (filterName.isEmpty()) "" else "filter/" + filterName.lowercase(Locale.US) + ".glsl"
