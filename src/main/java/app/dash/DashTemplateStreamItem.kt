package app.dash

import app.manifest.types.ManifestType2

/**
 * The stream item of a SegmentTemplate as the manifest hash parser reads it.
 */
class DashTemplateStreamItem(
    sourceUrl: String,
    manifestType: ManifestType2,
    attributes: Map<String, String>,
    basePathUrl: String,
    mediaTemplate: MediaTemplate,
    initializationTemplate: MediaTemplate?
) : DashMultiStreamItem(sourceUrl, manifestType, attributes, basePathUrl, mediaTemplate, initializationTemplate)
