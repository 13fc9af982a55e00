package ru.solnenex.klee.widgets

import android.content.Context
import ru.solnenex.klee.R

/**
 * Палитра стикеров и выбор по дню цвета записки и Додоко для «Фразы дня».
 */
internal object StickerPaint {

    private val colors = mapOf(
        "pink" to R.color.space_sticker_pink,
        "sky" to R.color.space_sticker_sky,
        "yellow" to R.color.space_sticker_yellow,
        "mint" to R.color.space_sticker_mint,
        "lilac" to R.color.space_sticker_lilac,
        "orange" to R.color.space_sticker_orange,
    )

    /**
     * Order decides which colour a day gets. Every name must be a key of colors, or it silently
     * becomes pink.
     */
    private val phraseColors = listOf("yellow", "pink", "mint", "sky", "lilac", "orange")

    private val dodoco = listOf(
        R.drawable.sticker_dodoco_cheer_bomb,
        R.drawable.sticker_dodoco_happy_clover,
        R.drawable.sticker_dodoco_love_flower,
        R.drawable.sticker_dodoco_happy_music,
        R.drawable.sticker_dodoco_happy_wizard,
        R.drawable.sticker_dodoco_cheer_jump,
    )

    /**
     * An unknown name falls back to pink instead of throwing.
     */
    fun color(context: Context, name: String): Int =
        context.getColor(colors[name] ?: R.color.space_sticker_pink)

    /** Цвет записки на этот день. */
    fun phraseColor(context: Context, day: String): Int =
        color(context, phraseColors[WidgetLayout.dailyPick(day, phraseColors.size)])

    /**
     * Додоко на этот день — со смещением 7, а не тем же номером, что у цвета
     * записки.
     */
    fun phraseDodoco(day: String): Int =
        dodoco[WidgetLayout.dailyPick(day, dodoco.size, 7)]
}
