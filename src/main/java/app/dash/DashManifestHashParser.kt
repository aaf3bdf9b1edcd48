/*
 * Parses a DASH MPD from a ManifestSource with an XML pull parser and returns the segments of the
 * first video Representation it reaches. parse() walks the top-level tokens, tracking the current
 * Period and base URL, and passes AdaptationSet, Representation, SegmentBase, SegmentList,
 * SegmentTemplate and SegmentTimeline elements to nested methods that consume tokens up to their
 * element's end tag. Segment addressing is handed down as a chain of DashSegmentBase objects whose
 * parent links point to the enclosing level. representationContext, currentPeriod and baseUrl are
 * mutable fields shared by all these calls. Once a video Representation stores its list in
 * segments, the loops in parseAdaptationSet and parse stop, and segmentCount is derived from that
 * stream item's timing fields.
 */
package app.dash

import app.clock.Logger
import app.download.error.DownloadException
import app.hls.patterns.UrlUtils
import app.manifest.source.ManifestSource
import app.manifest.types.ManifestType2
import app.manifest.types.ManifestType2.ManifestTypeBitrate
import app.manifest.types.Segment
import app.version.SdkVersion
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Parse state lives in mutable fields that parse() and its helpers read and overwrite as elements
 * appear, so results depend on the order of elements in the document.
 */
