/*
 * Wraps StallWatch.start in a private function and returns whatever start returns.
 */
package com.zalrizo.desktop.ui

private fun startStallWatch() = StallWatch.start()
