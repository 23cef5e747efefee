/*
 * Names four home-screen layout styles, with no data or behaviour attached.
 */
package com.zalrizo.desktop.ui

enum class HomeStyle { Combined, Tiles, SideMenu, Icons }
