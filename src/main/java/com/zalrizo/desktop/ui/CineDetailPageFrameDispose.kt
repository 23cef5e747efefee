/*
 * Disposable-effect cleanup that resets the shared NavScroll.scrolled flag to false.
 */
package com.zalrizo.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

class CineDetailPageFrameDispose : DisposableEffectResult {
    public override fun dispose() { NavScroll.scrolled = false }
}
