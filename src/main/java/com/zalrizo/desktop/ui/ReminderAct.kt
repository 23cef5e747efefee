package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.Reminder

// Process-wide action for watching a reminder; a no-op until something sets it.
internal object ReminderAct { var watch: (Reminder) -> Unit = {} }
