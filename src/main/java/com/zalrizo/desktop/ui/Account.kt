/*
 * Draws the Account tab from session.account and session.devices, and places a renewal order for a
 * picked plan. Three remembered states, result, error and busy, connect the plan pills to
 * renewRequest. A tap sets busy and clears error, then a coroutine in the screen's scope hands all
 * three states to renewRequest to fill in. The order line and the Pay now pill are drawn from
 * result, and the red line from error. With no account, only the App ID line shows, followed by
 * any plans Server.plansOf returns for null.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Log
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Server
import kotlinx.coroutines.launch

/** The Account tab: the account and its plan, renewal plans, this computer's App ID, sign out. */
@Composable
fun AccountScreen(session: Session) {
    val a = session.account
    val scope = rememberCoroutineScope()
    val result = remember { mutableStateOf<Server.RenewResult?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(horizontal = Cj.pad).verticalScroll(rememberScrollState())) {
        Column(Modifier.width(720.dp)) {
            // With no account, the four account lines are left out and the App ID line stands
            // alone; it is drawn with last = true, so SetLine puts no divider under it.
            if (a != null) {
                SetLine("Account", a.account)
                SetLine("Plan", if (a.trial) trf("%s (trial)", a.plan) else a.plan)
                SetLine("Screens", a.screens.toString())
                SetLine("Ends", a.expires + (a.daysLeft?.let { " · " + trf("%d days left", it) } ?: ""))
            }
            SetLine("App ID", session.devices.appId ?: "", last = true)
        }
        val plans = Server.plansOf(a)
        if (plans.isNotEmpty()) {
            Spacer(Modifier.height(24.dp))
            Label("Renew", Type.lg)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // A pill shows as selected when the last renewal result names its plan id; a tap
                // is ignored while busy is set or when the prefs hold no token, so taps don't
                // start a second request while one is marked as running.
                for (p in plans) Pill(trf("%s · %s", p.label, p.total), selected = result.value?.plan == p.id) {
                    val token = session.prefs.token
                    if (!busy.value && token != null) {
                        busy.value = true; error.value = null
                        scope.launch { renewRequest(token, p, result, error, busy) }
                    }
                }
            }
        }
        result.value?.let { r ->
            Spacer(Modifier.height(14.dp))
            Label(trf("Order %s: %s to pay", r.orderId, r.total), Type.md)
            // The Pay now pill appears only when the order came back with a non-empty payment URL.
            if (r.payUrl.isNotEmpty()) { Spacer(Modifier.height(8.dp)); Pill("Pay now", primary = true) { openInBrowser(r.payUrl) } }
        }
        error.value?.let { Spacer(Modifier.height(10.dp)); Label(it, Type.sm.copy(color = Pal.redSoft), lines = 2) }
        Spacer(Modifier.height(24.dp))
        Pill("Sign out", icon = "exit", onClick = SessionSignOutAction(session))
    }
}

/** Opens [url] in the system browser; nothing happens where no browser can be reached. */
fun openInBrowser(url: String) {
    // Desktop.getDesktop() and browse() throw where the platform has no desktop or browse support;
    // runCatching turns that into a warning in the log instead of a crash.
    runCatching { java.awt.Desktop.getDesktop().browse(java.net.URI(url)) }
        .onFailure { Log.w("shell", "no browser for $url: ${it.message}") }
}
