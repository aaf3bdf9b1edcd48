/*
 * Parses a DASH MPD document from an XmlPullParser into a list of Period objects plus generic
 * child elements, fills in the period durations and total duration the document leaves out, and
 * serializes the tree back to XML. After parsing, callers trim it to chosen tracks. selectTracks
 * edits every period in place and records the chosen bandwidths and video size in this object's
 * fields. withSelectedTracks filters only the first period into a new manifest object that shares
 * the same Period objects. setRenditionFilter must be called before either selection method
 * whenever a non-empty set of desired video sizes is passed, since the size test goes through that
 * filter.
 */
package dash.manifest;

import android.text.TextUtils;

import app.clock.Logger;
import app.info.url.UrlResolver;

import com.briridor.virtuososdk.client.IDASHManifestRenditionSelector;
import com.briridor.virtuososdk.client.ILanguageSettings;
import com.briridor.virtuososdk.internal.interfaces.EngMimeTypeSettings;
import com.briridor.virtuososdk.manifestparsing.b_2;
import com.briridor.virtuososdk.manifestparsing.DashPlaylistHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MpdManifest extends ManifestElement {
    public String baseUrl;
    public final List<Period> periods;
    public final String manifestUrl;
    public final long duration;
    /**
     * Both stay -1 until selectTracks copies width and height from the first contentType 2 set
     * kept in a period; with several periods, the last period that has such a set wins.
     */
    public int videoWidth = -1;
    public int videoHeight = -1;
    /**
     * Set by selectTracks from the segmentIndex of the first kept contentType 2 and contentType 3
     * set, which that method fills with the chosen representation's bandwidth; zero until then.
     */
    public int videoBandwidth;
    public int audioBandwidth;
    /**
     * Only consulted when a selection method receives a non-empty desiredVideoSizes set; its
     * hasAnyTag decides whether a "WxH" string such as "1280x720" counts as desired.
     */
    private DashPlaylistHandler renditionFilter = null;

    MpdManifest(String id, String text, long duration, String baseUrl, String manifestUrl, List<ManifestElement> children, List<Period> periods) {
        super("MPD", id, id, text, children);
        this.baseUrl = baseUrl;
        this.periods = periods;
        this.manifestUrl = manifestUrl;
        this.duration = duration;
    }

    /**
     * Reads from the current MPD start tag up to its matching end tag, dispatching each child. The
     * first BaseURL sets the base handed to periods, Period tags become Period objects, text nodes
     * overwrite text so the last one is kept, and any other tag is kept as a generic child. A
     * BaseURL that comes after a Period does not reach that earlier period, because each period
     * takes baseUrl as it stands when its tag is read. Throws ManifestParseException when there is
     * no period or a duration cannot be worked out.
     */
    public static MpdManifest parse(XmlPullParser xpp, String manifestUrl, EngMimeTypeSettings mimeTypeSettings) throws XmlPullParserException, IOException {
        String id = AttributeReader.read(xpp);
        long mediaDuration = ParserHelper.parseLongAttribute(xpp, "mediaPresentationDuration", -1L);
        String type = xpp.getAttributeValue(null, "type");
        boolean isDynamic = type != null ? "dynamic".equals(type) : false;
        // A dynamic document gives the first period no default start (-1); otherwise the first
        // period defaults to start 0.
        long nextPeriodStart = isDynamic ? -1L : 0L;
        int firstUnknownPeriod = -1;
        String baseUrl = manifestUrl;
        String text = null;
        List<Period> periods = new ArrayList<>();
        List<ManifestElement> children = new ArrayList<>();
        boolean foundBaseUrl = false;
        do {
            xpp.next();
            if (ParserHelper.isStartTag(xpp, "BaseURL")) {
                // Only the first BaseURL is used; later ones are kept as children.
                if (!foundBaseUrl) {
                    baseUrl = ManifestElement.parseBaseUrl(xpp, baseUrl, children);
                    foundBaseUrl = true;
                } else {
                    children.add(ManifestElement.parseElement(xpp));
                }
            } else if (ParserHelper.isStartTag(xpp, "Period")) {
                Period period = Period.parse(xpp, baseUrl, nextPeriodStart, mimeTypeSettings);
                // Each period's default start is the previous period's start plus its duration,
                // and a missing duration gives the next period a default of -1. Example: start 0
                // with duration 10 gives the next period a default start of 10.
                nextPeriodStart = period.duration != -1 ? period.startTime + period.duration : -1L;
                if (nextPeriodStart == -1 && firstUnknownPeriod < 0) {
                    firstUnknownPeriod = periods.size();
                }
                periods.add(period);
            } else if (ParserHelper.isText(xpp)) {
                text = xpp.getText();
            } else if (ParserHelper.isAnyStartTag(xpp)) {
                children.add(ManifestElement.parseElement(xpp));
            }
        } while (!ParserHelper.isEndTag(xpp, "MPD"));
        if (periods.isEmpty()) {
            throw new ManifestParseException("No periods found.");
        }
        // Backfills durations only when some period's end was unknown. With one period the total
        // media duration is used; with several, a period's duration comes from the next period's
        // start, and the last one gets what the total leaves over.
        if (firstUnknownPeriod >= 0) {
            if (periods.size() == 1) {
                if (mediaDuration == -1) {
                    throw new ManifestParseException("Unable to determine start of period " + firstUnknownPeriod);
                }
                periods.get(0).duration = mediaDuration;
            } else {
                long start = 0;
                // start sums the durations of the periods already visited, so at the last period
                // it equals the combined length of all earlier ones.
                for (int i = 0; i < periods.size(); i++) {
                    Period period2 = periods.get(i);
                    if (period2.duration == -1) {
                        if (i + 1 < periods.size()) {
                            long nextStart = periods.get(i + 1).startTime;
                            if (nextStart == -1) {
                                throw new ManifestParseException("Unable to determine start of period " + Integer.toString(i + 1));
                            }
                            // Example: a period starting at 10 followed by one starting at 25 gets
                            // duration 15; a next start that is not later than this start gives
                            // zero or less and fails.
                            period2.duration = nextStart - period2.startTime;
                            if (period2.duration <= 0) {
                                throw new ManifestParseException("Unable to determine duration of period " + Integer.toString(i));
                            }
                        } else if (mediaDuration != -1) {
                            // Example: a total of 40 with earlier periods summing to 10 gives the
                            // last period 30.
                            period2.duration = mediaDuration - start;
                        } else {
                            throw new ManifestParseException("Unable to determine duration of period, total duration not set " + Integer.toString(i));
                        }
                    }
                    start += period2.duration;
                }
            }
        }
        // Without mediaPresentationDuration the total is derived from the periods, which by now
        // all carry a duration or have already caused an exception.
        if (mediaDuration == -1) {
            if (periods.size() == 1) {
                if (periods.get(0).duration == -1) {
                    throw new ManifestParseException("Unable to determine duration of manifest");
                }
                mediaDuration = periods.get(0).duration;
            } else {
                Period lastPeriod = periods.get(periods.size() - 1);
                // The span runs from the first period's start to the last period's end, so gaps
                // between periods count. Example: first start 0, last start 10 with duration 30
                // gives 40.
                mediaDuration = (lastPeriod.startTime - periods.get(0).startTime) + lastPeriod.duration;
            }
        }
        return new MpdManifest(id, text, mediaDuration, baseUrl, manifestUrl, children, periods);
    }

    @Override // dash.manifest.ManifestElement
    protected String serializeChildren(int indent) {
        StringBuffer st = new StringBuffer();
        for (Period p : this.periods) {
            st.append(p.serialize(indent));
        }
        return st.toString();
    }

    @Override // dash.manifest.ManifestElement
    public String toXmlString() {
        StringBuffer st = new StringBuffer();
        // The XML declaration and a CRLF line break precede the base-class serialization.
        st.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append("\r\n");
        st.append(super.toXmlString());
        return st.toString();
    }

    /**
     * Ensures the children hold a BaseURL element when baseUrl is set, inserting one at the front
     * when no child is found under that name; does nothing when baseUrl is null.
     */
    public void addBaseUrlIfMissing() {
        if (this.baseUrl != null) {
            boolean hasBaseUrl = false;
            if (this.children != null && this.children.size() > 0) {
                Iterator<ManifestElement> it = this.children.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    ManifestElement child = it.next();
                    if (child.name == "BaseURL") {
                        hasBaseUrl = true;
                        break;
                    }
                }
            }
            if (!hasBaseUrl) {
                List<ManifestElement> elements = new ArrayList<>(this.children);
                // the base url is everything up to and including the last '/'
                int lastSep = this.baseUrl.lastIndexOf(47);
                // Example: a baseUrl of "media/v1/manifest.mpd" yields the text "media/v1/"; with
                // no '/' the cut point comes from UrlResolver.splitUrl.
                elements.add(0, new ManifestElement("BaseURL", null, null, this.baseUrl.substring(0, lastSep != -1 ? lastSep + 1 : UrlResolver.splitUrl(this.baseUrl)[1]), null));
                // children becomes unmodifiable here, so a later attempt to add to that list
                // throws UnsupportedOperationException.
                this.children = Collections.unmodifiableList(elements);
            }
        }
    }

    /**
     * Trims every period in place to at most one representation per kept contentType 2 and
     * contentType 3 set, keeps one contentType 3 set per language when that language's sets share
     * the same structure, records the chosen bandwidths and video size, and returns this same
     * object. The ManifestParseException it throws carries flags telling whether language, role or
     * size filtering removed candidates and whether any size matched.
     */
    public final MpdManifest selectTracks(int targetVideoBandwidth, int targetAudioBandwidth, Set<String> desiredVideoSizes, String[] desiredAudioTracks, ILanguageSettings languageSettings, IDASHManifestRenditionSelector selector) throws ManifestParseException {
        String videoSize;
        boolean sizeSpecified = desiredVideoSizes != null && desiredVideoSizes.size() > 0;
        Iterator<Period> it = this.periods.iterator();
        boolean filteredBySize = false;
        boolean filteredByRole = false;
        boolean sizeMatched = false;
        boolean filteredByLanguage = false;
        while (it.hasNext()) {
            boolean foundAudio = false;
            boolean foundVideo = false;
            Period period = it.next();
            ArrayList<AdaptationSet> appropriateAdaptations = new ArrayList<>();
            Iterator<AdaptationSet> it2 = period.adaptationSets.iterator();
            while (it2.hasNext()) {
                AdaptationSet adaptation = it2.next();
                // Routing per set: a contentType 2 set goes to the selector when one is given;
                // other contentType 2 sets and all contentType 3 sets go through bandwidth
                // selection; contentType 5 sets are filtered by language; every other set is kept
                // untouched.
                if (adaptation.contentType != 2 || selector == null) {
                    if (adaptation.contentType != 3 && adaptation.contentType != 2) {
                        if (adaptation.contentType != 5) {
                            appropriateAdaptations.add(adaptation);
                        } else if (!TextUtils.isEmpty(adaptation.language)) {
                            if (languageSettings.isBlocked(adaptation.language)) {
                                appropriateAdaptations.add(adaptation);
                            }
                        } else {
                            // Without a set-level language, each representation is tested with
                            // languageSettings.isBlocked, only those it returns true for stay, and
                            // the set is kept only if any remain.
                            ArrayList<Representation> acceptedRepresentations = new ArrayList<>();
                            for (Representation representation : adaptation.representations) {
                                if (languageSettings.isBlocked(representation.language)) {
                                    acceptedRepresentations.add(representation);
                                }
                            }
                            adaptation.representations.retainAll(acceptedRepresentations);
                            if (adaptation.representations.size() > 0) {
                                appropriateAdaptations.add(adaptation);
                            }
                        }
                    } else {
                        // These flags record that the period had candidates before filtering, so
                        // the check after the loop can tell a period that never offered a kind
                        // from one whose candidates were all filtered out.
                        if (adaptation.contentType == 2 && adaptation.representations.size() > 0) {
                            foundVideo = true;
                        }
                        if (adaptation.contentType == 3 && adaptation.representations.size() > 0) {
                            foundAudio = true;
                        }
                        // A contentType 3 set that has a language is dropped whole unless
                        // languageSettings.isAllowed accepts it. Sets without a language go on to the
                        // per-representation checks.
                        if (adaptation.contentType != 3 || TextUtils.isEmpty(adaptation.language) || languageSettings.isAllowed(adaptation.language)) {
                            Representation lowestBandwidthRep = null;
                            Representation exactBandwidthRep = null;
                            Representation lowerBandwidthRep = null;
                            // Filters run before the bandwidth comparison, so an exact or nearby
                            // bandwidth is chosen only among representations that passed the role,
                            // language or size tests.
                            for (Representation rep : adaptation.representations) {
                                if (adaptation.contentType == 3) {
                                    if (!matchesAny(desiredAudioTracks, rep.id)) {
                                        filteredByRole = true;
                                        continue;
                                    }
                                    if (!languageSettings.isAllowed(rep.language)) {
                                        filteredByLanguage = true;
                                        continue;
                                    }
                                    filteredByLanguage = true;
                                } else {
                                    if (rep.width > 0 && rep.height > 0) {
                                        videoSize = String.format(Locale.US, "%dx%d", Integer.valueOf(rep.width), Integer.valueOf(rep.height));
                                    } else {
                                        videoSize = null;
                                    }
                                    // When sizes are requested, a representation without a
                                    // positive width and height never passes; this line
                                    // dereferences renditionFilter, so setRenditionFilter must
                                    // have been called first.
                                    if (sizeSpecified && (videoSize == null || !this.renditionFilter.hasAnyTag(videoSize, desiredVideoSizes))) {
                                        filteredBySize = true;
                                        continue;
                                    }
                                    sizeMatched = true;
                                }
                                // An exact bandwidth match stops the scan at once, so later
                                // representations are not compared.
                                if ((adaptation.contentType == 3 && targetAudioBandwidth == rep.bandwidth) || (adaptation.contentType == 2 && targetVideoBandwidth == rep.bandwidth)) {
                                    exactBandwidthRep = rep;
                                    break;
                                }
                                // highest bandwidth still below the target
                                if ((lowerBandwidthRep == null || rep.bandwidth > lowerBandwidthRep.bandwidth) && rep.bandwidth < (adaptation.contentType == 3 ? targetAudioBandwidth : targetVideoBandwidth)) {
                                    lowerBandwidthRep = rep;
                                }
                                if (lowestBandwidthRep == null || rep.bandwidth < lowestBandwidthRep.bandwidth) {
                                    lowestBandwidthRep = rep;
                                }
                            }
                            Representation representationToUse;
                            // Priority is exact match, then the highest bandwidth below the
                            // target, then the lowest overall. Example: bandwidths 300, 800 and
                            // 1500 with target 1000 pick 800; with target 200 none is below, so
                            // 300 is picked.
                            if (exactBandwidthRep != null) {
                                representationToUse = exactBandwidthRep;
                            } else if (lowerBandwidthRep != null) {
                                representationToUse = lowerBandwidthRep;
                            } else {
                                representationToUse = lowestBandwidthRep;
                            }
                            if (representationToUse != null) {
                                // segmentIndex holds the chosen bandwidth;
                                // AdaptationGroup.selectBest compares it with the target, and the
                                // bandwidth fields are copied from it after grouping.
                                adaptation.segmentIndex = representationToUse.bandwidth;
                                adaptation.representations.retainAll(Arrays.asList(representationToUse));
                                if (representationToUse.width > 0 && representationToUse.height > 0) {
                                    adaptation.width = representationToUse.width;
                                    adaptation.height = representationToUse.height;
                                }
                            } else {
                                // Every representation was filtered out, so the set is emptied
                                // and, by the check below, left out of the period.
                                ArrayList<Representation> emptyList = new ArrayList<>();
                                adaptation.representations.retainAll(emptyList);
                            }
                            if (adaptation.representations != null && adaptation.representations.size() > 0) {
                                appropriateAdaptations.add(adaptation);
                            }
                        }
                    }
                } else {
                    // Selector path: each representation is wrapped together with its list
                    // position, and the selector's choice is mapped back to one representation; a
                    // null choice empties the set and leaves it out of the period.
                    ArrayList<IDASHManifestRenditionSelector.IDASHVideoRendition> videoRenditions = new ArrayList<>();
                    int position = 0;
                    for (Representation rep2 : adaptation.representations) {
                        videoRenditions.add(new b_2(position, rep2.width, rep2.height, rep2.bandwidth, rep2.segmentInfo, rep2.id, rep2.baseUrl, rep2.codecs));
                        position++;
                    }
                    if (position > 0) {
                        foundVideo = true;
                    }
                    IDASHManifestRenditionSelector.IDASHVideoRendition selection = selector.selectVideoRendition(null, videoRenditions);
                    if (selection == null) {
                        if (Logger.isLoggable(4)) {
                            Logger.log("Null result from manifest track selector. Not adding any items from adaptation set");
                        }
                        adaptation.representations.retainAll(new ArrayList());
                    } else {
                        try {
                            // The value read from the cast selection indexes representations; a
                            // value outside the list is caught below, empties the set and leaves
                            // it out.
                            Representation representationToUse2 = adaptation.representations.get(((b_2) selection).a());
                            adaptation.segmentIndex = representationToUse2.bandwidth;
                            adaptation.representations.retainAll(Arrays.asList(representationToUse2));
                            if (representationToUse2.width > 0 && representationToUse2.height > 0) {
                                adaptation.width = representationToUse2.width;
                                adaptation.height = representationToUse2.height;
                            }
                            appropriateAdaptations.add(adaptation);
                        } catch (IndexOutOfBoundsException e) {
                            Logger.log("Invalid result from manifest track selector. Not adding any items from adaptation set");
                            adaptation.representations.retainAll(new ArrayList());
                        }
                    }
                }
            }
            // audio sets are grouped by language, other sets are kept as they are
            Map<String, AdaptationGroup> sets = new HashMap<>();
            // adaptationsFinal collects the sets that are not contentType 3 in their original
            // order; chosen contentType 3 sets are put in front of them afterwards.
            ArrayList<AdaptationSet> adaptationsFinal = new ArrayList<>();
            for (AdaptationSet as : appropriateAdaptations) {
                if (as.contentType == 3) {
                    // Sets with no language share the "default" key, so all of them fall into one
                    // group.
                    String key = as.language != null ? as.language : "default";
                    AdaptationGroup group = sets.get(key);
                    if (group == null) {
                        group = new AdaptationGroup(key, targetAudioBandwidth);
                    }
                    group.addSet(as);
                    sets.put(key, group);
                } else {
                    adaptationsFinal.add(as);
                }
            }
            Iterator group2 = sets.values().iterator();
            while (group2.hasNext()) {
                AdaptationGroup group3 = (AdaptationGroup) group2.next();
                // selectBest returns null when a group's sets differ in structure; then every set
                // of that group is kept, appended after the others.
                AdaptationSet selected = group3.selectBest();
                if (selected != null) {
                    // Each selected set goes to index 0, so these come first; with several
                    // language groups their relative order follows HashMap iteration and is not
                    // fixed.
                    adaptationsFinal.add(0, selected);
                } else {
                    adaptationsFinal.addAll(group3.adaptationSets);
                }
            }
            period.adaptationSets.clear();
            period.adaptationSets.addAll(adaptationsFinal);
            // Only the first kept contentType 3 and contentType 2 sets in the final order feed the
            // bandwidth and size fields; each period that has such a set overwrites what an
            // earlier period wrote.
            boolean firstVideoFound = false;
            boolean firstAudioFound = false;
            Iterator<AdaptationSet> it3 = period.adaptationSets.iterator();
            while (it3.hasNext()) {
                AdaptationSet adaptation2 = it3.next();
                if (!firstAudioFound && adaptation2.contentType == 3) {
                    this.audioBandwidth = adaptation2.segmentIndex;
                    firstAudioFound = true;
                }
                if (!firstVideoFound && adaptation2.contentType == 2) {
                    this.videoBandwidth = adaptation2.segmentIndex;
                    this.videoWidth = adaptation2.width;
                    this.videoHeight = adaptation2.height;
                    firstVideoFound = true;
                }
                if (firstAudioFound && firstVideoFound) {
                    break;
                }
            }
            // Fails only when the period offered a non-empty set of a kind but none of that kind
            // survived; a period that never had one is accepted.
            if ((!firstAudioFound && foundAudio) || (!firstVideoFound && foundVideo)) {
                throw new ManifestParseException("No valid streams for period with base url: " + period.baseUrl, filteredByLanguage, filteredByRole, sizeMatched, filteredBySize);
            }
        }
        return this;
    }

    /**
     * Builds a new manifest whose period list holds the same Period objects and filters only the
     * first period: each contentType 2 and contentType 3 set keeps up to three representations,
     * contentType 5 sets are filtered by language, and others are kept. Because the Period and
     * AdaptationSet objects are shared, this manifest sees the same trimming. Throws
     * ManifestParseException unless the first period ends up with at least one set of each of
     * contentType 2 and contentType 3.
     */
    public final MpdManifest withSelectedTracks(int targetVideoBandwidth, int targetAudioBandwidth, Set<String> desiredVideoSizes, String[] desiredAudioTracks, ILanguageSettings languageSettings) throws ManifestParseException {
        boolean sizeSpecified = desiredVideoSizes != null && desiredVideoSizes.size() > 0;
        MpdManifest clone2 = new MpdManifest(this.id, this.text, this.duration, this.baseUrl, this.manifestUrl, this.children, new ArrayList());
        clone2.periods.addAll(this.periods);
        // parse rejects a document with no periods, so index 0 exists for a parsed manifest; later
        // periods pass through unchanged.
        Period firstPeriod = clone2.periods.get(0);
        ArrayList<AdaptationSet> clonedChildren = new ArrayList<>();
        boolean filteredByRole = false;
        boolean filteredByLanguage = false;
        boolean sizeMatched = false;
        boolean firstAudioFound = false;
        boolean firstVideoFound = false;
        boolean filteredBySizeSpecifier = false;
        for (AdaptationSet as : firstPeriod.adaptationSets) {
            // A contentType 3 set whose language languageSettings.isAllowed rejects is left out entirely.
            if (as.contentType != 3 || TextUtils.isEmpty(as.language) || languageSettings.isAllowed(as.language)) {
                List<Representation> representations = new ArrayList<>();
                if (as.contentType != 3 && as.contentType != 2) {
                    if (as.contentType != 5) {
                        representations.addAll(as.representations);
                    } else if (!TextUtils.isEmpty(as.language)) {
                        if (languageSettings.isBlocked(as.language)) {
                            clonedChildren.add(as);
                            continue;
                        }
                    } else {
                        for (Representation rep : as.representations) {
                            if (languageSettings.isBlocked(rep.language)) {
                                representations.add(rep);
                            }
                        }
                    }
                } else {
                    Representation exactMatchRep = null;
                    Representation highRep = null;
                    Representation mediumRep = null;
                    Representation lowRep = null;
                    Representation lowerRep = null;
                    for (Representation rep2 : as.representations) {
                        if (as.contentType == 3) {
                            if (!matchesAny(desiredAudioTracks, rep2.id)) {
                                filteredByRole = true;
                                continue;
                            }
                            if (!languageSettings.isAllowed(rep2.language)) {
                                filteredByLanguage = true;
                                continue;
                            }
                            filteredByLanguage = true;
                        } else {
                            String sizeString;
                            if (rep2.width > 0 && rep2.height > 0) {
                                sizeString = String.format(Locale.US, "%dx%d", Integer.valueOf(rep2.width), Integer.valueOf(rep2.height));
                            } else {
                                sizeString = null;
                            }
                            if (sizeSpecified && (sizeString == null || !this.renditionFilter.hasAnyTag(sizeString, desiredVideoSizes))) {
                                filteredBySizeSpecifier = true;
                                continue;
                            }
                            sizeMatched = true;
                        }
                        // There is no break here, so the last exact match in list order wins.
                        if ((as.contentType == 3 && targetAudioBandwidth == rep2.bandwidth) || (as.contentType == 2 && targetVideoBandwidth == rep2.bandwidth)) {
                            exactMatchRep = rep2;
                        }
                        lowerRep = ((lowerRep != null && rep2.bandwidth <= lowerRep.bandwidth) || rep2.bandwidth >= (as.contentType == 3 ? targetAudioBandwidth : targetVideoBandwidth)) ? lowerRep : rep2;
                        if (mediumRep == null || (rep2.bandwidth < mediumRep.bandwidth && rep2.bandwidth > (as.contentType == 3 ? targetAudioBandwidth : targetVideoBandwidth))) {
                            mediumRep = rep2;
                        }
                        if (highRep == null || rep2.bandwidth > highRep.bandwidth) {
                            highRep = rep2;
                        }
                        if (lowRep == null || rep2.bandwidth < lowRep.bandwidth) {
                            lowRep = rep2;
                        }
                    }
                    Representation representationToUse = mediumRep;
                    if (exactMatchRep != null) {
                        representationToUse = exactMatchRep;
                    } else if (highRep != null) {
                        representationToUse = highRep;
                    }
                    // keep the chosen, the highest and the lowest representation
                    if (representationToUse != null) {
                        // Example: bandwidths 300, 800 and 1500 with target 800 keep 800, 1500 and
                        // 300 in that order; with target 1000 there is no exact match, 1500 is
                        // chosen and only 300 is added after it.
                        representations.add(representationToUse);
                        if (!highRep.equals(representationToUse)) {
                            representations.add(highRep);
                        }
                        if (!lowRep.equals(representationToUse) && !highRep.equals(lowRep)) {
                            representations.add(lowRep);
                        }
                    }
                }
                // The set's own representation list is replaced, so the trimming also changes this
                // manifest's shared first period.
                as.representations.clear();
                as.representations.addAll(representations);
                if (as.representations.size() > 0) {
                    clonedChildren.add(as);
                }
            }
        }
        firstPeriod.adaptationSets.clear();
        firstPeriod.adaptationSets.addAll(clonedChildren);
        Iterator<AdaptationSet> it2 = firstPeriod.adaptationSets.iterator();
        while (true) {
            if (!it2.hasNext()) {
                break;
            }
            AdaptationSet adaptation = it2.next();
            if (!firstAudioFound && adaptation.contentType == 3) {
                firstAudioFound = true;
            }
            if (!firstVideoFound && adaptation.contentType == 2) {
                firstVideoFound = true;
            }
            if (firstAudioFound && firstVideoFound) {
                break;
            }
        }
        // Unlike selectTracks, both kinds are required here even if the period never offered one
        // of them.
        if (firstAudioFound && firstVideoFound) {
            return clone2;
        }
        throw new ManifestParseException("No valid streams for period with base url: " + firstPeriod.baseUrl, filteredByLanguage, filteredByRole, sizeMatched, filteredBySizeSpecifier);
    }

    public void setRenditionFilter(DashPlaylistHandler renditionFilter) {
        this.renditionFilter = renditionFilter;
    }

    /**
     * Returns true when there is nothing to match against: a null or empty array, or an empty str.
     * Otherwise true only if str, lowercased, contains some non-empty entry lowercased. Example:
     * id "audio_Main_en" matches entry "MAIN"; an array holding only empty strings matches
     * nothing.
     */
    private boolean matchesAny(String[] strings, String str) {
        if (strings == null || strings.length == 0 || TextUtils.isEmpty(str)) {
            return true;
        }
        boolean matches = false;
        String strLC = str.toLowerCase(Locale.US);
        for (String s : strings) {
            if (!TextUtils.isEmpty(s)) {
                matches = strLC.contains(s.toLowerCase(Locale.US));
                if (matches) {
                    break;
                }
            }
        }
        return matches;
    }

    /**
     * Holds the contentType 3 sets that share one language key and picks one of them by the
     * segmentIndex bandwidth that selectTracks stored on each.
     */
    static class AdaptationGroup {
        public final int targetBandwidth;
        private ArrayList<AdaptationSet> adaptationSets;

        public AdaptationGroup(String lang, int target) {
            this.targetBandwidth = target;
            this.adaptationSets = new ArrayList<>();
        }

        /**
         * Never sees an empty list, since selectTracks adds a set right after creating a group. A
         * single set is returned directly; several must share the same structure or null is
         * returned, and then the pick is the exact target, else the highest below it, else the
         * lowest.
         */
        public AdaptationSet selectBest() {
            AdaptationSet lowestAs;
            if (this.adaptationSets.size() == 1) {
                return this.adaptationSets.get(0);
            }
            List<ManifestElement> comparePoint = this.adaptationSets.get(0).children;
            for (int i = 1; i < this.adaptationSets.size(); i++) {
                if (!sameStructure(comparePoint, this.adaptationSets.get(i).children)) {
                    return null;
                }
            }
            Iterator<AdaptationSet> it2 = this.adaptationSets.iterator();
            AdaptationSet lowestIdentifiedAs = null;
            AdaptationSet lowMediumAs = null;
            AdaptationSet resultAs = null;
            while (true) {
                if (!it2.hasNext()) {
                    break;
                }
                AdaptationSet as = it2.next();
                if (as.segmentIndex == this.targetBandwidth) {
                    resultAs = as;
                    break;
                }
                if (lowMediumAs == null || as.segmentIndex > lowMediumAs.segmentIndex) {
                    if (as.segmentIndex < this.targetBandwidth) {
                        lowMediumAs = as;
                    }
                }
                if (lowestIdentifiedAs == null || as.segmentIndex < lowestIdentifiedAs.segmentIndex) {
                    lowestIdentifiedAs = as;
                }
            }
            if (resultAs == null) {
                if (lowMediumAs != null) {
                    lowestAs = lowMediumAs;
                } else {
                    lowestAs = lowestIdentifiedAs;
                }
                // Example: segmentIndex values 64000 and 128000 with target 96000 give the 64000
                // set; with target 32000 none is below, so the lowest, 64000, is returned.
                resultAs = lowestAs;
            }
            return resultAs;
        }

        public void addSet(AdaptationSet set) {
            this.adaptationSets.add(set);
        }

        /**
         * Two elements match when their names are equal and their toXmlString output is identical.
         */
        boolean hasMatchingNode(List<ManifestElement> list, ManifestElement searchTerm) {
            boolean same = false;
            Iterator<ManifestElement> it = list.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                ManifestElement me = it.next();
                if (me.name.equals(searchTerm.name) && me.toXmlString().equals(searchTerm.toXmlString())) {
                    same = true;
                    break;
                }
            }
            return same;
        }

        // ContentProtection elements are ignored when comparing
        boolean sameStructure(List<ManifestElement> list1, List<ManifestElement> list2) {
            // Each non-ContentProtection child of list2 must match some node in list1, and the two
            // counts of such children must be equal. Matching is by presence rather than pairing,
            // so two identical nodes in list2 can both match the same node in list1.
            int i1Size = 0;
            for (ManifestElement me1 : list1) {
                if (!me1.name.equalsIgnoreCase("ContentProtection")) {
                    i1Size++;
                }
            }
            boolean sameStructure = true;
            int i2Size = 0;
            for (ManifestElement me2 : list2) {
                if (sameStructure && !me2.name.equalsIgnoreCase("ContentProtection")) {
                    i2Size++;
                    sameStructure = hasMatchingNode(list1, me2);
                }
            }
            if (sameStructure) {
                sameStructure = i1Size == i2Size;
            }
            return sameStructure;
        }
    }
}
