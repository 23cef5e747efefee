package com.zalrizo.desktop.ui

/** A dónde lleva el botón de cada tema. */
internal enum class HelpGo {
    /**
     * Each topic's button target; a Guide points to exactly one of these.
     */
    Channels, Countries, Live, ProfilePick, Profiles, Parental, Adult, Server, Subtitles, Account, WhatsApp, Player, Series,
}
