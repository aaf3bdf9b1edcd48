package app.dash

import java.util.Locale

/**
 * The media or initialization attribute of a SegmentTemplate. Building a URL fills in the identifiers
 * $RepresentationID$, $Number$, $Bandwidth$ and $Time$ (the last three may carry a width, as in $Number%05d$)
 * and turns $$ into a dollar sign; "seg-$Number%03d$.m4s" with number 7 gives "seg-007.m4s".
 */
class MediaTemplate private constructor(val template: String) {

    /**
     * The URL of one segment, relative to the base URL of its representation as the template usually is.
     */
    fun buildUri(representationId: String, segmentNumber: Long, bandwidth: Int, time: Long): String =
        identifier.replace(template) { match ->
            val format = match.groupValues[2].ifEmpty { "%01d" }
            when (match.groupValues[1]) {
                "RepresentationID" -> representationId
                "Number" -> String.format(Locale.US, format, segmentNumber)
                "Bandwidth" -> String.format(Locale.US, format, bandwidth)
                "Time" -> String.format(Locale.US, format, time)
                else -> "$"
            }
        }

    override fun toString(): String = template

    companion object {
        private val identifier = Regex("\\$(RepresentationID|Number|Bandwidth|Time)?(%0[0-9]+d)?\\$")

        @JvmStatic
        fun create(template: String): MediaTemplate = MediaTemplate(template)
    }
}
