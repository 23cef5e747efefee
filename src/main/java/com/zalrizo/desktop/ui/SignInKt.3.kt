package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalrizo.desktop.BuildConfig
import com.zalrizo.desktop.Devices

// The sign-in screen's body: either a stacked, scrollable column or a split
// laid out on the layout's fixed canvas, with the phone sign-in panel shown
// beside the left panel when requested.


@Composable
private fun signInScreenContent(
    lay: SignInLayout,
    logo: @Composable (Modifier) -> Unit,
    left: @Composable () -> Unit,
    showQr: Boolean,
    appId: String?,
    dev: Devices,
) {
    // Only the split layout shows the version label.
    if (lay.stack) {
        // Stacked composition. Everything flows top-down in one scrollable
        // column, so nothing can be clipped even when the whole thing is
        // taller than the screen.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 60.dp, vertical = 40.dp),
            verticalArrangement = Arrangement.spacedBy(40.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            logo(Modifier)

            left()

            // The column aligns children to Start, so this full-width box is what centres the
            // phone panel.
            if (showQr) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // appId must be non-null whenever showQr is true; otherwise the !! throws here.
                // The same rule applies in the split branch.
                PhoneFirst(appId!!, dev.signedByPhone, lay, false)
            }
        }
    } else {
        // The split is drawn at the layout's fixed size, centred in the
        // window. The logo is top-left, with the split's panels beneath it.
        Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // requiredSize ignores the window's constraints, so a window smaller than lay.w ×
            // lay.h clips the centred canvas on every side instead of shrinking it.
            Box(
                Modifier.requiredSize(lay.w.dp, lay.h.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                logo(Modifier.align(Alignment.TopStart).padding(start = 80.dp, top = 40.dp))

                // The top inset of 112 keeps the panels below the logo, which sits at top 40. The
                // bottom inset of 88 clears the version label at bottom 30.
                Row(
                    Modifier.fillMaxSize().padding(start = 80.dp, top = 112.dp, end = 80.dp, bottom = 88.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The left panel keeps a fixed width; the phone sign-in
                    // panel fills the rest when shown.
                    Box(Modifier.width(640.dp), contentAlignment = Alignment.TopStart) { left() }

                    if (showQr) {
                        Spacer(Modifier.width(64.dp))
                        // The weight takes whatever the row has left. With lay.w = 1280, that is
                        // 1280 − 160 of padding − 640 − 64 = 416 dp.
                        Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                            PhoneFirst(appId!!, dev.signedByPhone, lay, false)
                        }
                    }
                }

                // The app version anchors the bottom-right corner.
                Label(
                    trf("Version %s", ltrPiece(BuildConfig.VERSION_NAME)),
                    Type.xs.copy(color = Pal.ink4, fontSize = 17.sp),
                    Modifier.align(Alignment.BottomEnd).padding(end = 80.dp, bottom = 30.dp),
                )
            }
        }
    }
}
