/*
 * Holds the in-app release notes and decides whether to show them. NOTES is a fixed list of News
 * entries, each made of an id, a title and Triple items of a key string, heading and body.
 * pending() returns the last entry only when its id is above the one the user last saw.
 */
package com.zalrizo.desktop.ui

/**
 * With ids 2 and 3, CURRENT is 3. pending(2) and pending(0) both return entry 3 only, while
 * pending(3) or higher returns null. CURRENT needs NOTES to be non-empty, because last() throws on
 * an empty list.
 */
object WhatsNew {
    /** Release notes, oldest first; the last entry is the newest release. */
    val NOTES: List<News> = listOf(
        News(
            2,
            "Your channels, your way",
            listOf(
                Triple("list", "Your channel list, your way",
                    "By category, with 4K and the US first. Put your countries first in Settings, Manage channels."),
                Triple("episodes", "Episodes with pictures, and Skip intro",
                    "The player shows each episode with its picture and story. Skip intro jumps past the opening."),
                Triple("bell", "Reminders and Watch from the start",
                    "Set a reminder in the TV guide. On channels with catch-up, restart the programme that is on."),
                Triple("refresh", "Updates inside the app",
                    "A new version arrives by itself. No more installer to run."),
                Triple("help", "How to use",
                    "Short guides for everything, at the top right of the window."),
            ),
        ),
        News(
            3,
            "Easier sign-in, your lists everywhere",
            listOf(
                Triple("tv", "Sign in with your phone",
                    "Scan the QR code on a new TV with your phone, or type its App ID on your account page."),
                Triple("refresh", "Your lists on every device",
                    "Favourites, Continue watching and profiles follow you to every device on the same login."),
                Triple("globe", "11 languages",
                    "Choose yours in Settings, or let the app follow your device's language."),
                Triple("flag", "Only my countries",
                    "Show only the countries you picked in Live TV. Turn it on in My countries."),
            ),
        ),
    )

    /** The version this build ships notes for. */
    val CURRENT: Int = NOTES.last().id

    /** What to show for a user who last saw [seen]. Null = nothing new. */
    fun pending(seen: Int): News? = NOTES.lastOrNull()?.takeIf { it.id > seen }
}
