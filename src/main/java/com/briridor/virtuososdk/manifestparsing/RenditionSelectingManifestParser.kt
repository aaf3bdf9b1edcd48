/*
 * Picks one video variant and the accepted audio groups from parsed HLS stream items, then passes
 * the pick on to the inherited selection. selectStreams stores the items and collects the audio
 * group IDs whose language the handler accepts. It then chooses a video stream, either by
 * closeness to targetBitrate or, when a rendition selector is given, by the selector's pick
 * matched back by uuid. Every bitrate stream is disabled first, and only the chosen one is enabled
 * again. When nothing is chosen, the inherited match flags decide which HLSParseException code is
 * thrown.
 */
package com.briridor.virtuososdk.manifestparsing

import android.text.TextUtils
import app.clock.Logger
import com.briridor.virtuososdk.client.IHLSManifestRenditionSelector
import com.briridor.virtuososdk.internal.impl.manifeststream.AudioStream
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestStream
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestType
import com.briridor.virtuososdk.internal.impl.manifeststream.VariantVideoStream
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile

internal class RenditionSelectingManifestParser(asset: IEngVSegmentedFile, observer: HlsPlaylistHandler, allowVideoless: Boolean, private val requireCodecs: Boolean, private val targetBitrate:Int, private val renditionSelector: IHLSManifestRenditionSelector?) : BaseHlsStreamSelector(asset, observer, allowVideoless) {

    /**
     * Adds the group ID of each audio stream whose language tag the handler accepts, queried with
     * a default of false, to acceptedAudioGroups.
     */
    private fun selectAudioRenditions() {
        val audioItems = streamItems.filter {
            it.manifestType == ManifestType.ManifestTypeAudio }

        audioItems.forEach {
            val audioTrack = it as AudioStream
            if(observer.hasTagValue(audioTrack.languageTag,false)) {
                acceptedAudioGroups.add(audioTrack.groupId)
            }
        }
    }

