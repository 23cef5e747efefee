/*
 * Private wrapper that passes the list of names unchanged to warmLiveTv.
 */
package com.zalrizo.desktop.ui

private fun warmLiveTvFor(names: List<String>) = warmLiveTv(names)
