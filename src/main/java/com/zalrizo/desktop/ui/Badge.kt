package com.zalrizo.desktop.ui

// Badge shown on a poster.
enum class Badge { None, New, Top }
