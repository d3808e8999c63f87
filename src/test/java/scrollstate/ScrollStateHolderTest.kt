/*
 * Checks in plain JUnit that ScrollStateHolder's saver restores the page, offset fraction and page
 * count, and that the holder's scrolls reach its pager state.
 */
package scrollstate

import androidx.compose.foundation.MutatePriority
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScrollStateHolderTest {
  @Test
  fun saverRoundTripsPageOffsetAndCount() {
    @Suppress("UNCHECKED_CAST")
    val saver = ScrollStateHolder.saver as Saver<ScrollStateHolder, Any>
    // SaverScope { true } accepts every value as saveable; the holder starts at page 3, offset
    // 0.25, with 7 pages.
    val saved = with(saver) { SaverScope { true }.save(ScrollStateHolder(3, 0.25f) { 7 }) }!!
    val restored = saver.restore(saved)!!
    assertEquals(3, restored.state.currentPage)
    assertEquals(0.25f, restored.state.currentPageOffsetFraction)
    assertEquals(7, restored.state.pageCount)
  }

  @Test
  fun scrollingGoesToThePagerState() = runBlocking {
    val holder = ScrollStateHolder(0, 0f) { 4 }
    // The pager state holds every scroll until its first layout, and so must the holder.
    val scroll = launch(start = CoroutineStart.UNDISPATCHED) { holder.scroll(MutatePriority.UserInput) { scrollBy(10f) } }
    assertTrue(scroll.isActive)
    // runBlocking waits for its children, so the still-suspended scroll is cancelled; otherwise
    // the test would never end.
    scroll.cancel()
  }
}
