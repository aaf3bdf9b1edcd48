package com.briridor.virtuososdk.manifestparsing

import app.download.model.SegmentRecord
import com.briridor.virtuososdk.ads.refresh.AdRefreshRecord as DaiDocument
import com.briridor.virtuososdk.ads.googledai.DaiProcessor
import com.briridor.virtuososdk.ads.googledai.VirtuosoCuePoint
import com.briridor.virtuososdk.client.ISegment
import com.briridor.virtuososdk.client.ads.IServerDAICuePoint
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestStream
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile
import java.net.URL

/**
 * Parses an HLS manifest to refresh the DAI ad cue points of an asset. The playlist handler only collects
 * the stream items and stored tracks; it does not write any playlist output.
 */
internal class AdRefreshManifestParser(originalManifestURL: URL, assetUuid: String, trackSelector: BaseHlsStreamSelector, private val existingDaiDocument:DaiDocument, private val asset: IEngVSegmentedFile, private val segmentCount:Int) : HlsManifestParser(originalManifestURL, assetUuid, trackSelector, AdRefreshParserObserver(trackSelector.observer)) {

    /**
     * The constructor hands an AdRefreshParserObserver to the base class, and this cast relies on
     * that.
     */
    private val observer2 = observer as AdRefreshParserObserver
    private val daiProcessor = DaiProcessor()
    private val cuePoints = mutableListOf<IServerDAICuePoint>()
    private var cuePointsChanged = false
    val results = mutableListOf<SegmentRecord>()
    val isCuePointsChanged:Boolean
        get() {
            return cuePointsChanged
        }

    val streamItems : List<ManifestStream>
    get() {
        return observer2.collectedItems
    }

    /**
     * The outcome of parsing the manifest, which runs on first access; error code 0 is success.
     */
    val fetchResult: ParserResult by lazy { processHLSAssetFromManifest() }

    /**
     * compareValues orders a null cue point or null start before any non-null start.
     */
    internal class CuePointStartComparator:Comparator<IServerDAICuePoint> {
        override fun compare(first: IServerDAICuePoint?, second: IServerDAICuePoint?): Int {
            return compareValues(first?.start, second?.start)
        }
    }


    /**
     * Sorts the caller's list in place. With one entry, it returns that same object rather than a
     * copy.
     */
    private fun mergeCuePoints(sameOverlap:MutableList<IServerDAICuePoint>) : VirtuosoCuePoint {
        val arrayCount = sameOverlap.size
        return when {
            arrayCount > 1 -> {
                sortCuePoints(sameOverlap)

                val firstPoint = sameOverlap[0]
                val newPoint = VirtuosoCuePoint(firstPoint.start, firstPoint.duration)

                for (j in 1 until arrayCount) {
                    val cuePoint = sameOverlap[j]
                    // A point that does not overlap the range grown so far is left out, so the
                    // result covers only the run that joins the earliest start.
                    if (newPoint.overlaps(cuePoint)) {
                        newPoint.extend(cuePoint.start, cuePoint.duration)
                    }
                }
                newPoint
            }
            arrayCount == 0 -> {
                // Nothing to merge, so return an empty cue point.
                VirtuosoCuePoint(0,0)
            }
            else -> {
                sameOverlap[0] as VirtuosoCuePoint
            }
        }
    }

    /**
     * Compares each existing cue point with the overlapping cue points of the new document. Where they do not
     * cover exactly the same range, the ranges of the existing cue point that the new ones leave uncovered are
     * added to the updated cue points.
     */
    private fun reconcileCuePoints(daiDocument: DaiDocument) {
        // A document with no cue points overlaps nothing, so every existing cue point is re-added
        // in full.
        val newCuePoints = daiDocument.cuePoints ?: listOf()
        val sameOverlap = mutableListOf<IServerDAICuePoint>()

        // Loop through the existing cue points and look at the new ad doc cue points to see if they match or not.
        existingDaiDocument.cuePoints.forEach { cuePoint_ ->

            val cuePoint = cuePoint_ as VirtuosoCuePoint
            sameOverlap.clear()

            var same = false
            // Check the new ad doc cue points for overlap with the current one: either a perfect single
            // overlap, or a combined overlap of the clips found so far.
            for (newCuePoint in newCuePoints) {
                if (cuePoint.overlaps(newCuePoint)) {
                    sameOverlap.add(newCuePoint as VirtuosoCuePoint)

                    val possiblyCombinedPoint = if (sameOverlap.size > 1) {
                        mergeCuePoints(sameOverlap)
                    }
                    else {
                        newCuePoint
                    }
                    // A match needs both the same start and the same duration. The first match
                    // ends the search and skips any later overlaps.
                    if (possiblyCombinedPoint.start == cuePoint.start && possiblyCombinedPoint.duration == cuePoint.duration) {
                        same = true
                        break
                    }
                }
            }

            // If the range differs, add the ranges that the new cue points do not cover.
            if (!same) {
                // An empty overlap list re-adds the whole existing range.
                addUncoveredRanges(sameOverlap, cuePoint)
            }
        }

        // The positional comparison in refreshAds depends on this sort.
        sortCuePoints(cuePoints)
    }
    /**
     * Example: for an existing cue from 0 to 100 and new clips 10 to 30 and 50 to 120, this adds 0
     * to 10 and 30 to 50. The second clip reaches past 100, so no tail is added.
     */
    private fun addUncoveredRanges(sameOverlap: MutableList<IServerDAICuePoint>, oldCuePoint: IServerDAICuePoint) {
        var from = oldCuePoint.start
        val to = oldCuePoint.end

        // Order the clips by start.
        sortCuePoints(sameOverlap)

        for (newCuePoint in sameOverlap) {
            if (newCuePoint.start > from) {
                cuePoints.add(VirtuosoCuePoint(from, newCuePoint.start - from))
            }
            from = maxOf(from, newCuePoint.end)
            // Once a clip reaches the end of the existing cue, no later clip can open a gap.
            if (newCuePoint.end >= to) {
                break
            }
        }

        // Finally from now to end of the cue for any left over range.
        if (from < to) {
            cuePoints.add(VirtuosoCuePoint(from, to - from))
        }
    }

