/*
 * Enumerates the settings sections, each with a display label, an icon key, a one-line subtitle
 * and a space-separated string of extra words. The words go beyond the label and subtitle, for
 * example both "colour" and "color" under Subtitles.
 */
package com.zalrizo.desktop.ui

/* Settings */

internal enum class Part(val label: String, val icon: String, val sub: String, val words: String) {
    /**
     * Declaration order fixes each constant's ordinal and its place in entries, from Player first
     * to Out last, so reordering these lines changes both.
     */
    Player("Player", "play", "Live TV, films and series",
        "picture size fit fill stretch skip seconds next episode countdown audio language skip intro opening credits"),
    Subtitles("Subtitles", "subs", "How subtitles look in films and series",
        "subtitles size colour color yellow white box language"),
    Keys("Keyboard & mouse", "keyboard", "Every shortcut of the app, and what the mouse does",
        "keyboard mouse shortcut keys full screen double click wheel volume back f11"),
    Profiles("Profiles", "account", "Up to 5 people, each with their own favourites, Continue watching and My List.",
        "profile who is watching kids lock face"),
    /**
     * This is the only icon key written with a prefix, as g:adult, unlike the bare keys of the
     * other constants.
     */
    Adult("Adult content", "g:adult", "Shown or hidden on each profile. Kids profiles never see it.",
        "adult adults 18 18+ xxx for adults show hide content parental controls"),
    Parental("Parental PIN", "lock", "A PIN for adult content and for locked profiles",
        "pin code parental controls lock profile lock password"),
    Channels("Manage channels", "list", "How Live TV lists the channels, your countries first, and the groups this profile hides",
        "hide groups channels manage sort channels country category countries my countries first order live tv opens on last channel guide"),
    Server("Server", "server", "Which server this computer uses", "server main backup vpn auto"),
    Start("Language and clock", "globe", "The app's language and how times are written",
        "language english french spanish français español clock 12 24 hour"),
    App("About and updates", "info", "Updates, the lists and this computer", "about update version refresh"),
    /**
     * The last constant ends with a trailing comma, which Kotlin accepts before the enum's closing
     * brace.
     */
    Out("Sign out", "exit",
        "This computer forgets the login and the lists. Favourites and profiles stay on this computer.",
        "sign out log out logout leave account"),
}
