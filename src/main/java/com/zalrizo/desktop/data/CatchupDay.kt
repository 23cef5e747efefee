package com.zalrizo.desktop.data

import java.time.LocalDate

/** One local day in the catch-up day picker: [start, end) in epoch seconds, from local
 *  midnight to the next local midnight in the zone it was built for. */
data class CatchupDay(val date: LocalDate, val start: Long, val end: Long)
