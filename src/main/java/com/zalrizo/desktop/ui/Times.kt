package com.zalrizo.desktop.ui

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Formats timestamps as clock times, honouring the 12/24-hour setting. */
internal object Times {
  /** Whether times are shown in 24-hour format. */
  var h24: Boolean = true

  /**
   * Formats epoch millis in the JVM default time zone; a new formatter each call, since
   * SimpleDateFormat is not thread-safe.
   */
  fun hm(ms: Long): String {
    val out = SimpleDateFormat(if (h24) "HH:mm" else "h:mm a", Locale.US).format(Date(ms))
    // ltrPiece keeps the text left-to-right inside right-to-left layouts.
    return ltrPiece(out)
  }

  /** True unless the default locale's short time pattern lacks an hour-of-day field. */
  fun systemIs24(): Boolean =
      (DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()) as? SimpleDateFormat)
          ?.toPattern()
          ?.contains('H') != false
}
