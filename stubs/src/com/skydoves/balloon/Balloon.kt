// Stand-in for the Balloon library's tooltip with the shrunk members the app calls (c = its builder,
// f = its body window, b = the can-show check): a PopupWindow holding a text view styled by the options.
package com.skydoves.balloon

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import bubble.BubbleOptions

/**
 * Shows the options' text in a PopupWindow; unlike the Balloon library, which draws an arrow
 * toward the anchor and plays the chosen show animation, this stub ignores the arrow and animation
 * options.
 */
class Balloon(context: Context, @JvmField val c: BubbleOptions, marker: Any?) {
    @JvmField
    val f: PopupWindow
    private val autoDismiss = Runnable { f.dismiss() }
    private var anchor: View? = null

    init {
        val text = TextView(context)
        text.text = c.text
        text.setTextColor(c.textColor)
        text.setPadding(c.paddingLeft, c.paddingTop, c.paddingRight, c.paddingBottom)
        text.background = GradientDrawable().apply {
            setColor(c.backgroundColor)
            cornerRadius = c.cornerRadius
        }
        val width = if (c.widthRatio > 0f) (context.resources.displayMetrics.widthPixels * c.widthRatio).toInt() else size(c.width)
        f = PopupWindow(text, width, size(c.height))
        f.isOutsideTouchable = c.dismissWhenTouchOutside
        c.clickListener?.let { listener -> text.setOnClickListener { listener.onBubbleClick(it) } }
        c.lifecycleOwner?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) f.dismiss()
        })
    }

    private fun size(spec: Int) = if (spec == Int.MIN_VALUE) ViewGroup.LayoutParams.WRAP_CONTENT else spec

    fun b(anchor: View): Boolean = !f.isShowing && anchor.isAttachedToWindow

    fun scheduleAutoDismiss(anchor: View) {
        if (c.autoDismissDuration > 0) {
            this.anchor = anchor
            anchor.postDelayed(autoDismiss, c.autoDismissDuration)
        }
    }

    fun cancelAutoDismiss() {
        anchor?.removeCallbacks(autoDismiss)
    }
}
