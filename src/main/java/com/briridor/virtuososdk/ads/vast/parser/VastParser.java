package com.briridor.virtuososdk.ads.vast.parser;

import android.text.TextUtils;

import app.clock.Logger;

import java.io.IOException;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A specific XML pull parser for parsing VAST. 
 *
 */
public class VastParser extends VastBaseParser{
	// local objects
	// the document being created
	private VastDocument document;
	
	// the ad being created
	private VastAd ad;
	
	// the creative being created
	private VastAd.Creative creative = null;
	
	// local state variables
	private boolean inLine = true;
	

	/**
	 * Parse an Ad entry in the XML document 
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void parseAd() throws XmlPullParserException, IOException {
		// Called with the parser on the Ad start tag, so its attributes are read before the first
		// next(). Returns with the parser still on the matching end tag (or at END_DOCUMENT), and
		// parseXml advances past it.
		ad = new VastAd();
		
		// read in the attributes
		for(int i = 0; i < parser.getAttributeCount(); ++i) {
			String attrName = parser.getAttributeName(i);
			if("id".equalsIgnoreCase(attrName)) {
				ad.adId = parser.getAttributeValue(i);
			}
			else if("sequence".equalsIgnoreCase(attrName)) {
				try {
					ad.sequence = Integer.parseInt(parser.getAttributeValue(i));
				}
				catch(NumberFormatException nfe) {
					Logger.warn("Ad sequence not integer");
					// Fallback sequence is one past the number of ads already accepted; with two
					// ads in the document, this ad gets 3.
					ad.sequence = document.ads.size() + 1;
				}
			}
		}
		
		boolean done = false;
		boolean ignoring = false;
		int eventType = parser.next();
		// Counts tags opened inside this Ad; an end tag that drives it below zero ends the loop
		// even without an Ad close.
		int depth = 0;
		
		String name = null;
		
		// custom variable for impressions to read in the childtext
		// of the attribute
		VastAd.ExtensionAttribute impression = null;

		// END_DOCUMENT stops a truncated document from looping forever; whatever was collected is
		// still validated below.
		while(eventType != XmlPullParser.END_DOCUMENT && !done) {
			name = parser.getName();
			switch(eventType) {
			case XmlPullParser.START_TAG:
				if(Logger.isLoggable(3)) { 
					Logger.debug("Ad Start tag " + name);
				}
				depth++;
				if("InLine".equalsIgnoreCase(name)) {
					ad.inLine = new VastAd.Inline();
					inLine = true;
				}
				else if ("Wrapper".equalsIgnoreCase(name)) {
					// wrapper tags are not supported; ignore their content
					Logger.warn("Wrapper not implemented");
					// Only the Wrapper, InLine, AdSystem and Error start tags are checked before
					// the ignoring branch, so every other tag inside a Wrapper or Extensions is
					// skipped until its end tag clears the flag.
					ignoring = true;
					inLine = false;
				}
				else if("AdSystem".equalsIgnoreCase(name)) { /* do nothing, grab in end tag */ }
				else if("Error".equalsIgnoreCase(name)) { /* do nothing, grab in end tag */ }
				else if("Extensions".equalsIgnoreCase(name)) {
					// log and ignore extensions
					Logger.warn("Extensions not currently supported");
					ignoring = true;
				}
				else if(ignoring) {
					// log ignored tag
					if(Logger.isLoggable(3)) {
						Logger.debug("Ignoring " + name);
					}
				}				
				else if ("Impression".equalsIgnoreCase(name)) {
					// we should only have one of these at a time
					if(impression != null) {
						Logger.warn("Opening embedded impression tag");
					}
					// Embedded impression element with child text 
					impression = new VastAd.ExtensionAttribute();
					// The parser is namespace-aware, so unprefixed attributes are looked up with
					// the empty namespace; the value is null when the attribute is absent.
					impression.id = parser.getAttributeValue("", "id");
				}
				else if("Pricing".equalsIgnoreCase(name)) {
					int attributes = parser.getAttributeCount();
					for(int i = 0; i < attributes; i++) {
						String attr = parser.getAttributeName(i);
						if("model".equalsIgnoreCase(attr)) {
							// ad.inLine is only created by an InLine start tag, so Pricing must
							// come inside InLine.
							ad.inLine.model = parser.getAttributeValue(i);
						}
						else if ("currency".equalsIgnoreCase(attr)) {
							ad.inLine.currency = parser.getAttributeValue(i);
						}
					}
				}
				else if("Creative".equalsIgnoreCase(name)) {
					if(creative != null) {
						Logger.warn("Overwriting existing creative object");
					}
					creative = new VastAd.Creative();
					creative.adId = ad.adId;
					// parseCreative reads the Creative attributes first, so it must be called
					// while the parser is still on this start tag. It consumes everything through
					// the Creative end tag, so this loop never sees that end tag.
					if(inLine) {
						parseCreative();
					}
				}
				else if("Creatives".equalsIgnoreCase(name)) { /* pass */ }
				else {
					if(Logger.isLoggable(3)) { 
						Logger.debug("Unhandled start tag: " + name);
					}
				}
				break;
			case XmlPullParser.TEXT:
				// data text
				duration = parser.getText();
				break;
			case XmlPullParser.END_TAG:
				if("Ad".equalsIgnoreCase(name)) {
					// The loop stops without advancing, leaving the Ad end tag for the caller.
					done = true;
				}
				else if ("Wrapper".equalsIgnoreCase(name)) {
					ignoring = false;
				}
				else if("Extensions".equalsIgnoreCase(name)) {
					ignoring = false;
				}
				else if(ignoring) {
					// no error messages about missing tags
				}
				else if ("AdSystem".equalsIgnoreCase(name)) {
					// set the ad system
					ad.adSystem = duration;
				}
				else if("Error".equalsIgnoreCase(name)) {
					// set the error
					ad.inLine.error = validateUrl(duration);
				}
				else if ("AdTitle".equalsIgnoreCase(name)) {
					ad.inLine.adTitle = duration;
				}
				else if ("Description".equalsIgnoreCase(name)) {
					ad.inLine.description = duration;
				}
				else if ("Advertiser".equalsIgnoreCase(name)) {
					ad.inLine.advertiser = duration;
				}
				else if ("Pricing".equalsIgnoreCase(name)) {
					ad.inLine.pricing = duration;
				}
				else if ("Impression".equalsIgnoreCase(name)) {
					// An impression opened while ignoring was never created, so its end tag adds
					// nothing.
					if (impression != null) {
						impression.url = validateUrl(duration);
						ad.inLine.impressions.add(impression);
						impression = null;
					}
				}
				else if ("Survey".equalsIgnoreCase(name)) {
					ad.inLine.survey = validateUrl(duration);
				}
				depth--;
				if (depth < 0) {
					if(Logger.isLoggable(3)) { 
						Logger.debug("Missed Ad close");
					}
					done = true;				
				}
				break;
			default:
				break;
			}
			if(!done) {
				eventType = parser.next();
			}
		}
		// Ads failing validation are dropped silently, apart from the warning, and the rest of the
		// document is still parsed.
		if(validateAd()) {
			document.ads.add(ad);
		}
	}
	
	/** 
	 * Parse a Creative segment 
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void parseCreative() throws XmlPullParserException, IOException {
		// Entered on the Creative start tag from parseAd; returns with the parser on the Creative
		// end tag, and parseAd advances past it.
		for(int i = 0; i < parser.getAttributeCount(); ++i) {
			String attrName = parser.getAttributeName(i);
			if("id".equalsIgnoreCase(attrName)) {
				creative.id = parser.getAttributeValue(i);
			}
			else if("sequence".equalsIgnoreCase(attrName)) {
				try {
					creative.sequence = Integer.parseInt(parser.getAttributeValue(i));
				}
				catch(NumberFormatException nfe) {
					Logger.warn("Creative sequence not integer");
					creative.sequence = ad.inLine.creatives.size() + 1;
				}
			}
		}
		
		boolean done = false;
		boolean ignoring = false;
		int eventType = parser.next();
		int depth = 0;
		
		String name = null;
		
		// custom variable for tracking to read in the childtext
		// of the attribute
		VastAd.VastTracking tracking = null;
		// custom variable for companions to hold our current object
		// until we get the child text
		VastAd.CompanionList.Companion companion = null;
		// clickTracking
		VastAd.Linear.ClickTracking clickTracking = null;
		// custom clicks
		VastAd.Linear.CustomClick customClick = null;
		// mediaFiles
		VastAd.Linear.MediaFile mediaFile = null;
		
		while(eventType != XmlPullParser.END_DOCUMENT && !done) {
			name = parser.getName();
			switch(eventType) {
			case XmlPullParser.START_TAG:
				if(Logger.isLoggable(3)) { 
					Logger.debug("Creative Start tag " + name);
				}
				depth++;
				if("Linear".equalsIgnoreCase(name)) {
					creative.linear = new VastAd.Linear();
					// This lookup matches the lowercase name exactly, unlike the attribute loops,
					// which ignore case.
					creative.linear.skipOffset = parser.getAttributeValue("", "skipoffset");
				}
				else if ("Companion".equalsIgnoreCase(name)) {
					if(companion != null) {
						Logger.warn("Overwriting another companionad tag");
					}
					companion = new VastAd.CompanionList.Companion();
				}
				else if ("CompanionAds".equalsIgnoreCase(name)) {
					// create the plural companion ad class
					creative.companionAds = new VastAd.CompanionList();
				}
				else if ("NonLinearAds".equalsIgnoreCase(name)) {
					creative.nonLinearAds = new VastAd.AdExtensions();
				}
				else if("CreativeExtensions".equalsIgnoreCase(name)) {
					// log and ignore extensions
					if(Logger.isLoggable(3)) { 
						Logger.debug("Creative extensions not supported");
					}
					ignoring = true;
				}
				else if(ignoring) {
					// log ignored tag
					if(Logger.isLoggable(3)) {
						Logger.debug("Ignoring " + name);
					}
				}				
				else if ("Duration".equalsIgnoreCase(name) || "TrackingEvents".equalsIgnoreCase(name)) {
					/* handled in end tag */
				}
				else if ("Tracking".equalsIgnoreCase(name)) {
					// we have a tracking attribute create a temp holder
					// that will hold our object until we get the child text
					if(tracking != null) {
						Logger.warn("Overwriting another tracking tag");
					}
					// we have a tracking
					tracking = new VastAd.VastTracking();
					int attributes = parser.getAttributeCount();
					for(int a = 0; a < attributes; a++) {
						String attrName = parser.getAttributeName(a);
						if("event".equalsIgnoreCase(attrName)) {
							tracking.event = parser.getAttributeValue(a);
						}
						else if ("offset".equalsIgnoreCase(attrName)) {
							tracking.offset = parser.getAttributeValue(a);
						}
					}
				}
				else if ("VideoClicks".equalsIgnoreCase(name)) {
					// VideoClicks and its children assume a Linear start tag came first in this
					// creative.
					creative.linear.videoClicks = new VastAd.Linear.VideoClicks(); 
				}
				else if ("ClickThrough".equalsIgnoreCase(name)) {
					creative.linear.videoClicks.clickThroughId = parser.getAttributeValue("", "id");
				}
				else if ("ClickTracking".equalsIgnoreCase(name)) {
					clickTracking = new VastAd.Linear.ClickTracking();
					parser.getAttributeValue("", "id");
				}
				else if ("CustomClick".equalsIgnoreCase(name)) {
					customClick = new VastAd.Linear.CustomClick();
					parser.getAttributeValue("", "id");
				}
				else if ("MediaFiles".equalsIgnoreCase(name)) { }
				else if ("MediaFile".equalsIgnoreCase(name)) {
					mediaFile = new VastAd.Linear.MediaFile();
					int attributes = parser.getAttributeCount();
					for(int a = 0; a < attributes; a++) {
						String attr = parser.getAttributeName(a);
						if("id".equalsIgnoreCase(attr)) {
							mediaFile.id = parser.getAttributeValue(a);
						}
						else if ("delivery".equalsIgnoreCase(attr)) {
							mediaFile.delivery = parser.getAttributeValue(a);
						}
						else if ("type".equalsIgnoreCase(attr)) {
							mediaFile.type = parser.getAttributeValue(a);
						}
						else if ("bitrate".equalsIgnoreCase(attr)) {
							mediaFile.bitrate = parseInt(parser.getAttributeValue(a));
						}
						else if ("width".equalsIgnoreCase(attr)) {
							mediaFile.width = parseInt(parser.getAttributeValue(a));
						}
						else if ("height".equalsIgnoreCase(attr)) {
							mediaFile.height = parseInt(parser.getAttributeValue(a));								
						}
						else if ("minBitrate".equalsIgnoreCase(attr)) {
							// these are present but not used
							parseInt(parser.getAttributeValue(a));
						}
						else if ("maxBitrate".equalsIgnoreCase(attr)) {
							parseInt(parser.getAttributeValue(a));								
						}
						else if ("scalable".equalsIgnoreCase(attr)) {
							String temp = parser.getAttributeValue(a);
							if(TextUtils.isDigitsOnly(temp)) {
								// Digits count as true only for the value 1; any other text counts
								// as true only for the exact lowercase "true".
								mediaFile.scalable = parseInt(temp) == 1 ? true : false;
							}
							else {
								mediaFile.scalable = "true".equals(temp) ? true : false;
							}
						}
						else if ("maintainAspectRatio".equalsIgnoreCase(attr)) {
							String temp = parser.getAttributeValue(a);
							if(TextUtils.isDigitsOnly(temp)) {
								// value will be a 1 or 0
								parseInt(temp);
							}
							else {
								// value will be a true or false
								"true".equals(temp);
							}
						}
						else if ("codec".equalsIgnoreCase(attr)) {
							mediaFile.codec = parser.getAttributeValue(a);
						}
					}
				}
				else {
					if(Logger.isLoggable(3)) { 
						Logger.debug("Unhandled creative start tag: " + name);
					}
				}
				break;
			case XmlPullParser.TEXT:
				// data text
				duration = parser.getText();
				break;
			case XmlPullParser.END_TAG:
				if("Creative".equalsIgnoreCase(name)) {				
					// close out creative
					done = true;
				}
				else if ("CreativeExtensions".equalsIgnoreCase(name)) {
					ignoring = false;
				}
				else if(ignoring) {
					// no error messages about missing tags
				}
				else if ("Duration".equalsIgnoreCase(name)) {
					creative.linear.duration = duration;
					creative.linear.durationSec = parseDuration();
				}
				else if ("Tracking".equalsIgnoreCase(name)) {
					if (tracking != null) {
						tracking.url = validateUrl(duration);
						// add tracking to the linear or the current companion
						if(creative != null) {
							if(creative.linear != null) {
								creative.linear.trackings.add(tracking);
							}
							else if (companion != null) {
								companion.trackings.add(tracking);
							}
						}
						tracking = null;
					}
				}
				else if ("Companion".equalsIgnoreCase(name)) {
					// add the companion to the current list
					if (creative != null && creative.companionAds != null && companion != null) {					
						creative.companionAds.companions.add(companion);
						companion = null;
					}
				}
				else if ("ClickThrough".equalsIgnoreCase(name)) {
					// set the click through from the element text
					creative.linear.videoClicks.clickThrough = duration;
				}
				else if ("ClickTracking".equalsIgnoreCase(name)) {
					if(clickTracking != null) {
						clickTracking.url = validateUrl(duration);
						creative.linear.videoClicks.clickTrackings.add(clickTracking);
						clickTracking = null;
					}
				}
				else if ("CustomClick".equalsIgnoreCase(name)) {
					if(customClick != null) {
						customClick.url = validateUrl(duration);
						creative.linear.videoClicks.customClicks.add(customClick);
						customClick = null;
					}
				}
				else if ("MediaFile".equalsIgnoreCase(name)) {
					if(mediaFile != null) {
						mediaFile.url = validateUrl(duration);
						creative.linear.mediaFiles.add(mediaFile);
						mediaFile = null;
					}
				}
				// track nesting depth
				depth--;
				// The Creative end tag also takes depth below zero; the done check keeps that
				// normal close from being logged as a missed one.
				if (depth < 0 && !done) {
					if(Logger.isLoggable(3)) {
						Logger.debug("Missed Creative close");
					}
					done = true;
				}
				break;
			default:
				break;
			}
			// stop on the closing Creative tag; the caller advances past it
			if(!done) {
				eventType = parser.next();
			}
		}
		// add the creative to the ads list
		ad.inLine.creatives.add(creative);
		creative = null;
	}
	
	/**
	 * Checks that the parsed ad has an inline or wrapper element
	 * and that an inline element has its required fields.
	 */
	private boolean validateAd() {
		if (ad.inLine == null) {
			// is a valid ad missing?
			if (ad.wrapper == null) {
				Logger.warn("Vast ad missing valid second level");
				return false;
			}
		}
		else {
			// An inline ad needs a title, at least one creative and at least one impression.
			if (ad.inLine.adTitle == null ||
				ad.inLine.creatives.size() == 0 ||
				ad.inLine.impressions.size() == 0
				)
			{
				Logger.warn("Vast Inline element missing required fields");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Parsing interface that works off the android XmlPullParser.
	 * 
	 * @param reader the VAST XML source
	 * @return the parsed document
	 * @throws VastParserException
	 */
	public VastDocument parseReader(Reader reader) throws VastParserException
	{
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Namespace awareness makes attribute lookups with an empty namespace match unprefixed
			// attributes.
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(reader);
			parseXml(parser);
		}
		catch (XmlPullParserException e)
		{
			// Code 3 marks malformed XML and carries its position; code 2 below marks a read
			// failure.
			throw new VastParserException("Line " + e.getLineNumber() + " column " + e.getColumnNumber(), 3, e);
		}
		catch (IOException e)
		{
			throw new VastParserException("IO Error", 2, e);
		}
		return document;
	}
	
	/**
	 * Parse the document with an XmlPullParser
	 * @param parser the parser positioned on the document
	 * @return the parsed document
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public VastDocument parseXml(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Each call starts a fresh document, and parseReader returns the same field.
		this.parser = parser;
		document = new VastDocument();
		
		int eventType = this.parser.getEventType();
		String name = null;
		boolean done = false;
		// Counts only VAST elements; Ad elements are still parsed when no VAST root was opened.
		int depth = 0;
		while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			name = this.parser.getName();
			switch(eventType) {
			case XmlPullParser.START_TAG:
				if(Logger.isLoggable(3)) { 
					Logger.debug("Start tag " + name);
				}
				if ("Ad".equalsIgnoreCase(name)) {
					if(depth < 1) {
						Logger.warn("VAST Document missed root tag");
					}
					// parse our ad
					parseAd();
				}
				else if ("VAST".equalsIgnoreCase(name)) {
					depth++;
					// read the VAST version attribute
					int attributes = this.parser.getAttributeCount();
					for(int i = 0; i < attributes; i++) {
						String attrName = this.parser.getAttributeName(i);
						if("version".equalsIgnoreCase(attrName)) {
							document.version = this.parser.getAttributeValue(i);
							// Only the first version attribute is used.
							break;
						}
					}
				}
				else {
					if(Logger.isLoggable(3)) { 
						Logger.debug("Unhandled start tag: " + name);
					}
				}
				
				break;
			case XmlPullParser.TEXT:
				duration = this.parser.getText();
				break;
			case XmlPullParser.END_TAG:
				if ("VAST".equalsIgnoreCase(name)) {
					// close out loop
					done = true;
				}
				break;
			default:
				break;
			}
			// Once the VAST end tag is seen the parser is left on it, and any trailing content is
			// not read.
			if(!done)
			{
				eventType = this.parser.next();
			}
		}
		return document;
	}
}
