package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.client.IHLSManifestRenditionSelector
import com.briridor.virtuososdk.internal.impl.manifeststream.AudioStream
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestStream
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestType
import com.briridor.virtuososdk.internal.impl.manifeststream.VariantVideoStream
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile

/**
 * Selects the variants to be made available from a top-level HLS playlist using the
 * selected language tag and the bitrate ceiling.
 *
 * @param asset The asset whose metadata will be used to determine which renditions are selected
 * @param observer The observer of the HLS playlist tags and attributes
 * @param checkResolution flag to indicate that the desired resolution should be considered
 */
internal class HlsVariantSelector(asset: IEngVSegmentedFile,
                                  observer: HlsPlaylistHandler,
                                  rankOffset: Int,
                                  checkResolution: Boolean,
                                  private val strictCodecs: Boolean,
                                  private val targetBitrate: Int,
                                  @Suppress("unused")
                                  selector: IHLSManifestRenditionSelector?)
        : BaseHlsStreamSelector(asset, observer, checkResolution, true, rankOffset) {

    /**
     * Determine which groups of audio streams are to be enabled, based on the desired language tag
     * of the asset
     */
    private fun selectAudioStreams() {
        // Collects the group IDs of audio renditions whose language matches. isStreamAcceptable
        // later rejects any variant that names a different group.
        streamItems.forEach {
            if (it.manifestType == ManifestType.ManifestTypeAudio) {
                val aud = it as AudioStream
                if (observer.hasTagValue(aud.languageTag, false)) {
                    acceptedAudioGroups.add(aud.groupId)
                }
            }
        }
    }

    /**
     * Determine which video streams are to be enabled, based on metadata specified in the
     * asset, as well as the stream characteristics (bitrate and resolution)

     * @return the list of [VariantVideoStream] items chosen for the asset
     */
    @Throws(HLSParseException::class)
    private fun chooseVideoStreams(): List<VariantVideoStream> {
        var bestStream: VariantVideoStream? = null
        var smallestStream: VariantVideoStream? = null
        var lowestStream: VariantVideoStream? = null
        var firstStream: VariantVideoStream? = null
        var lowestBitrateStream: VariantVideoStream? = null
        var highestBitrateStream: VariantVideoStream? = null
        // Bitrate-type entries that are not VariantVideoStream are disabled but can never be
        // chosen.
        streamItems.filter { it.manifestType == ManifestType.ManifestTypeBitrate }.forEach {
            it.enabled = false
            // Flags are cleared for each candidate, so after the loop they describe only the last
            // bitrate entry checked.
            resetFlags()
            if (isStreamAcceptable(it)) {
                if (it is VariantVideoStream) {
                    val bitrate = it.bitrate
                    // Once an exact bitrate match is found, the fallbacks stop updating because
                    // they can no longer be picked.
                    if (bestStream == null) {
                        if (bitrate == targetBitrate) {
                            bestStream = it
                        }
                        // Keeps the highest bitrate strictly below the target.
                        if ((smallestStream == null || bitrate > smallestStream!!.bitrate) && bitrate < targetBitrate) {
                            smallestStream = it
                        }
                        if (lowestStream == null || bitrate < lowestStream!!.bitrate) {
                            lowestStream = it
                        }
                    }
                    if (firstStream == null) {
                        firstStream = it
                    }
                    if (highestBitrateStream == null || bitrate > highestBitrateStream!!.bitrate) {
                        highestBitrateStream = it
                    }
                    if (lowestBitrateStream == null || bitrate < lowestBitrateStream!!.bitrate) {
                        lowestBitrateStream = it
                    }
                }
            }
        }
        streamItems.filter { it.manifestType == ManifestType.ManifestTypeBitrate }.forEach {
            it.enabled = false
        }
        // Precedence is the exact target, then the highest bitrate below it, then the lowest
        // overall. With target 2000 and accepted 800, 1500 and 3000, this picks 1500. The lines
        // below then also enable 800, 3000 and the first accepted stream.
        val chosen = bestStream ?: smallestStream ?: lowestStream
        if (chosen != null) {
            chosen!!.enabled = true
        } else {
            // Error 11 is raised only when both resolution and strict codec checks are on;
            // otherwise the error is 3.
            if (checkResolution && strictCodecs) {
                throw HLSParseException(11,
                        "No streams matched either the desired codecs or resolutions")
            } else {
                throw HLSParseException(3,
                        "manifest contains no playlists")
            }
        }
        firstStream?.apply { enabled = true }
        lowestBitrateStream?.apply { enabled = true }
        highestBitrateStream?.apply { enabled = true }
        // Returns up to four streams in manifest order, or fewer when the picks coincide.
        return streamItems.filterIsInstance<VariantVideoStream>().filter { it.enabled }
    }

    /**
     * Determine which streams are to be enabled, based on streams provided from the sub-class implementation.
     * The [HLSParseException] exception may be thrown to indicate
     * an error.
     *
     * @param streamItems The list of [ManifestStream] to be considered
     */
    @Throws(HLSParseException::class)
    override fun selectStreams(streamItems: List<ManifestStream>) {
        this.streamItems = streamItems
        // Audio groups must be collected first because variant acceptance depends on them. A throw
        // from chooseVideoStreams stops the remaining steps.
        selectAudioStreams()
        val acceptedVideoStreams = chooseVideoStreams()
        val streamsChosen = selectVideoStreams(acceptedVideoStreams)
        markRenditionsSelected(streamsChosen)
    }
}
