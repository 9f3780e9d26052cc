package calendarutil

import com.alletia.meemo.appwidget.calendar.CalendarWidgetCell
import com.alletia.meemo.utils.MMKVUtil

/**
 * The day a calendar widget instance has selected, kept per widget id as "index:cellId"; with none
 * kept (or when it is no longer in the cells) the cell of today, else the one the server marks, else
 * the first.
 */
object CellSelector {
    private fun key(appWidgetId: Int) = "calendar_selected_$appWidgetId"

    fun setSelectedIndex(appWidgetId: Int, index: Int, cellId: Long) {
        MMKVUtil.encodeString(key(appWidgetId), "$index:$cellId")
    }

    fun clearSelectedIndex(appWidgetId: Int) {
        MMKVUtil.encodeString(key(appWidgetId), "")
    }

    fun selectIndex(appWidgetId: Int, cells: List<CalendarWidgetCell>): Int {
        val saved = MMKVUtil.decodeString(key(appWidgetId)).split(':')
        val index = saved.getOrNull(0)?.toIntOrNull()
        val cellId = saved.getOrNull(1)?.toLongOrNull()
        if (index != null && cells.getOrNull(index)?.id == cellId) return index
        val today = cells.indexOfFirst { it.id == CalendarDates.todayId() }
        if (today >= 0) return today
        return cells.indexOfFirst { it.isSelected }.coerceAtLeast(0)
    }
}
