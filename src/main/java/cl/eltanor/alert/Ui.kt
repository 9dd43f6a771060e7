/*
 * Builds the app's dark-themed widgets in code: colours, dp conversion, text views, rows, titled
 * cards and rounded buttons with a press ripple. Every builder returns a ready view for the caller
 * to add. card and bigButton also set their own layout params. padForSystemBars takes the view's
 * padding at call time as the base it adds insets to.
 */
package cl.eltanor.alert

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** Colores y piezas de interfaz construidas en código. */
object Ui {
    /** Fondo oscuro de la app. */
    val BG = Color.rgb(0x12, 0x16, 0x1C)
    /** Fondo de las tarjetas, algo más claro que [BG]. */
    private val CARD = Color.rgb(0x1E, 0x24, 0x2C)
    /**
     * Main text colour, also used for every button label.
     */
    val TEXT = Color.rgb(0xEE, 0xF1, 0xF4)
    /**
     * Secondary text colour, used for card titles.
     */
    val MUTED = Color.rgb(0x9A, 0xA4, 0xAE)
    /**
     * Also strokes the minimap quad on the monitor overlay.
     */
    val GREEN = Color.rgb(0x1E, 0x8E, 0x4E)
    private val BUTTON = Color.rgb(0x34, 0x3E, 0x4A)

    /** dp → píxeles. */
    fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    /** Texto de [sizeSp] sp, en negrita si [bold]. */
    fun text(context: Context, text: String, sizeSp: Float, bold: Boolean = false, color: Int = TEXT) =
        TextView(context).apply {
            this.text = text
            textSize = sizeSp
            setTextColor(color)
            // Passing the current typeface keeps its family and only adds bold.
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    /** Parámetros de [LinearLayout], con [weight] para repartir el espacio sobrante. */
    fun lp(width: Int, height: Int, weight: Float = 0f) = LinearLayout.LayoutParams(width, height, weight)

    /** Fila horizontal centrada verticalmente. */
    fun row(context: Context, vararg views: View) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        views.forEach { addView(it) }
    }

    /** Bloque vertical con título, sobre un fondo algo más claro. */
    fun card(context: Context, title: String, vararg views: View) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        val p = dp(context, 14)
        setPadding(p, p, p, p)
        background = GradientDrawable().apply {
            setColor(CARD)
            cornerRadius = dp(context, 12).toFloat()
        }
        // Preset params give each card full width and a 12 dp gap below. A vertical parent uses
        // them when the card is added without its own params.
        layoutParams = lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(context, 12)
        }
        // The title is smaller, bold and muted, with 8 dp of space before the content.
        addView(text(context, title, 12f, bold = true, color = MUTED).apply { setPadding(0, 0, 0, dp(context, 8)) })
        views.forEach { addView(it) }
    }

    /** Botón gris de tamaño normal. */
    fun smallButton(context: Context, label: String, onClick: () -> Unit) =
        button(context, label, BUTTON, 14f, onClick)

    /** Botón principal a todo el ancho, del color [color]. */
    fun bigButton(context: Context, label: String, color: Int, onClick: () -> Unit) =
        button(context, label, color, 18f, onClick).apply {
            // Fixed 56 dp height at full width; button itself sets no params.
            layoutParams = lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 56))
        }

    private fun button(context: Context, label: String, color: Int, sizeSp: Float, onClick: () -> Unit) =
        Button(context).apply {
            text = label
            textSize = sizeSp
            setTextColor(TEXT)
            // Keeps labels as written instead of the platform's default upper case for buttons.
            isAllCaps = false
            // The ripple lightens the button while it is pressed.
            background = RippleDrawable(
                ColorStateList.valueOf(Color.argb(90, 255, 255, 255)),
                GradientDrawable().apply {
                    setColor(color)
                    cornerRadius = dp(context, 8).toFloat()
                },
                null,
            )
            setOnClickListener { onClick() }
        }

    /** Suma a [view] el relleno de las barras del sistema, además del que ya tiene. */
    @Suppress("DEPRECATION")
    fun padForSystemBars(view: View) {
        // The original padding is captured once, so every inset dispatch adds to the same base
        // instead of stacking on the last result: a 30 px top with a 60 px status bar always gives
        // 90 px, however often insets arrive.
        val l = view.paddingLeft
        val t = view.paddingTop
        val r = view.paddingRight
        val b = view.paddingBottom
        view.setOnApplyWindowInsetsListener { v, insets ->
            v.setPadding(
                l + insets.systemWindowInsetLeft,
                t + insets.systemWindowInsetTop,
                r + insets.systemWindowInsetRight,
                b + insets.systemWindowInsetBottom,
            )
            // The insets are returned unchanged.
            insets
        }
    }
}