class DashManifestHashParser(
    private val data: ManifestSource,
    private val sourceUrl: String
) {
    /**
     * Base against which relative BaseURL and segment URLs are resolved; it starts as
     * UrlUtils.getBaseUrl(sourceUrl) and is overwritten by MPD-level and Period-level BaseURL
     * elements.
     */
    private var baseUrl: String = ""
    // The MPD's own base; while a Period with a BaseURL is parsed, baseUrl holds the Period's.
    private var manifestBaseUrl: String = ""
    /**
     * Set by parsePeriod on each Period start tag and cleared at its end tag; its durationMs
     * bounds the last SegmentTimeline run and fills in a missing time offset in
     * parseRepresentation.
     */
    private var currentPeriod: DashPeriod? = null
    /**
     * Shared between parseRepresentation and the segment parsers it calls, so SegmentBase can
     * attach its stream item and templates can read the manifest type; cleared after a video
     * Representation is finished.
     */
    private var representationContext: DashRepresentation? = null
    /**
     * Stays null until the first video Representation yields a stream item; once set, the loops in
     * parse and parseAdaptationSet break and parse returns it.
     */
    private var segments: List<Segment>? = null
    /**
     * A factory failure is rethrown as RuntimeException, so it surfaces while the parser object is
     * constructed rather than from parse().
     */
    private val parserFactory: XmlPullParserFactory = try {
        XmlPullParserFactory.newInstance()
    } catch (e: XmlPullParserException) {
        throw RuntimeException("Couldn't create XmlPullParserFactory instance: " + e.message)
    }

    /**
     * Equals ceiling(timeOffset / timeShift) of the chosen stream item, or 0 when timeOffset is
     * unset; it stays 0 if no video Representation was reached.
     */
    var segmentCount = 0
        private set

    /**
     * manifestBaseUrl starts equal to baseUrl so that leaving a Period with no MPD-level BaseURL
     * restores the source-derived base.
     */
    init {
        baseUrl = UrlUtils.getBaseUrl(sourceUrl)
        manifestBaseUrl = baseUrl
    }

    /**
     * Returns the first video Representation's segments. IOException, IllegalArgumentException
     * (which includes NumberFormatException from attribute toLong or toInt calls),
     * IllegalStateException and XmlPullParserException are caught, and their message goes into the
     * DownloadException thrown when no segments were stored.
     */
    suspend fun parse(): List<Segment> {
        var excString = ""
        try {
            val xmlPullParser = parserFactory.newPullParser()
            // A null encoding makes the pull parser detect the encoding from the stream itself.
            xmlPullParser.setInput(data.inputStream(), null)
            val type = xmlPullParser.next()
            // Anything other than an MPD root start tag as the first event is rejected.
            if (!XmlPullParser.START_TAG.equals(type) || !"MPD".equals(xmlPullParser.name)) throw DownloadException("inputStream does not contain a valid media presentation description")
            // The root name is kept so the loop can stop at the matching end tag.
            val name = xmlPullParser.name
            // Total presentation duration, or TIME_UNSET when absent; it gives each Period without
            // its own duration the time remaining after defaultStart.
            val parseLongOrDefault = parseLongOrDefault(
                XmlHelper.readAttribute(
                    xmlPullParser,
                    "mediaPresentationDuration"
                ),
                TIME_UNSET
            )
            // Expected start of the next Period: the previous Period's start plus its duration, or
            // TIME_UNSET once a Period has no known duration.
            var defaultStart: Long = 0
            // Segment addressing declared directly under MPD, passed as parent to each later
            // AdaptationSet; a later MPD-level segment element replaces an earlier one.
            var dashSegmentBase: DashSegmentBase? = null
            while (true) {
                // nextToken reports every token, including text and comments, so only the branches
                // below act and all other tokens fall through.
                xmlPullParser.nextToken()
                if (XmlHelper.isStartTag(xmlPullParser, "BaseURL")) {
                    val url = XmlHelper.readText(xmlPullParser, "BaseURL")
                    val dashPeriod = currentPeriod
                    // Inside a Period the BaseURL is resolved against the MPD base, not against an
                    // earlier Period's, and the raw value is also kept on the period.
                    if (dashPeriod != null) {
                        dashPeriod.baseUrl = url
                        baseUrl = resolveUrl(url, manifestBaseUrl)
                    } else {
                        // Outside a Period it updates both bases, so later Periods resolve against
                        // it.
                        baseUrl = resolveUrl(url, baseUrl)
                        manifestBaseUrl = baseUrl
                    }
                } else if (XmlHelper.isStartTag(xmlPullParser, "AdaptationSet")) {
                    parseAdaptationSet(
                        xmlPullParser,
                        dashSegmentBase
                    )
                } else if (XmlHelper.isStartTag(xmlPullParser, "SegmentBase")) {
                    dashSegmentBase = parseSegmentBase(xmlPullParser, null)
                } else if (XmlHelper.isStartTag(xmlPullParser, "SegmentList")) {
                    dashSegmentBase = parseSegmentList(xmlPullParser, null)
                } else if (XmlHelper.isStartTag(xmlPullParser, "SegmentTemplate")) {
                    dashSegmentBase = parseSegmentTemplate(xmlPullParser, null)
                } else {
                    if (XmlHelper.isStartTag(xmlPullParser, "Period")) {
                        // Example: mediaPresentationDuration 60000 and defaultStart 20000 give
                        // this Period a fallback duration of 40000; if either is unset the
                        // fallback is TIME_UNSET.
                        parsePeriod(
                            xmlPullParser,
                            defaultStart,
                            if (parseLongOrDefault == TIME_UNSET || defaultStart == TIME_UNSET) TIME_UNSET else parseLongOrDefault - defaultStart
                        )
                        val durationMs = currentPeriod?.durationMs ?: TIME_UNSET
                        val current = mutableMapOf<String, String>()
                        // parsePeriod only reads attributes, so the parser is still on the Period
                        // start tag and its listed attributes can be copied here.
                        readAttributes(xmlPullParser, current)
                        currentPeriod?.attributes = current
                        // Example: a Period starting at 20000 with duration 10000 makes the next
                        // Period default to a start of 30000.
                        defaultStart =
                            if (durationMs == TIME_UNSET) TIME_UNSET else durationMs + (currentPeriod?.startMs
                                ?: 0)
                    } else if (XmlHelper.isEndTag(xmlPullParser, "Period")) {
                        currentPeriod = null
                        // Leaving a Period drops its BaseURL override.
                        baseUrl = manifestBaseUrl
                    }
                }
                // Stops at the MPD end tag, on coroutine cancellation, or as soon as a video
                // Representation has stored segments.
                if (XmlHelper.isEndTag(xmlPullParser, name) || !coroutineContext.isActive || this.segments != null) {
                    break
                }
            }
        } catch (e: IOException) {
            excString = e.message.toString()
        } catch (e: IllegalArgumentException) {
            excString = e.message.toString()
        } catch (e: IllegalStateException) {
            excString = e.message.toString()
        } catch (e: XmlPullParserException) {
            excString = e.message.toString()
        }

        // A cancelled or fruitless walk reaches here with segments null and reports the caught
        // message, which is empty when no exception was caught.
        return segments ?: throw DownloadException("No segments found: $excString ")
    }

    private fun resolveUrl(url: String, baseUrl: String): String {
        // Any URL beginning with http, including https, is taken as absolute; a relative path such
        // as seg/1.m4s is resolved by UrlUtils against the given base.
        return if (url.startsWith("http")) url else UrlUtils.resolve(baseUrl, url)
    }

    private suspend fun parseAdaptationSet(
        parser: XmlPullParser,
        segmentBase: DashSegmentBase?
    ) {
        // Inherits the base URL of the MPD-level segment base when there is one, else the current
        // baseUrl, and keeps that segment base as parent.
        var dashSegmentBase: DashSegmentBase = DashSegmentBase(
            baseUrl = segmentBase?.baseUrl ?: baseUrl,
            parent = segmentBase,
            attributes = mutableMapOf<String, String>().also { readAttributes(parser, it) },
        )

        // A set whose mimeType is not video is passed to skipElement and left; a set without
        // mimeType is still walked, leaving the type check to parseRepresentation.
        val foundMimeType = dashSegmentBase.attributes["mimeType"]
        foundMimeType?.let {
            val type = parseMediaType(it)
            dashSegmentBase.mimeType = it
            dashSegmentBase.manifestType = type

            if (ManifestTypeBitrate != type) {
                // only video adaptation sets are parsed
                XmlHelper.skipElement(parser)
                return
            }
        }
        // Segment elements replace dashSegmentBase, so they apply only to Representations that
        // follow them in the set, and each new base keeps the previous one as parent.
        while (true) {
            parser.nextToken()
            if (XmlHelper.isStartTag(parser, "Representation")) {
                parseRepresentation(parser = parser, dashSegmentBase)
            } else if (XmlHelper.isStartTag(parser, "SegmentList")) {
                dashSegmentBase = parseSegmentList(parser, dashSegmentBase)
            } else if (XmlHelper.isStartTag(parser, "SegmentTemplate")) {
                dashSegmentBase = parseSegmentTemplate(parser, dashSegmentBase)
            } else if (XmlHelper.isStartTag(parser, "SegmentBase")) {
                dashSegmentBase = parseSegmentBase(parser, dashSegmentBase)
            } else {
                // Every other token, including text and end tags, goes to XmlHelper.skipElement.
                XmlHelper.skipElement(parser)
            }
            // The segments check ends the set early once a Representation has produced them.
            if (XmlHelper.isEndTag(
                    parser,
                    "AdaptationSet"
                ) || !coroutineContext.isActive || this.segments != null
            ) {
                break
            }
        }
    }

    private fun readAttributes(
        xmlPullParser: XmlPullParser,
        current: MutableMap<String, String>
    ) {
        // Only names in ATTRIBUTE_NAMES are copied and absent ones leave no key, so later lookups
        // such as attributes["timescale"] return null rather than a default.
        for (key in ATTRIBUTE_NAMES) {
            val value = XmlHelper.readAttribute(xmlPullParser, key)
            value?.let { current[key] = value }
        }
    }

    private fun parseLongOrDefault(value: String?, default: Long): Long {
        // Only present values go through SdkVersion.parseDuration; an absent attribute yields the
        // default unchanged.
        return if (value != null) SdkVersion.parseDuration(value) else default
    }

    private suspend fun parseRepresentation(
        parser: XmlPullParser,
        segmentBase: DashSegmentBase?
    ) {
        val attributes = mutableMapOf<String, String>().also { readAttributes(parser, it) }
        // Reuses a context already in the field, otherwise creates the one that nested segment
        // parsers will read through the field.
        this.representationContext = this.representationContext ?: DashRepresentation()

        // Starts from the parent's base URL and records this Representation's attributes and the
        // shared context.
        var dashSegmentBase: DashSegmentBase = DashSegmentBase(
            baseUrl = segmentBase?.baseUrl ?: baseUrl,
            representation = representationContext,
            parent = segmentBase,
            attributes = attributes
        )

        val foundMimeType = dashSegmentBase.attributes["mimeType"]
        foundMimeType?.let {
            val type = parseMediaType(it)
            dashSegmentBase.mimeType = it
            dashSegmentBase.manifestType = type
        }

        // Only video Representations are parsed further; any other is passed to skipElement and
        // the method returns.
        if (ManifestTypeBitrate != dashSegmentBase.manifestType) {
            XmlHelper.skipElement(parser)
            return
        }

        // Copies the Representation attributes and type into the context so the stream item built
        // below can take them over.
        this.representationContext?.let {
            it.attributes = dashSegmentBase.attributes.toMap()
            it.manifestType = dashSegmentBase.manifestType
        }

        // Tracks a Representation-level BaseURL so that a Representation with only a BaseURL still
        // gets a stream item at its end tag.
        var elementHasBaseUrl = false
        while (true) {
            parser.nextToken()
            if (XmlHelper.isStartTag(parser, "BaseURL")) {
                // Each BaseURL is resolved against the base before it, so nested relative paths
                // accumulate.
                dashSegmentBase.baseUrl = this.resolveUrl(
                    XmlHelper.readText(parser, "BaseURL"),
                    dashSegmentBase.baseUrl
                )
                elementHasBaseUrl = true
            } else if (XmlHelper.isStartTag(parser, "SegmentList")) {
                dashSegmentBase = parseSegmentList(parser, dashSegmentBase)
            } else if (XmlHelper.isStartTag(parser, "SegmentTemplate")) {
                dashSegmentBase = parseSegmentTemplate(parser, dashSegmentBase)
            } else if (XmlHelper.isStartTag(parser, "SegmentBase")) {
                UrlUtils.verifyBaseUrl(dashSegmentBase.baseUrl)
                dashSegmentBase = parseSegmentBase(parser, dashSegmentBase)
            } else if (XmlHelper.isEndTag(parser, "Representation")) {
                // With no segment element having produced a stream item, one is made whose source
                // URL is the resolved BaseURL, addressing the whole file.
                if (dashSegmentBase.streamItem == null && elementHasBaseUrl) {
                    dashSegmentBase.streamItem = DashStreamItem(
                        sourceUrl = dashSegmentBase.baseUrl,
                        manifestType = this.representationContext!!.manifestType,
                        attributes = dashSegmentBase.attributes,
                        basePathUrl = dashSegmentBase.baseUrl
                    )
                }
            } else if (XmlHelper.isAnyStartTag(parser)) {
                XmlHelper.skipElement(parser)
            } else {
                // Text, comments and end tags of other elements are only logged.
                Logger.DashLog.log("Not processing ${parser.name} tag")
            }
            // The loop ends only at the Representation end tag or on cancellation, and a cancelled
            // walk still reaches the stream item check below.
            if (!XmlHelper.isEndTag(
                    parser,
                    "Representation"
                ) && coroutineContext.isActive
            ) {
                continue
            }

            break
        }

        // A video Representation must end with a stream item from a segment element or a BaseURL,
        // otherwise the parse fails with this exception.
        val streamItem = dashSegmentBase.streamItem
            ?: throw DownloadException("Representation parsed with no Segment content")

        // save the attributes and items found in representation back into stream item
        streamItem.apply {
            // The context's attributes and type override the stream item's own, and addSegment
            // receives the context with the Period duration, or TIME_UNSET outside a Period.
            this.attributes = this@DashManifestHashParser.representationContext!!.attributes
            manifestType = this@DashManifestHashParser.representationContext!!.manifestType
            addSegment(this@DashManifestHashParser.representationContext!!, currentPeriod?.durationMs ?: TIME_UNSET)
        }

        // the first video representation provides the segments
        if (streamItem.manifestType == ManifestTypeBitrate && this.segments == null) {
            // Storing the list is what makes parseAdaptationSet and parse stop, so later
            // Representations are never read.
            this.segments = streamItem.segments

            // Example: a Period of 60000 and 30 segments give a timeOffset of 2000 when the stream
            // item had none.
            if (streamItem.timeOffset == 0L || streamItem.timeOffset == TIME_UNSET) {
                //stream item had no time information use one from period
                val periodDuration = currentPeriod?.durationMs ?: TIME_UNSET
                if (periodDuration != TIME_UNSET) {
                    streamItem.timeOffset = periodDuration / streamItem.segments.size
                }
            }
            // Rounds up: timeOffset 10000 over timeShift 3000 is 3.33, giving 4; with scale 0 the
            // quotient has no fraction, so toBigIntegerExact does not throw.
            segmentCount = if (streamItem.timeOffset == TIME_UNSET) {
                0
            } else BigDecimal(streamItem.timeOffset).divide(
                BigDecimal(streamItem.timeShift),
                0, RoundingMode.CEILING
            ).toBigIntegerExact()
                .toInt()
        }
        // Clearing the context keeps the next Representation from inheriting this one's state.
        this.representationContext = null
    }

    private suspend fun parseSegmentBase(
        parser: XmlPullParser,
        parentBase: DashSegmentBase?
    ): DashSegmentBase {
        // Attaches to the shared context when one exists; otherwise a new context is created that
        // is not stored in the field.
        val representationContext: DashRepresentation = this.representationContext ?: DashRepresentation()
        val baseUrl = parentBase?.baseUrl ?: this.baseUrl
        // The parent's manifest type is reused, defaulting to video.
        val mimeType = parentBase?.manifestType ?: ManifestTypeBitrate

        val streamItem = DashStreamItem(
            sourceUrl = "",
            manifestType = mimeType,
            attributes = emptyMap(),
            basePathUrl = baseUrl
        )
        representationContext.attachStreamItem(streamItem)
        // Every child token of SegmentBase, such as an Initialization element, is passed to
        // skipElement until the end tag; none of it is read.
        while (true) {
            parser.nextToken()
            XmlHelper.skipElement(parser)
            if (XmlHelper.isEndTag(
                    parser,
                    "SegmentBase"
                ) || !coroutineContext.isActive
            ) {
                break
            }
        }
        // Like parseSegmentTemplate, the returned base takes the current baseUrl field rather than
        // the parent's base URL.
        return DashSegmentBase(
            baseUrl = this.baseUrl,
            streamItem = streamItem,
            representation = representationContext,
            parent = parentBase
        )
    }

    private suspend fun parseSegmentList(
        parser: XmlPullParser,
        segmentBase: DashSegmentBase?
    ): DashSegmentBase {
        // Same context rule as parseSegmentBase: the shared one if set, else a new unstored one.
        val representationContext: DashRepresentation = this.representationContext ?: DashRepresentation()
        val baseUrl = segmentBase?.baseUrl ?: this.baseUrl

        //we only have a single stream item
        val streamItem = DashSingleStreamItem(
            baseUrl,
            representationContext.manifestType,
            emptyMap(),
            this.baseUrl
        )
        val segmentList: MutableList<Segment> = streamItem.segments
        // SegmentURL indexes start at 1 and advance only when an entry yields a segment, so
        // entries without media or range leave no gap.
        var segmentIndex = 1

        while (true) {
            parser.nextToken()
            //check if we are using  SegmentList/SegmentURL style vs range
            if (XmlHelper.isStartTag(parser, "SegmentURL")) {
                // false selects the media and mediaRange attributes, and relative media URLs
                // resolve against the inherited base.
                parseSegmentUrl(parser, segmentIndex = segmentIndex, false, baseUrl)?.let {
                    segmentList.add(it)
                    segmentIndex += 1
                }
            } else if (XmlHelper.isStartTag(parser, "SegmentTimeline")) {
                // Start times and durations from the timeline go to indexes; a second
                // SegmentTimeline in the same list would replace them.
                streamItem.indexes = parseSegmentTimeline(
                    parser,
                    currentPeriod?.durationMs ?: TIME_UNSET
                )
            } else if (XmlHelper.isAnyStartTag(parser)) {
                XmlHelper.skipElement(parser)
            }
            if (!XmlHelper.isEndTag(
                    parser,
                    "SegmentList"
                ) && coroutineContext.isActive
            ) continue

            break
        }

        // Unlike the SegmentBase and SegmentTemplate results, this base keeps the inherited base
        // URL.
        return DashSegmentBase(
            baseUrl = baseUrl,
            streamItem = streamItem,
            representation = representationContext,
            parent = segmentBase
        )
    }


    private suspend fun parseSegmentTemplate(
        parser: XmlPullParser,
        parentSegmentBase: DashSegmentBase?
    ): DashSegmentBase {
        val baseUrl = parentSegmentBase?.baseUrl ?: this.baseUrl

        // A missing duration gives TIME_UNSET and a missing startNumber gives 1; a non-numeric
        // value throws NumberFormatException, which parse() catches as IllegalArgumentException.
        val duration = XmlHelper.readAttribute(parser, "duration")?.toLong() ?: TIME_UNSET
        // An absent timescale falls back to the timescale entry in the parent base's attributes.
        val timeScale = XmlHelper.readAttribute(parser, "timescale")?.toLong() ?:
            parentSegmentBase?.attributes?.get("timescale")?.toLong() ?: TIME_UNSET
        val startNumber = XmlHelper.readAttribute(parser, "startNumber")?.toLong() ?: 1L
        var template = XmlHelper.readAttribute(parser, "media")

        // Without media there are no segment addresses, so only the four listed attributes are
        // kept on a base without a stream item and the element is skipped.
        if(template == null){
            val attributes = mutableMapOf<String, String>()
            listOf("bandwidth", "startNumber", "timescale", "duration").forEach {
                val value = XmlHelper.readAttribute(parser, it)
                value?.let { attr ->
                    attributes[it] = attr
                }
            }
            XmlHelper.skipElement(parser)

            return DashSegmentBase(
                baseUrl = this.baseUrl,
                representation = this.representationContext ?: DashRepresentation(),
                parent = parentSegmentBase,
                attributes = attributes
            )
        }else {
            val mediaTemplate = MediaTemplate.create(template)

            // Fills the parent's mimeType and manifestType from the parent's own mimeType
            // attribute when the parent has no mimeType yet.
            parentSegmentBase?.takeIf { it.mimeType == null }?.let {
                parentSegmentBase.attributes["mimeType"]?.let { mimeType ->
                    val type = parseMediaType(mimeType)
                    it.mimeType = mimeType
                    it.manifestType = type
                }
            }

            val initialization = XmlHelper.readAttribute(parser, "initialization")
            val initializationTemplate = initialization?.let {
                MediaTemplate.create(initialization)
            }

            // The manifest type comes from the shared context, defaulting to video.
            val streamItem: DashStreamItem = DashTemplateStreamItem(
                sourceUrl = baseUrl,
                manifestType = representationContext?.manifestType ?: ManifestTypeBitrate,
                attributes = emptyMap(),
                basePathUrl = this.baseUrl,
                mediaTemplate = mediaTemplate,
                initializationTemplate = initializationTemplate
            ).also {
                // The fields are filled crosswise: duration into timeOffset, startNumber into
                // duration and timescale into timeShift; parseRepresentation later divides
                // timeOffset by timeShift to get segmentCount.
                it.timeOffset = duration
                it.duration = startNumber
                it.timeShift = timeScale
            }

            // Only a SegmentTimeline child is read; every other child element is skipped.
            while (true) {
                parser.nextToken()

                if (XmlHelper.isStartTag(
                        parser,
                        "SegmentTimeline"
                    )
                ) {
                    streamItem.indexes = parseSegmentTimeline(parser, currentPeriod?.durationMs ?: TIME_UNSET)
                } else if (XmlHelper.isAnyStartTag(parser)) {
                    XmlHelper.skipElement(parser)
                }
                if (!XmlHelper.isEndTag(
                        parser,
                        "SegmentTemplate"
                    ) && coroutineContext.isActive
                ) continue
                break
            }

            // A new context is supplied when none is shared, so the returned base always has a
            // representation.
            return DashSegmentBase(
                baseUrl = this.baseUrl,
                streamItem = streamItem,
                representation = representationContext ?: DashRepresentation(),
                parent = parentSegmentBase
            )
        }
    }

    /**
     * Matches by prefix only, so video/mp4 maps to ManifestTypeBitrate, and a type with none of
     * the four prefixes, such as text/vtt, aborts the parse with DownloadException.
     */
    private fun parseMediaType(mediaType: String): ManifestType2 {
        return when {
            mediaType.startsWith("audio") -> ManifestType2.ManifestTypeAudio
            mediaType.startsWith("video") -> ManifestTypeBitrate
            mediaType.startsWith("subtitle") -> ManifestType2.ManifestTypeCC
            mediaType.startsWith("application") -> ManifestType2.ManifestTypeApplication
            else -> throw DownloadException("Unrecognized media type in dash manifest: $mediaType")
        }
    }

    /**
     * Appends one run of equal-length entries and returns where the next run starts. A
     * non-negative repeats gives 1 + repeats entries; a negative one asks SdkVersion.countSegments
     * how many fit between previousStart and startNext. Example: previousStart 0, duration 2000,
     * repeats 2 appends entries at 0, 2000 and 4000 and returns 6000.
     */
    fun addTimelineEntries(
        list: MutableList<SegmentIndex>,
        previousStart: Long,
        duration: Long,
        startNext: Long,
        repeats: Int
    ): Long {
        var firstStart = previousStart
        val segments = if (repeats >= 0) 1 + repeats else SdkVersion.countSegments(
            startNext - previousStart,
            duration
        ).toInt()
        for (i in 0 until segments) {
            list.add(SegmentIndex(firstStart, duration))
            firstStart += duration
        }
        return firstStart
    }

    //build a segment based not time based
    fun parseSegmentUrl(
        parser: XmlPullParser,
        segmentIndex: Int,
        useSourceUrl: Boolean,
        baseUrl: String
    ): Segment? {
        // useSourceUrl picks sourceURL and range instead of media and mediaRange; the call in this
        // class passes false.
        var url = XmlHelper.readAttribute(parser, if (useSourceUrl) "sourceURL" else "media")
        val segRange =
            XmlHelper.readAttribute(parser, if (useSourceUrl) "range" else "mediaRange")
        var rangeOffset: Int = -1
        var rangeLength: Int = -1

        // An inclusive range 100-199 gives offset 100 and length 100; 100 alone gives offset 100
        // and length -1, and -1 in both means no range.
        if (segRange != null) {
            try {
                val splitIndex = segRange.split("-")
                if (!splitIndex.isEmpty()) {
                    rangeOffset = splitIndex[0].toInt()
                    rangeLength = if (splitIndex.size > 1) splitIndex[1].toInt() - rangeOffset + 1 else -1
                }
            } catch (ex: NumberFormatException){
                Logger.DashLog.warn("Could not parse range defined in DASh manifest: $segRange")
                throw DownloadException("Failed to parse range in segment definition")
            }
        }

        // A range without its own URL addresses a byte span of the base URL itself.
        if ((rangeOffset >= 0 || rangeLength >= 0) && url == null) {
            url = baseUrl
        }

        // Segments get duration 0; with neither URL nor range null is returned and the caller adds
        // nothing.
        if (url != null) {
            return Segment(
                index = segmentIndex,
                segmentUrl = resolveUrl(url, baseUrl),
                duration = 0f,
                byteOffset = rangeOffset,
                byteLength = rangeLength
            )
        }
        return null
    }

    /**
     * Replaces currentPeriod; the start attribute overrides the computed start and the duration
     * attribute overrides the remaining-time fallback.
     */
    fun parsePeriod(parser: XmlPullParser, start: Long, duration: Long) {
        var periodStart = start
        val value: String? = XmlHelper.readAttribute(parser, "start")
        if (value != null) {
            periodStart = SdkVersion.parseDuration(value)
        }
        val periodDuration: Long = parseLongOrDefault(
            XmlHelper.readAttribute(
                parser,
                "duration"
            ),
            duration
        )

        currentPeriod = DashPeriod(startMs = periodStart, durationMs = periodDuration)
    }

    /**
     * Expands S elements into SegmentIndex entries. Each S is expanded only when the next S or the
     * end tag is reached, so the next start time, or periodDuration for the last S, can bound a
     * negative r. An S without t starts where the previous run ended, and a first S without t
     * starts at 0.
     */
    @Throws(XmlPullParserException::class, IOException::class)
    suspend fun parseSegmentTimeline(parser: XmlPullParser, periodDuration: Long): List<SegmentIndex> {
        val repeatTimeline: MutableList<SegmentIndex> = mutableListOf()
        var previousStart = 0L
        var timeValue = -1L

        // Holds the current S's r value; a missing r becomes 0, meaning a single entry.
        var startVal = -1
        var durationVal: Long = TIME_UNSET
        var firstStart: Long
        var hasStart = false

        while (true) {
            parser.nextToken()

            if (XmlHelper.isStartTag(parser, "S")) {
                firstStart = XmlHelper.readAttribute(parser, "t")?.toLong() ?: TIME_UNSET
                // Emits the previous S now that this S's t is known as its upper bound.
                if (hasStart) {
                    previousStart = addTimelineEntries(
                        repeatTimeline,
                        timeValue,
                        durationVal,
                        firstStart,
                        startVal
                    )
                }

                timeValue = if (firstStart != TIME_UNSET) firstStart else previousStart
                durationVal = XmlHelper.readAttribute(parser, "d")?.toLong() ?: TIME_UNSET
                startVal = XmlHelper.readAttribute(parser, "r")?.toInt() ?: 0
                hasStart = true
            } else if (XmlHelper.isAnyStartTag(parser)) {
                XmlHelper.skipElement(parser)
            }
            if (!XmlHelper.isEndTag(
                    parser,
                    "SegmentTimeline"
                ) && coroutineContext.isActive
            ) continue

            break
        }

        // The last S is bounded by the Period duration, which is TIME_UNSET outside a Period.
        if (hasStart) {
            addTimelineEntries(
                repeatTimeline,
                timeValue,
                durationVal,
                periodDuration,
                startVal
            )
        }

        return repeatTimeline
    }
    companion object {
        // marks a time or duration that is not set
        private const val TIME_UNSET = -9223372036854775807L

        /**
         * Attributes copied by readAttributes; any other attribute on an element is ignored by it.
         */
        private val ATTRIBUTE_NAMES = listOf(
            "mimeType",
            "id",
            "codecs",
            "width",
            "height",
            "lang",
            "bandwidth",
            "startNumber",
            "timescale",
            "duration"
        )
    }
}
