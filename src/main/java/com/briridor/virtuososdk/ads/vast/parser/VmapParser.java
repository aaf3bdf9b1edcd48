/*
 * Reads a VMAP playlist from a character stream into a VmapDocument, or keeps a plain VAST
 * document when the root element is VAST. parseVmap walks the top level of a pull parser and hands
 * each AdBreak element to readAdBreak. readAdBreak consumes events up to that break's end tag and
 * keeps the break only if isAdBreakValid accepts it. Inline VAST data goes to a VastParser that
 * reads from the same pull parser. Once the XML is read, each kept break with a tag URI has its
 * VAST document fetched over the network and parsed. The parser, the document, the current break
 * and the last text are instance fields shared by these methods, and parseVmap must run first
 * because it creates the parser and the document that readAdBreak fills.
 */
package com.briridor.virtuososdk.ads.vast.parser;

import app.clock.Logger;
import app.clock.NetworkConfig;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VmapParser extends VastBaseParser {

    /**
     * Reused for inline VASTAdData, for a plain VAST root and for every fetched tag.
     */
    private VastParser vastParser;
    private VmapDocument vmapDocument;
    /**
     * Break being built by readAdBreak, then checked by isAdBreakValid.
     */
    private VmapDocument.AdBreak currentAdBreak;
    /**
     * Text of the most recent TEXT event; end-tag handlers read it as the content of the element
     * that is closing. It is not cleared between elements.
     */
    private String currentText;

    public VmapParser() {
        currentText = null;
        vastParser = new VastParser();
    }

    /**
     * Opens a connection for the tag URL and parses the response body as VAST. The reader is
     * closed before the connection is disconnected, each in its own finally block, so both run
     * even when parsing throws; an IOException from connecting or reading becomes a
     * VastParserException.
     */
    private VastDocument fetchVastTag(URL tagUri) throws VastParserException {
        VastDocument vast = null;
        try {
            HttpURLConnection connection = NetworkConfig.SecureConnector.openConnection(tagUri);
            try {
                // Without a charset argument the body is decoded with the platform default
                // charset.
                Reader r = new InputStreamReader(connection.getInputStream());
                try {
                    vast = vastParser.parseReader(r);
                } finally {
                    r.close();
                }
            } finally {
                connection.disconnect();
            }

        } catch (IOException e) {
            throw new VastParserException("IO Error", 2, e);
        }
        return  vast;
    }

    /**
     * Called with the parser on an AdBreak start tag. It copies the break's attributes, then
     * consumes events until the matching end tag and leaves the parser on that end tag, so the
     * next() call in parseVmap continues after the break.
     */
    private void readAdBreak() throws XmlPullParserException, IOException {
        currentAdBreak = new VmapDocument.AdBreak();

        for (int i = 0; i < parser.getAttributeCount(); i++) {

            String a = parser.getAttributeName(i);
            if ("timeOffset".equalsIgnoreCase(a)) {
                currentAdBreak.timeOffset = parser.getAttributeValue(i);
            } else if ("breakType".equalsIgnoreCase(a)){
                currentAdBreak.breakType = parser.getAttributeValue(i);
            } else if ("breakId".equalsIgnoreCase(a)) {
                currentAdBreak.breakId = parser.getAttributeValue(i);
            } else if ("repeatAfter".equalsIgnoreCase(a)) {
                currentAdBreak.repeatAfter = parser.getAttributeValue(i);
            }
        }

        // depth counts start tags seen inside the break; while parsingExtension is set, start tags
        // and most end tags are ignored, but closing Extensions or AdBreak tags are still handled.
        int event = parser.next();
        boolean finished = false;
        int depth = 0;
        boolean parsingExtension = false;

        VmapDocument.VmapTrackingEvent trackingEvent = null;
        while (event != XmlPullParser.END_DOCUMENT && !finished) {
            String name = parser.getName();
            switch (event) {
                case XmlPullParser.START_TAG:
                    if (Logger.isEnabled(3)) Logger.debug("AdBreak Start tag " + name);
                    depth++;

                    if ("Extensions".equalsIgnoreCase(name)) {
                        parsingExtension = true;
                        Logger.warn("Extensions not currently supported");

                    } else if(parsingExtension){
                        // skip everything inside Extensions
                        if (Logger.isEnabled(3)) Logger.debug("Ignoring " + name);
                    } else if ("VASTAdData".equalsIgnoreCase(name)){
                        // Steps past the VASTAdData start tag so that the VAST parser begins on
                        // the event after it.
                        parser.next();
                        currentAdBreak.adSource.vastDocument = vastParser.parseXml(parser);

                    } else if ("Tracking".equalsIgnoreCase(name)) {
                        // Only one Tracking can be open at a time; a second start tag before an
                        // end tag replaces the first, which is never added.
                        if(trackingEvent != null) {
                            Logger.warn("Overwriting another tracking tag");
                        }
                        trackingEvent = new VmapDocument.VmapTrackingEvent();
                        trackingEvent.event = parser.getAttributeValue("", "event");

                    } else if ("TrackingEvents".equalsIgnoreCase(name)) {
                        //nothing to do

                    } else if ("AdSource".equalsIgnoreCase(name)) {
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            String a = parser.getAttributeName(i);
                            if ("id".equalsIgnoreCase(a)) {
                                currentAdBreak.adSource.id = parser.getAttributeValue(i);
                            } else if ("allowMultipleAds".equalsIgnoreCase(a)){
                                // parseBoolean accepts only a case-insensitive true, so
                                // allowMultipleAds="1" or an empty value stores false instead of
                                // keeping the default true.
                                currentAdBreak.adSource.allowMultipleAds = parseBoolean(parser.getAttributeValue(i));
                            } else if ("followRedirects".equalsIgnoreCase(a)) {
                                currentAdBreak.adSource.followRedirects = parseBoolean(parser.getAttributeValue(i));
                            }
                        }

                    } else if ("CustomAdData".equalsIgnoreCase(name)) {
                        // Only the presence of CustomAdData is recorded, not its content, but that
                        // alone is enough to pass validation.
                        currentAdBreak.adSource.hasCustomAdData = true;

                    } else if ("AdTagURI".equalsIgnoreCase(name)) {
                        // contents handled at END_TAG
                    } else {
                        if(Logger.isEnabled(3)) Logger.debug("Unhandled creative start tag: " + name);
                    }
                    break;
                case XmlPullParser.TEXT:
                    currentText = parser.getText();
                    break;
                case XmlPullParser.END_TAG:
                    if ("AdBreak".equalsIgnoreCase(name)) {
                        finished = true;
                    } else if ("Extensions".equalsIgnoreCase(name)) {
                        parsingExtension = false;
                    } else if(!parsingExtension) {
                        if ("Tracking".equalsIgnoreCase(name)) {
                            if(null != trackingEvent) {
                                // validateUrl returns null for malformed text, so a Tracking with
                                // a bad URL is still added, with a null url.
                                trackingEvent.url = validateUrl(currentText);
                                currentAdBreak.trackingEvents.add(trackingEvent);
                                trackingEvent = null;
                            } else {
                                if(Logger.isEnabled(3)) Logger.debug("Closing tracking element with no open tracking object");
                            }
                        } else if ("VASTAdData".equalsIgnoreCase(name)) {
                            if(currentAdBreak.adSource.vastDocument == null) {
                                Logger.warn("Inline vast data missing");
                            }
                        } else if ("AdTagURI".equalsIgnoreCase(name)){
                            // A malformed URI becomes null here, so the break then needs inline
                            // VAST or custom ad data to pass validation.
                            currentAdBreak.adSource.tagUri = validateUrl(currentText);
                        }
                    }
                    // more closing tags than opening ones means the AdBreak close was passed
                    if(depth < 0) {
                        if(Logger.isEnabled(3)) Logger.debug("Missed AdBreak close");
                        finished = true;
                    }
                    // The check above runs before this decrement, so an unmatched end tag first
                    // takes depth from 0 to -1, and the next end tag stops the loop.
                    depth--;
                    break;
            }
            // Once finished is set, the parser stays on the closing event instead of advancing.
            if (!finished) event = parser.next();
        }

        if(isAdBreakValid()) {
            vmapDocument.adBreaks.add(currentAdBreak);
        }
    }

    /**
     * A break needs at least one source (a tag URI, inline VAST data or custom ad data) plus both
     * timeOffset and breakType. For example, a break with a tag URI and a timeOffset but no
     * breakType is rejected and logged at info level.
     */
    private boolean isAdBreakValid() {
        if ((currentAdBreak.adSource.tagUri==null) && (currentAdBreak.adSource.vastDocument == null) && !currentAdBreak.adSource.hasCustomAdData) {
            if (Logger.isEnabled(4))
                Logger.info("VMAP AdBreak failed validation: no ad source");
            return false;
        }
        if ((currentAdBreak.timeOffset == null) || (currentAdBreak.breakType == null)) {
            if (Logger.isEnabled(4))
                Logger.info("VMAP AdBreak failed validation: missing required attributes");
            return false;
        }
        return true;
    }

    /**
     * Parses the whole stream first, then fetches the linked VAST tags one after another on the
     * calling thread, so the call blocks on network I/O. XML errors become a VastParserException
     * carrying the line and column, and I/O errors become one named IO Error.
     */
    public VmapDocument parseVmap(Reader reader) throws VastParserException {
        vmapDocument = new VmapDocument();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace awareness makes getName return local names, so prefixed tags such as
            // vmap:AdBreak still match the comparisons below.
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
            parser.setInput(reader);

            int event = parser.getEventType();
            boolean finished = false;
            int depth = 0;


            while (event != XmlPullParser.END_DOCUMENT && !finished) {
                String name = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if ("AdBreak".equalsIgnoreCase(name)) {
                            // depth becomes 1 only after a VMAP start tag, so an AdBreak before
                            // any VMAP root is warned about but still read.
                            if(depth < 1) {
                                Logger.warn("VMAP Document missed root tag");
                            }
                            readAdBreak();
                        } else if ("VAST".equalsIgnoreCase(name)) {
                            // The VAST parser receives the pull parser positioned on the VAST
                            // start tag, and no VMAP ad breaks are read after it.
                            VastDocument document = vastParser.parseXml(parser);
                            vmapDocument.setVastDocument(document);
                            // a plain VAST document, nothing more to read
                            finished = true;
                        } else if ("VMAP".equalsIgnoreCase(name)) {
                            depth++;

                            // Read the version
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String a = parser.getAttributeName(i);
                                if ("version".equalsIgnoreCase(a)) {
                                    vmapDocument.version = parser.getAttributeValue(i);
                                    break;
                                }
                            }

                        } else {
                            if(Logger.isEnabled(3)) Logger.debug("Unhandled start tag: " + name);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        currentText = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if ("VMAP".equalsIgnoreCase(name)) {
                            finished = true;
                        }
                        break;
                }
                // This advances once more even after finished is set.
                event = parser.next();
            }

            // now pull down any VAST ad tags we have found and insert into our ad breaks
            for (VmapDocument.AdBreak adBreak : vmapDocument.adBreaks) {
                if(adBreak.adSource.tagUri != null )
                {
                    // A MalformedURLException here is an IOException and would surface as IO
                    // Error.
                    URL tagUri = new URL(adBreak.adSource.tagUri);
                    // This replaces any inline VAST document the break already had; a failing
                    // fetch throws out of parseVmap, so no document is returned.
                    adBreak.adSource.vastDocument = fetchVastTag(tagUri);
                }
            }


        } catch (XmlPullParserException e) {
            String reason = "Line " + e.getLineNumber() + " column " + e.getColumnNumber();
            throw new VastParserException(reason, 3, e);
        } catch (IOException e) {
            throw new VastParserException("IO Error", 2, e);
        }
        return vmapDocument;
    }
}
