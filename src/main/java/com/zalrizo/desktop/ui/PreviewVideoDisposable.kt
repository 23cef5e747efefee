/*
 * As a DisposableEffectResult, its dispose runs when its effect leaves composition or restarts on
 * changed keys.
 */
package com.zalrizo.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.zalrizo.desktop.play.Previews

/**
 * 释放时通知 [Previews]：该持有者离开预览。
 */
class PreviewVideoDisposable(private val owner: Any) : DisposableEffectResult {
    override fun dispose() {
        Previews.leave(owner)
    }
}
