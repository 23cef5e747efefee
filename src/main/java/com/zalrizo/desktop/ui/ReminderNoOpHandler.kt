/*
 * Accepts a reminder and ignores it, returning Unit each time.
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.Reminder

private object ReminderNoOpHandler : (Reminder) -> Unit {
    override fun invoke(reminder: Reminder) = Unit
}