    @Throws(HLSParseException::class)
    private fun selectVideoStream() : VariantVideoStream {
        resetFlags()
        var selectedItem: ManifestStream? = null

        if (renditionSelector == null) {
            // Without a selector, the pick is an exact targetBitrate match, else the highest
            // bitrate below the target, else the lowest of the remaining bitrates.
            var chosenByBitRate: ManifestStream? = null
            var chosenByClosestHigher: ManifestStream? = null
            var chosenByClosestLower: ManifestStream? = null

            val videoItems = streamItems.filter {
                it.manifestType == ManifestType.ManifestTypeBitrate
            }

            videoItems.forEach {
                val variantStream = it

                // Every bitrate stream is disabled, including those skipped after an exact match
                // was found; only the returned stream is enabled again at the end.
                variantStream.enabled = false
                if (isStreamAcceptable(variantStream) && variantStream is VariantVideoStream && chosenByBitRate == null) {

                    val bitrate = variantStream.bitrate

                    if (bitrate == targetBitrate) {
                        chosenByBitRate = it
                    } else {

                        // Keeps the highest bitrate that is strictly below targetBitrate.
                        if ((chosenByClosestLower == null || bitrate > (chosenByClosestLower as VariantVideoStream).bitrate) && bitrate < targetBitrate) {
                            chosenByClosestLower = it
                        }
                        // Keeps the lowest bitrate that is not an exact match, whether above or
                        // below the target. It is used only when no lower stream exists, and then
                        // it is the lowest bitrate above the target.
                        if (chosenByClosestHigher == null || bitrate < (chosenByClosestHigher as VariantVideoStream).bitrate) {
                            chosenByClosestHigher = it
                        }
                    }
                }
            }
            // With a target of 2000 and bitrates 800, 1500 and 3000, the lower candidate 1500
            // wins; with a target of 500 there is no lower candidate, so 800 is picked.
            if (chosenByBitRate != null) {
                selectedItem = chosenByBitRate
            } else if (chosenByClosestLower != null) {
                selectedItem = chosenByClosestLower
            } else if (chosenByClosestHigher != null) {
                selectedItem = chosenByClosestHigher
            }
        } else {
            // The selection process takes precedence over other options in this parser when it is used.
            val videoItems = streamItems.filter {
                it.manifestType == ManifestType.ManifestTypeBitrate
            }
            val renditionItems = arrayListOf<IHLSManifestRenditionSelector.IHLSVideoRendition>()
            for (videoItem in videoItems) {
                // Every item offered to the selector must be a video stream.
                videoItem as VariantVideoStream
                videoItem.enabled = false
                val attributes = videoItem.attributes
                // A missing bandwidth attribute becomes 0, while a value that is not a decimal
                // integer makes toInt throw NumberFormatException.
                val bandwidth = attributes["bandwidth"]?.toInt() ?: 0
                val avBandwidth = attributes["average-bandwidth"]?.toInt() ?: 0
                val item = HlsVideoRenditionItem(
                    uuid = videoItem.uuid,
                    bandwidth = bandwidth,
                    averageBandwidth = avBandwidth,
                    resolution = attributes["resolution"] ?: "",
                    codecs = attributes["codecs"] ?: "",
                    audio = attributes["audio"] ?: "",
                    video = attributes["video"] ?: "",
                    subtitles = attributes["subtitles"] ?: "",
                    closedCaptions = attributes["closed-captions"] ?: "",
                )
                renditionItems.add(item)
            }

            val result: IHLSManifestRenditionSelector.IHLSVideoRendition? =
                renditionSelector.selectVideoRendition(asset, renditionItems)

            if (result != null) {
                val item = result as HlsVideoRenditionItem
                // The selector's pick is mapped back by uuid over all stream items, not only the
                // video ones; when no uuid matches, error 6 is thrown.
                selectedItem = streamItems.firstOrNull{ it.uuid ==  item.uuid }
                if (selectedItem == null) {
                    throw HLSParseException(
                        6,
                        "Rendition selector returned invalid stream"
                    )
                }
            } else {
                // A null pick leaves selectedItem null, so the error branch below throws.
                if (Logger.isLoggable(4)) {
                    Logger.info("Null result from manifest track selector. Not adding any video items.")
                }
            }
        }

        // With both checks on, codes 8 to 11 record which of codecMatch and resolutionMatch held.
        // Otherwise a single mismatch gives 13 or 12, and 3 is the fallback.
        if (selectedItem == null) {
            val errorMessage: String
            val errorCode: Int

            if (checkResolution && requireCodecs) {
                // For example, codecMatch true with resolutionMatch false gives 10, both false
                // gives 11, and only resolutionMatch gives 9.
                if (codecMatch && resolutionMatch) {
                    errorCode = 8
                    errorMessage = "No streams match both desired resolutions and codecs"
                } else if (!resolutionMatch) {
                    if (codecMatch) {
                        errorCode = 10
                        errorMessage = "Streams matched desired codecs but not the desired resolutions"
                    } else {
                        errorCode = 11
                        errorMessage = "No streams matched either the desired codecs or resolutions"
                    }
                } else {
                    errorCode = 9
                    errorMessage = "Streams matched desired resolutions but not the desired codecs"
                }
            } else if (checkResolution && resolutionMismatch) {
                errorCode = 13
                errorMessage = "No streams match desired resolutions"
            } else if (requireCodecs && codecMismatch) {
                errorCode = 12
                // The message lists the observer's chunkSize entries joined by commas.
                errorMessage = "no streams match desired codecs: " + TextUtils.join(
                    ",",
                    observer.chunkSize
                )
            } else {
                errorCode = 3
                errorMessage = "manifest contains no playlists"
            }
            throw HLSParseException(errorCode, errorMessage)
        }
        val variantVideoStream = selectedItem as VariantVideoStream
        variantVideoStream.enabled = true
        return variantVideoStream
    }

    @Throws(HLSParseException::class)
    override fun selectStreams(streamItems: List<ManifestStream>) {
        // The items have to be stored first, because both selection steps read this.streamItems
        // and not the argument.
        this.streamItems = streamItems
        // select Audio Renditions
        selectAudioRenditions()
        // select my best video stream
        val selectedVideoStreams = listOf(selectVideoStream())
        // The single chosen stream goes to the inherited selectVideoStreams, and whatever that
        // returns is marked as selected.
        val matchingVideoStreams = selectVideoStreams(selectedVideoStreams)
        markRenditionsSelected(matchingVideoStreams)
    }
}
