/*
 * Adapts a PagerState to the plain ScrollableState interface by forwarding scroll-progress, scroll
 * and raw-delta calls to it. A saver stores page, offset fraction and page count so the holder can
 * be rebuilt.
 */
package scrollstate

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.foundation.pager.PagerState

// Scrollable state that delegates every call to a [PagerState].
class ScrollStateHolder(currentPage: Int, currentPageOffsetFraction: Float, pageCount: () -> Int) : ScrollableState {
    /**
     * The getter reads state on each call, so declaring state further down is harmless.
     */
    override val isScrollInProgress: Boolean
        get() = this.state.isScrollInProgress

    val state: PagerState =
        PagerState(
            currentPage,
            currentPageOffsetFraction,
            pageCount,
        )

    override suspend fun scroll(scrollPriority: MutatePriority, block: suspend ScrollScope.() -> Unit) {
        this.state.scroll(scrollPriority, block)
    }

    override fun dispatchRawDelta(delta: Float): Float = this.state.dispatchRawDelta(delta)

    /**
     * Restore casts by position, so it depends on save's list order. The restored page count is
     * the saved number, fixed from then on.
     */
    companion object {
        // Saves current page, page offset fraction and page count.
        val saver: Saver<ScrollStateHolder, *> =
            listSaver(
                save = { listOf(it.state.currentPage, it.state.currentPageOffsetFraction, it.state.pageCount) },
                restore = { ScrollStateHolder(it[0] as Int, it[1] as Float) { it[2] as Int } },
            )
    }
}
