package com.zalrizo.desktop.ui

// Default content type for row items: none.
val ScrollRowNoKey: (Any?) -> Any? = { null }
