package com.zalrizo.desktop.data

/** An App ID as it is shown and read aloud: groups of three characters, "K7Q 49M 2XA". */
fun appIdText(appId: String): String = appId.chunked(3).joinToString(" ")
