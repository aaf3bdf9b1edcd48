/*
 * A stream item variant whose copy constructor rebuilds the base fields and then takes indexes,
 * duration, time offset and time shift through copyFrom.
 */
package app.dash

import app.manifest.types.ManifestType2

class DashSingleStreamItem(
    sourceUrl: String,
    manifestType: ManifestType2,
    attributes: Map<String, String>,
    basePathUrl: String

) : DashStreamItem(
    sourceUrl = sourceUrl,
    manifestType = manifestType,
    attributes = attributes,
    basePathUrl = basePathUrl) {

    constructor(copy: DashSingleStreamItem) : this(
        sourceUrl = copy.sourceUrl,
        manifestType = copy.manifestType,
        attributes = copy.attributes.toMutableMap(),
        basePathUrl = copy.basePathUrl
    ){
        this.copyFrom(copy)
    }

    override fun addSegment(representation: DashRepresentation, offset : Long) {
    }
}
