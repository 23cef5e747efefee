package com.zalrizo.desktop.play

/**
 * Constant false, so any code guarded by it never runs.
 */
private const val SCREEN_CHECK = false

/** The one sound chain every playback path builds. [downmixTo]: null = keep
 *  the source's channel layout, otherwise the channel layout to downmix to
 *  (e.g. "stereo"). [night] puts a compressor ahead of the limiter. */
fun soundChain(night: Boolean, downmixTo: String?): String {
    // The trailing comma chains the compressor into the limiter inside one lavfi graph.
    val comp = if (night) "acompressor=threshold=0.1:ratio=4:attack=20:release=250:makeup=2.5:knee=2.8," else ""
    val limit = "alimiter=limit=0.97:attack=5:release=50:level=0"
    val body = "lavfi=[$comp$limit]"
    // Downmixing comes first so the limiter works on the final channel layout.
    return if (downmixTo != null) "format=channels=[$downmixTo],$body" else body
}
