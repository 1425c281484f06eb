package com.taltevio.callsync.ui

import java.util.Calendar

enum class FollowUp(val label: String) {
    IN_AN_HOUR("In an hour"),
    TOMORROW("Tomorrow, 10am"),
    IN_THREE_DAYS("In 3 days"),
    NEXT_WEEK("Next week");

    /**
     * Epoch millis for this choice counted from now; every choice but IN_AN_HOUR lands on 10:00 of
     * the target day.
     */
    fun at(): Long {
        val c = Calendar.getInstance()
        when (this) {
            IN_AN_HOUR -> c.add(Calendar.HOUR_OF_DAY, 1)
            TOMORROW -> { c.add(Calendar.DAY_OF_YEAR, 1); c.set(Calendar.HOUR_OF_DAY, 10); c.set(Calendar.MINUTE, 0) }
            IN_THREE_DAYS -> { c.add(Calendar.DAY_OF_YEAR, 3); c.set(Calendar.HOUR_OF_DAY, 10); c.set(Calendar.MINUTE, 0) }
            NEXT_WEEK -> { c.add(Calendar.DAY_OF_YEAR, 7); c.set(Calendar.HOUR_OF_DAY, 10); c.set(Calendar.MINUTE, 0) }
        }
        c.set(Calendar.SECOND, 0)
        return c.timeInMillis
    }
}
