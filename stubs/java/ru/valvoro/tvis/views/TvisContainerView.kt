// Stand-in for the Tvis interactive-ad SDK (ru.valvoro.tvis), an ad service no registry serves:
// the view the interactive ads are laid over the video in. The stand-in shows no ads, so it stays
// an empty layer.
package ru.valvoro.tvis.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class TvisContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** The video's size, by which the ads would be placed; with no ads there is nothing to place. */
    fun setVideoResolution(width: Int, height: Int, mode: Int) {
    }
}
