package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.internal.impl.manifeststream.AlternateStream
import com.briridor.virtuososdk.internal.impl.manifeststream.AudioStream
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestStream
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestType
import com.briridor.virtuososdk.internal.impl.manifeststream.VariantVideoStream
import com.briridor.virtuososdk.internal.impl.manifeststream.VideoStream
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile

/**
 * Base class for selecting variant streams based on metadata specified within the
 * associated asset
 *
 * @property asset the associated asset for which variants should be selected
 * @property observer the observer of the HLS tags and attributes within the parsed playlist
 * @property checkResolution flag to indicate that resolution should be considered when selecting
 *                           streams
 */
internal abstract class BaseHlsStreamSelector(
        val asset: IEngVSegmentedFile,
        val observer:HlsPlaylistHandler,
        val checkResolution: Boolean,
        val isAllowVideoless: Boolean = false,
        val rankOffset: Int = 0
) {

    /**
     * the list of [ManifestStream] objects from which to select
     */
    lateinit var streamItems:List<ManifestStream>

    /**
     * flag set when a stream is not accepted based on the resolution specified within the asset's metadata
     */
    var resolutionMismatch = false
        private set

    /**
     * flag set when a stream is not accepted based on the codecs specified within the asset's metadata
     */
    var codecMismatch = false
        private set

    /**
     * flag set when a stream is accepted based on the resolution specified within the asset's metadata
     */
    var resolutionMatch = false
        private set

    /**
     * flag set when a stream is accepted based on the codecs specified within the asset's metadata
     */
    var codecMatch = false
        private set

    /**
     * list of group IDs corresponding to audio streams for which variants will be considered
     * based on the language specified within the metadata
     */
    val acceptedAudioGroups = mutableSetOf<String>()

    /**
     * Determine if the given stream is selectable based on the metadata, the top-level manifest
     * tags and the attributes within the stream's information. If the stream does not contain
     * relevant data, it is acceptable. If it contains data which does not match a rendition
     * specified in the metadata it is not acceptable.
     *
     * @param streamItem the [ManifestStream] under consideration
     *
     * @return true if the stream is acceptable, false if not
     */
    fun isStreamAcceptable(streamItem:ManifestStream):Boolean {
        // Each check starts out passing, so a stream without a codecs, resolution or audio
        // attribute is never rejected on that ground.
        var codecsOK = true
        // Match and mismatch flags are only set here and only cleared by resetFlags, so they build
        // up across calls until it runs.
        val codecs = streamItem.attributes["codecs"]
        if (codecs != null) {
            if (!observer.hasTag(codecs)) {
                codecsOK = false
                codecMismatch = true
            } else {
                codecMatch = true
            }
        }
        var videoOK = true
        // With checkResolution on, a stream that has no resolution attribute still counts as a
        // resolution match.
        if (checkResolution) {
            val resAttr = streamItem.attributes["resolution"]
            if (resAttr != null && !observer.hasAttribute(resAttr)) {
                videoOK = false
                resolutionMismatch = true
            } else {
                resolutionMatch = true
            }
        }
        var audioOK = true
        // A stream naming an audio group passes only if that group is already accepted. With no
        // accepted groups, every stream naming one is rejected.
        streamItem.attributes["audio"]?.apply {
            if (this !in acceptedAudioGroups)
                audioOK = false
        }
        return codecsOK && videoOK && audioOK
    }

    /**
     * Select the video streams based on the previous calculation
     *
     * @param acceptedVideoStreams the [VariantVideoStream] items which meet the metadata criteria
     *
     * @return the list of acceptable [VideoStream] objects
     */
    fun selectVideoStreams(acceptedVideoStreams:List<VariantVideoStream>):List<VideoStream> {
        val finalStreams = mutableListOf<VideoStream>()
        val uriLookup = acceptedVideoStreams.associateBy { it.sourceUrl }
        // Walks streamItems rather than the accepted list, so results keep manifest order and
        // every entry sharing an accepted sourceUrl is included.
        streamItems.forEach {
            if (it is VariantVideoStream) {
                if (it.manifestType == ManifestType.ManifestTypeBitrate) {
                    if (uriLookup.containsKey(it.sourceUrl)) {
                        val vMaster = uriLookup[it.sourceUrl]
                        // This repeats the acceptability check, so the match and mismatch flags
                        // are updated again here.
                        if (vMaster != null && isStreamAcceptable(it)) {
                            if (vMaster.resolution != it.resolution) {
                                it.linkToMaster(vMaster)
                            }
                            it.enabled = true
                            finalStreams.add(it)
                        }
                    }
                }
            }
        }
        return finalStreams
    }

    /**
     * Clears only the four match flags; acceptedAudioGroups is left untouched.
     */
    fun resetFlags() {
        resolutionMismatch = false
        codecMismatch = false
        resolutionMatch = false
        codecMatch = false
    }

    /**
     * Determine which of the additional renditions (audio, subtitles, CC) are to be enabled based on the
     * metadata.
     *
     * @param acceptedVideoStreams the [VideoStream] objects corresponding to the video streams
     *                             which contains group IDs for the renditions
     */
    fun markRenditionsSelected(acceptedVideoStreams:List<VideoStream>) {
        val validSubtitles = mutableSetOf<String>()
        val validCcs = mutableSetOf<String>()
        val validAudio = mutableSetOf<String>()
        // Empty group names are skipped, so they never make a rendition valid through this set.
        acceptedVideoStreams.forEach {
            if (it.audio.isNotEmpty())
                validAudio.add(it.audio)
            if (it.subtitles.isNotEmpty())
                validSubtitles.add(it.subtitles)
            if (it.closedCaptions.isNotEmpty())
                validCcs.add(it.closedCaptions)
        }
        streamItems.forEach {
            // Bitrate entries keep the enabled state set during video selection; every other type
            // is re-evaluated here.
            if (it.manifestType != ManifestType.ManifestTypeBitrate) {
                when (it.manifestType) {
                    ManifestType.ManifestTypeSubtitles -> {
                        // The cast throws ClassCastException if a subtitles entry is not an
                        // AlternateStream.
                        val alt = it as AlternateStream
                        val groupId = alt.groupId
                        // A blank group ID passes the group check whatever video streams were
                        // chosen, but the language must still match.
                        val nullCheck = groupId.isBlank()
                        alt.enabled = (validSubtitles.contains(groupId) || nullCheck)
                                && (observer.hasTagValue(alt.language, true))
                    }
                    ManifestType.ManifestTypeCC -> {
                        val alt = it as AlternateStream
                        val groupId = alt.groupId
                        val nullCheck = groupId.isBlank()
                        alt.enabled = (validCcs.contains(groupId) || nullCheck)
                                && (observer.hasTagValue(alt.language, true))
                    }
                    ManifestType.ManifestTypeAudio -> {
                        val aud = it as AudioStream
                        val groupId = aud.groupId
                        val nullCheck = groupId.isBlank()
                        aud.enabled = (validAudio.contains(groupId) || nullCheck)
                                && (observer.hasTagValue(aud.languageTag, false))
                    }
                    else -> {
                        // Any other rendition type is always disabled.
                        it.enabled = false
                    }
                }
            }
        }
    }

    /**
     * Determine which streams are to be enabled, based on streams provided from the sub-class implementation.
     * The [HLSParseException] exception may be thrown to indicate
     * an error.
     *
     * @param streamItems The list of [ManifestStream] to be considered
     */
    @Suppress("unused")
    @Throws(HLSParseException::class)
    abstract fun selectStreams(streamItems: List<ManifestStream>)

}