    private fun sortCuePoints(cuePoints: MutableList<IServerDAICuePoint>) {
        if (cuePoints.size > 1) {
            cuePoints.sortWith(CuePointStartComparator())
        }
    }

    fun refreshAds() {
        // With no ad definition, nothing is added, results stay empty and the changed flag stays
        // false.
        adDefinition?.let { undoctoredDocument ->

            // Start from all cue points of the new ad doc.
            cuePoints.addAll(undoctoredDocument.cuePoints)

            // Add the ranges of the existing cue points that are not covered and re-order the cue points.
            reconcileCuePoints(undoctoredDocument)
            // Flag whether the cue points differ from the existing document.
            if(cuePoints.size == existingDaiDocument.cuePoints.size) {
                // This pairs cue points by index, which only holds because both lists are ordered
                // by start.
                var same = true
                repeat(cuePoints.size){
                    val newCue = cuePoints[it]
                    val oldCue = existingDaiDocument.cuePoints[it]
                    if(newCue.start != oldCue.start || newCue.duration != oldCue.duration) {
                        same = false
                        // This ends only the current iteration. Later indices are still visited,
                        // but same cannot become true again.
                        return@repeat
                    }
                }
                cuePointsChanged = !same
            } else {
                cuePointsChanged = true
            }
            // Build the ad segments for each collected stream. Parsing adds them to the asset's
            // segment counts, which are put back after: they are not segments of the asset.
            val counts = Pair(asset.totalSegmentCount, asset.segmentCount2)
            for (stream in streamItems) {
                // Each stream is parsed separately against the same cue points, and its ad
                // segments are appended to results.
                val newSegments: List<ISegment> = asset.parseSegments(stream, segmentCount, observer2.storedTracks)
                val pendingAds = daiProcessor.processManifest(cuePoints, newSegments)
                if (pendingAds.isNotEmpty()) {
                    results.addAll(pendingAds)
                }
            }
            asset.updateSegmentRange(counts.first, counts.second)
        }
    }

    /**
     * The refresh runs only after parsing, when the observer has collected every variant and
     * stored track.
     */
    override fun onParseComplete() {
        refreshAds()
    }

    /**
     * Forwards the selection queries to the wrapped handler, drops all output lines and tag
     * writes, and keeps the variants and stored tracks.
     */
    internal class AdRefreshParserObserver(private val checkObserver: HlsPlaylistHandler) :
        HlsPlaylistHandler {
        val collectedItems = mutableListOf<ManifestStream>()
        val storedTracks = mutableListOf<ManifestStream>()

        override fun getChunkSize(): MutableList<String> =
            checkObserver.chunkSize

        override fun hasTag(manifestCodec: String): Boolean {
            return checkObserver.hasTag(manifestCodec)
        }

        override fun hasTagValue(language: String, defaultValue: Boolean): Boolean {
            return checkObserver.hasTagValue(language, defaultValue)
        }

        override fun hasAttribute(resolution: String): Boolean {
            return checkObserver.hasAttribute(resolution)
        }

        override fun setTags(outputLines: MutableList<String>) { }

        override fun addTag(hash: String) { }

        override fun addVariant(item: ManifestStream, outputLines: MutableList<String>) {
            collectedItems.add(item)
        }

        override fun setAdBreaks(daiDocument: DaiDocument) {
            checkObserver.setAdBreaks(daiDocument)
        }

        override fun writeLines(outputLines: MutableList<String>) { }

        override fun setStreams(tracksToStore: List<ManifestStream>) {
            storedTracks.addAll(tracksToStore)
        }
    }
}
