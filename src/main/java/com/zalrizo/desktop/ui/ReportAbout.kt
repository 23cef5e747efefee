package com.zalrizo.desktop.ui

// What is behind a Report-a-problem dialog.
data class ReportAbout(val what: String, val stream: Int, val name: String, val error: String? = null)
