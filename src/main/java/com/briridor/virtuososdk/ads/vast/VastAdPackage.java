package com.briridor.virtuososdk.ads.vast;

import android.database.Cursor;
import android.text.TextUtils;

import com.briridor.virtuososdk.ads.AdBreak;
import com.briridor.virtuososdk.ads.vast.parser.VmapDocument;
import com.briridor.virtuososdk.client.ads.IVideoAdPackage;

import app.clock.Logger;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Implementation of the Package that flattens for VAST
 *
 */
public class VastAdPackage  implements IVideoAdPackage {
	
	private ArrayList<VastAd> ads;
	/* the xml */
	private String xmlCache = null;

	
	/**
	 * Constructor 
	 * @param type
	 * @param c
	 */
	public VastAdPackage(int type, Cursor c)
	{
		this.ads = new ArrayList<>();
		// One VastAd is built per row, and each runs its own child queries. An empty cursor gives
		// an empty package. The cursor is not closed here.
		boolean hasRow = c.moveToFirst();
		while (hasRow)
		{
			ads.add(new VastAd(c));
			hasRow = c.moveToNext();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.briridor.virtuososdk.client.ads.IVideoAdPackage#toXml()
	 */
	@Override
	public String toXml() {
		// The XML is built once and then reused. On a parser or transformer failure the cache
		// stays null, null is returned, and the next call tries again.
		if (xmlCache == null) {
			DocumentBuilderFactory dbFactory;
			DocumentBuilder dBuilder;
			try {
				dbFactory = DocumentBuilderFactory.newInstance();
				dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.newDocument();
				doc.setXmlStandalone(true);

				// decide if we do vmap or not		
				boolean vmap = false;
				// VMAP is used only when there are two or more ads and the first has a time
				// offset. Otherwise every ad goes into one VAST element.
				if (ads.size() > 1)
				{
					// if the first has a time offset, then do vmap
					if (!TextUtils.isEmpty(ads.get(0).getAdBreak().getTimeOffset()))
						vmap = true;
				}
				if (vmap)
					appendVmap(doc, ads);
				else
					appendVast(doc, null, ads);
				
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				DOMSource source = new DOMSource(doc);
				StringWriter writer = new StringWriter();
				StreamResult result = new StreamResult(writer);
				transformer.transform(source, result);
				xmlCache = writer.toString();
			} catch (ParserConfigurationException e){
				// do nothing
			} catch (TransformerException e) {
				// do nothing
			}
		}
		return xmlCache;	
	}
	
	private void appendVmap(Document xmlDoc, List<VastAd> ads)
	{
		String PREFIX = "vmap" + ":";
		
        Element vmap = xmlDoc.createElement(PREFIX + "VMAP");
        // The vmap prefix is declared once on the root, so every prefixed child below resolves to
        // it.
        vmap.setAttribute("xmlns:" + "vmap", "http://www.iab.net/videosuite/vmap");
        vmap.setAttribute("version", "1.0");
        
        // loop ads and build each adbreak
        for (int i=0; i < ads.size(); i++)
        {
        	// Each ad gets its own break, holding a one-element list.
        	List<VastAd> bAds = new ArrayList<>();
        	VastAd ad = ads.get(i);
        	bAds.add(ad);
        	
        	ad.getAdBreak().getBreakId();
        	AdBreak breakData = ad.getAdBreak();

        	
        	// ad break data
        	Element adBreak = xmlDoc.createElement(PREFIX + "AdBreak");
        	String offset = breakData.getTimeOffset();
        	// A missing time offset defaults to "start" and a missing break type to "linear".
        	if (TextUtils.isEmpty(offset))
        		offset = "start";
        	adBreak.setAttribute("timeOffset", offset);
        	String type = breakData.getBreakType();
        	if (TextUtils.isEmpty(type))
        		type = "linear";
        	adBreak.setAttribute("breakType", type);
        	if (!TextUtils.isEmpty(breakData.getBreakId()))
        		adBreak.setAttribute("breakId", breakData.getBreakId());
        	if (!TextUtils.isEmpty(breakData.getRepeatAfter()))
        		adBreak.setAttribute("repeatAfter", breakData.getRepeatAfter());
        	Element adSource = xmlDoc.createElement(PREFIX + "AdSource");
        	if (!TextUtils.isEmpty(breakData.getAdSource()))
        		adSource.setAttribute("id", breakData.getAdSource());
        	adSource.setAttribute("allowMultipleAds", breakData.isAllowMultipleAds()?"true":"false");
        	adSource.setAttribute("followRedirects", breakData.isFollowRedirects()?"true":"false");
        	
        	Element vastData = xmlDoc.createElement(PREFIX + "VASTAdData");
        	// If no creative of the ad had local media, the break is left out whole, tracking
        	// events included.
        	boolean dataValid = appendVast(xmlDoc, vastData, bAds);
        	// if local media file is invalid then the vast data has not been added to the xml. In this case, we must not add the admbreak either!
        	if  (dataValid) {
	        	adSource.appendChild(vastData);
	        	adBreak.appendChild(adSource);
	        	
	
	        	// if we have tracking events
	        	String events = breakData.getTrackingEventsJson();
	        	if (!TextUtils.isEmpty(events))
	        	{
	        		Element trackingEvents = xmlDoc.createElement(PREFIX + "TrackingEvents");
	        		
	        		VmapDocument.AdBreak eventData = new VmapDocument.AdBreak();
	        		eventData.fromJson(events);
	        		for(VmapDocument.VmapTrackingEvent evtData : eventData.trackingEvents)
	        		{
	            		Element tracking = xmlDoc.createElement(PREFIX + "Tracking");
	            		Text url = xmlDoc.createTextNode(evtData.url);
	            		tracking.appendChild(url);
	            		tracking.setAttribute("event", evtData.event);
	            		trackingEvents.appendChild(tracking);
	        		}
	        		adBreak.appendChild(trackingEvents);
	        	}
	        	
	        	vmap.appendChild(adBreak);
        	} else {
        		Logger.log("Missing local media for ad break, not adding to document: " + ad.getAdId());
        	}
        }
        
     	// The VMAP root is added even when every break was skipped.
     	xmlDoc.appendChild(vmap);
	}
	
	
	/**
	 * Append the ad package to the xml document to the specified vast element
	 * @param xmlDoc The document to create the XML into
	 * @param vmapVast The VMAP element to add it into, or null to add it to the document
	 * @param ads The list of Ads to add
	 * @return true if data was valid, and ads have been added to the xml document.
	 */
	private boolean appendVast(Document xmlDoc, Element vmapVast, List<VastAd> ads)
	{
		boolean isDataValid = false;
		
		// vast node
		Element vast = xmlDoc.createElement("VAST");
    	// we only add name spaces if we are not part of VMAP document
   		if (vmapVast == null) {
   			// Schema attributes are set only on a top-level VAST, not on one nested in VMAP.
   			vast.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
   			vast.setAttribute("xsi:noNamespaceSchemaLocation", "vast.xsd");
   		}
    	vast.setAttribute("version", "3.0");

    	// ad
    	for (VastAd ad : ads)
    	{
    		// Every ad is tried, so valid ads are still written after one that fails.
    		boolean hasValidMedia = ad.appendTo(xmlDoc, vast);
    		if (hasValidMedia)
    			isDataValid = true;
    	}
    	
    	// add the vast element to the vmap element if given, else to the document
    	if (isDataValid)
    	{
	    	// The VAST element is attached only when at least one ad was written; otherwise
	    	// nothing is added.
	    	if (vmapVast != null)
	    		vmapVast.appendChild(vast);
	    	else
	    		xmlDoc.appendChild(vast);
    	}
    	return isDataValid;
	}

}
