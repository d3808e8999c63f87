package app.device

import java.io.File
import java.util.Comparator

// Orders files by last-modified time, oldest first.
class LastModifiedComparator : Comparator<File> {
  /**
   * Equal times give 0, and the stable sortedWith keeps their listing order.
   */
  override fun compare(a: File, b: File): Int = a.lastModified().compareTo(b.lastModified())
}
