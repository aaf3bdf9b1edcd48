package com.briridor.virtuososdk.ads.vast;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.briridor.virtuososdk.ads.AbstractAd;
import com.briridor.virtuososdk.database.impl.provider.AdTrackingColumns;
import com.briridor.virtuososdk.database.impl.provider.AdVideoColumns;
import com.briridor.virtuososdk.database.impl.provider.CreativeColumns;
import com.briridor.virtuososdk.di.SdkHolder;

import app.clock.NetworkConfig;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Top level class for Vast Ad
 * 
 *
 */
public class VastAd extends AbstractAd {
	
	
	/**
	 * Class that represents a linear creative element within the VAST
	 */
	public static class Creative
	{
		/**
		 * Index order must match the reads in the cursor constructor, which takes indexes[0] as
		 * _id through indexes[13] as scalable. Compute once per cursor and reuse for every row.
		 */
		public static int[] getColumnIndexes(Cursor c)
		{
			int result[] = {
					c.getColumnIndex("_id"),
					c.getColumnIndex("adid"), 
					c.getColumnIndex("creativeid"), 
					c.getColumnIndex("seq"), 
					c.getColumnIndex("skip"), 
					c.getColumnIndex("mediaid"),
					c.getColumnIndex("duration"),
					c.getColumnIndex("duration_sec"),
					c.getColumnIndex("mfid"),
					c.getColumnIndex("delivery"),
					c.getColumnIndex("type"),
					c.getColumnIndex("width"),
					c.getColumnIndex("height"),
					c.getColumnIndex("scalable")
			};
			return result;
		}
		
		/**
		 * Constructor from cursor, do not use. Used internally
		 * @param c The cursor
		 * @param indexes The indexes for the cursor columns
		 */
		public Creative(Cursor c, int []indexes, ContentResolver r, String authority)
		{
			// Runs a second query for this creative's media file row. If that row is absent,
			// mediaFile stays null.
			this.id = c.getInt(indexes[0]);
			this.adId = c.getString(indexes[1]);
			this.creativeId = c.getString(indexes[2]);
			this.sequence = c.getInt(indexes[3]);
			this.skipOffset = c.getString(indexes[4]);
			this.mediaId = c.getString(indexes[5]);
			this.duration = c.getString(indexes[6]);
			this.durationSec = c.getInt(indexes[7]);
			this.mediaFileId = c.getInt(indexes[8]);
			this.delivery = c.getString(indexes[9]);
			this.type = c.getString(indexes[10]);
			this.width = c.getInt(indexes[11]);
			this.height = c.getInt(indexes[12]);
			// Only a stored value of exactly 1 counts as scalable; 0 or any other value reads as
			// false.
			this.scalable = (c.getInt(indexes[13]) == 1);
			this.trackingEvents = new ArrayList<>();
			
			// load the media file
			Cursor md = null;
			// The finally block closes the media cursor even when building VirtuosoAdMediaFile
			// throws.
			try  {
				md = r.query(AdVideoColumns.AdVideoUris.getContentUri(authority),
			     		 AdVideoColumns.columns,
			     		 "_id=?",new String[] {Integer.toString(this.mediaFileId)},
			     		 null);
				// Only the first matching row is used; any further rows with the same _id are
				// ignored.
				if (md != null && md.moveToFirst())
				{
					mediaFile = new VirtuosoAdMediaFile(md);
				}
			} 
			finally {
				if (md != null)
					md.close();
			}
		}
		
		/**
		 * Set the media file details. Used internally
		 * @param f The media file details
		 * @param id The media ID
		 * @param delivery The delivery option
		 * @param type The media type
		 * @param width The media width
		 * @param height The media height
		 * @param scalable True is scalable is supported
		 */
		protected void setMediaFileDetails(VirtuosoAdMediaFile f, String id, String delivery, String type, int width, int height, boolean scalable)
		{
			this.mediaFile = f;
			this.mediaId = id;
			this.delivery = delivery;
			this.type = type;
			this.width = width;
			this.height = height;
			this.scalable = scalable;
		}
		/**
		 * Get the database ID
		 * @return The id
		 */
		protected int getId() {
			return id;
		}
		/**
		 * Get the mediafile object
		 * @return The mediafile object
		 */
		public VirtuosoAdMediaFile getMediaFile() {
			return this.mediaFile;
		}
		/**
		 * Get the creative string ID
		 * @return The creative ID
		 */
		public String getCreativeId()
		{
			return this.creativeId;
		}
		
		public ArrayList<TrackingEvent> getTrackingEvents()
		{
			// Returns the live list, so changes made by the caller change this creative.
			return this.trackingEvents;
		}
		
		public void addTrackingEvent(TrackingEvent e)
		{
			trackingEvents.add(e);
		}
		
		private int id;
		private String adId;
		private String creativeId;
		private int sequence;
		private String skipOffset;
		private String duration;
		private int durationSec;
		private int mediaFileId;
		private String delivery;
		private String type;
		private int width;
		private int height;
		private boolean scalable;
		private String mediaId;
		private ArrayList<TrackingEvent> trackingEvents;
		private VirtuosoAdMediaFile mediaFile;
		
		/**
		 * Constructor, used internally.
		 */
		public Creative(String adId, String creativeId, int sequence, String skip, String duration, int durationSec)
		{
			// An id of -1 marks a creative that did not come from a database row.
			this.id = -1;
			this.adId = adId;
			this.creativeId = creativeId;
			this.sequence = sequence;
			this.skipOffset = skip;
			this.duration = duration;
			this.durationSec = durationSec;
			this.trackingEvents = new ArrayList<>();
		}
		
		/**
		 * Append the creative to the parent element
		 * @param builder  Our current xml builder 
		 * @param parent The parent element to our element
		 * @param urlBase The base url for the http 
		 * @return True if adegaute data has been added to the xml document
		 */
		public boolean appendTo(Document builder, Element parent, String urlBase) {
			// The Creative element is built detached and reaches the parent only once a local
			// media URL is found. Otherwise it is discarded, handleMissingMedia runs, and false is
			// returned.
			boolean writeCreative = false;
			// create the creative element. note we don't add this unless it meets the adequate media file data
			Element creative = builder.createElement("Creative");
			if (this.creativeId != null)
				creative.setAttribute("id", this.creativeId);
			// A sequence of zero or less leaves the attribute out.
			if (sequence > 0)
				creative.setAttribute("sequence", Integer.toString(this.sequence));
			// create our linear node XML 
			Element linear = builder.createElement("Linear");
			creative.appendChild(linear);							// we add this to creative, but only add creative to builder if we meet our requirements
			// configure skip if we have it
			if (!TextUtils.isEmpty(skipOffset)) {
				linear.setAttribute("skipoffset", skipOffset);
			}
			// create duration element and add to linear
			Element dur = builder.createElement("Duration");
			Text t = builder.createTextNode(this.duration);
			dur.appendChild(t);
			linear.appendChild(dur);
			// add a tracking events element if we have them
			if (trackingEvents.size() > 0)  {
				Element te = builder.createElement("TrackingEvents");
				linear.appendChild(te);
				for (TrackingEvent trk : trackingEvents) {
					Element evt = builder.createElement("Tracking");
					evt.setAttribute("event", trk.getName());
					String vo = trk.getVideoOffset();
					if (!TextUtils.isEmpty(vo)) {
						evt.setAttribute("offset", vo);
					}
					// The text is a server URL keyed by the event's database id, not the stored
					// tracking URL. With urlBase "base/" and id 7 it is "base/ads/adtracking/7".
					// urlBase must end with its own separator because plain concatenation adds
					// none.
					Text url = builder.createTextNode(trk.buildTrackingUrl(urlBase));
					evt.appendChild(url);
					te.appendChild(evt);
				}
			}
			// create our media files element and child media
			Element mediaFiles = builder.createElement("MediaFiles");
			Element media = builder.createElement("MediaFile");
			if (!TextUtils.isEmpty(this.mediaId))
				media.setAttribute("id", this.mediaId);
			media.setAttribute("delivery", this.delivery);
			media.setAttribute("type", this.type);
			media.setAttribute("width", Integer.toString(this.width));
			media.setAttribute("height", Integer.toString(this.height));
			media.setAttribute("scalable", Boolean.toString(this.scalable));
			// Media counts only when download status is 10 and the local URL is non-empty. Both
			// conditions are needed before the creative is written.
			String mediaUrl = (mediaFile != null && mediaFile.getDownloadStatus() == 10 && !TextUtils.isEmpty(mediaFile.getLocalUrl()))?mediaFile.getLocalUrl():null;
			if (mediaUrl != null) {
				// media files only added if we have a local media URL
				Text url = builder.createTextNode(mediaUrl);
				media.appendChild(url);
				mediaFiles.appendChild(media);
				// add linear node with media files to creative
				linear.appendChild(mediaFiles);
				// we only add to parent when we are done!
				parent.appendChild(creative);
				writeCreative = true;
			} else if (mediaFile != null)
				mediaFile.handleMissingMedia();
			return writeCreative;
		}
		
		protected ContentValues toContentValues()
		{
			// No "_id" is put, so an insert takes a new row id. mediaFileId must be set first so
			// "mfid" links to the media row.
			ContentValues values = new ContentValues();
			values.put("adid", this.adId);
			values.put("creativeid", this.creativeId);
			values.put("seq", this.sequence);
			values.put("skip", skipOffset); 
			values.put("mediaid", mediaId);
			values.put("duration", this.duration);
			values.put("duration_sec", this.durationSec);
			values.put("mfid", this.mediaFileId);
			values.put("delivery", this.delivery);
			values.put("type", this.type);
			values.put("width", this.width);
			values.put("height", this.height);
			values.put("scalable", this.scalable);
			return values;
		}

		protected void setMediaFileId(int id)
		{
			this.mediaFileId = id;
		}
		
		/**
		 * Stores the given list itself, so the caller and this creative then share it.
		 */
		protected void setTrackingEvents(ArrayList<TrackingEvent> events)
		{
			this.trackingEvents = events;
		}
	}
	
	
	/**
	 * Class to represent an instance of an ad impression.
	 * 
	 *
	 */
	public static class Impression
	{
		private int id;
		private String name;
		private String url;
		private String adId;
		
		public Impression(String url, String name, String adId)
		{
			this.id = -1;
			this.name = name;
			this.url = url;
			this.adId = adId;
		}
		
		public Impression(Cursor c)
		{
			// Column indexes are looked up again for every row built this way.
			this.id = c.getInt(c.getColumnIndex("_id"));
			this.name = c.getString(c.getColumnIndex("name"));
			this.url = c.getString(c.getColumnIndex("url"));
			this.adId = c.getString(c.getColumnIndex("adid"));
		}

		/**
		 * Get the impression database ID
		 * @return The ID
		 */
		protected int getId()
		{
			return id;
		}

		/**
		 * Get the impression name
		 * @return The impression name
		 */
		public String getName()
		{
			return name;
		}
		
		/**
		 * Get the impression URL
		 * @return The url
		 */
		public String getUrl()
		{
			return url;
		}
		
		/** 
		 * Build a valid notification URL
		 * @param urlBase The URL base
		 * @return The notification URL string.
		 */
		private String buildUrl(String urlBase)
		{
			// Same scheme as tracking URLs. With urlBase "base/" and id 12 this gives
			// "base/ads/impression/12", so setId must be called after insert first.
			return urlBase + "ads/impression/" + this.id;
		}
		
		/**
		 * Called on database insert.
		 * @param id The ID
		 */
		protected void setId(int id)
		{
			this.id = id;
		}
		
		/**
		 * Generate ContentValues representation
		 * @return The values
		 */
		public ContentValues toContentValues()
		{
			ContentValues values = new ContentValues();
			// auto increment
			if (id > 0)
				values.put("_id", id);
			if (!TextUtils.isEmpty(name))
				values.put("name", name);
			values.put("adid", adId);
			values.put("url", url);
			// Type 1 marks impression rows in the shared tracking table. loadChildren reads type 1
			// as impressions and type 0 as tracking events.
			values.put("type", 1);
			return values;
		}
	}
	
	
	/**
	 * Class to represent an ad tracking event
	 * 
	 *
	 */
	public static class TrackingEvent
	{
		private int id;
		private String adId;
		private String url;
		private String name;
		private int type;
		private String videoOffset;
		private String creativeId;

		/**
		 * Constructor, for internal use
		 */
		protected TrackingEvent(String adId, String trackingUrl, String name, int type, String videoOffset, String creativeId)
		{
			// An id of -1 means not yet inserted; buildTrackingUrl would then end in "-1".
			this.id = -1;
			this.adId = adId;
			this.url = trackingUrl;
			this.name = name;
			this.type = type;
			this.videoOffset = videoOffset;
			this.creativeId = creativeId;
		}
		
		/**
		 * Constructor from a cursor, mainly for internal use.
		 * @param c The cursor
		 * @param indexes The indexes for the columns
		 */
		public TrackingEvent(Cursor c, int []indexes)
		{
			this.id = c.getInt(indexes[0]);
			this.adId = c.getString(indexes[1]);
			this.url = c.getString(indexes[2]);
			this.name = c.getString(indexes[3]);
			this.type = c.getInt(indexes[4]);
			this.videoOffset = c.getString(indexes[5]);
			this.creativeId = c.getString(indexes[6]);
		}
		
		public static int[] getColumnIndexes(Cursor c)
		{
			// Index order must match the reads in the cursor constructor, from _id at 0 to
			// creativeid at 6.
			int [] indexes = 
				{
					c.getColumnIndex("_id"),
					c.getColumnIndex("adid"),
					c.getColumnIndex("url"),
					c.getColumnIndex("name"),
					c.getColumnIndex("type"),
					c.getColumnIndex("videoOffset"),
					c.getColumnIndex("creativeid")
				};
			return indexes;
		}
		
		/** 
		 * Build a tracking URL
		 * @param urlBase The base URL
		 * @return The tracking URL string
		 */
		private String buildTrackingUrl(String urlBase) {
			return urlBase + "ads/adtracking/" + this.id;
		}

		/**
		 * Get the database ID
		 * @return The identifier
		 */
		protected int getId() {
			return id;
		}
		
		/**
		 * Get the tracking event name
		 * @return The name
		 */
		public String getName()
		{
			return this.name;
		}
		
		/**
		 * Get the video offset
		 * @return The offset
		 */
		public String getVideoOffset()
		{
			return this.videoOffset;
		}
		
		/**
		 * Called afte rinsertion in the database
		 * @param id The id of the inserted record
		 */
		protected void setId(int id)
		{
			this.id = id;
		}
		
		/**
		 * Called if the video offset needs modifying.
		 * @param offset The new offset
		 */
		protected void setVideoOffset(String offset)
		{
			this.videoOffset = offset;
		}
		
		protected void setUrl(String url)
		{
			this.url = url;
		}
		
		/**
		 * Load to a content values map
		 * @return The ContentValues
		 */
		public ContentValues toContentValues()
		{
			ContentValues values = new ContentValues();
			// Only positive ids are written, so a new event gets an id from the insert.
			if (id > 0)
				values.put("_id", id);
			values.put("adid", this.adId);
			values.put("url", this.url);
			values.put("name", this.name);
			values.put("type", this.type);
			values.put("videoOffset", this.videoOffset);
			values.put("creativeid", this.creativeId);
			return values;
		}
		
	}
	
	private ArrayList<Impression> impressions;
	private ArrayList<Creative> creatives;
	private String error;
	private String baseUrl;
	
	private String errorUrl()
	{
		// Uses the ad's rowId, not the stored error text. The text only decides whether an Error
		// element is written. With rowId 5 this gives baseUrl + "ads/error/5".
		return baseUrl + "ads/error/" + rowId;
	}
	
	@Override 
	public ContentValues toContentValues()
	{
		ContentValues values = super.toContentValues();
		values.put("error", error);
		return values;
	}
	
	@Override
	protected void loadFromCursor(Cursor c)
	{
		super.loadFromCursor(c);
		error = c.getString(c.getColumnIndex("error"));
		// loadChildren filters on this ad's id, so it must run after the superclass has loaded the
		// row.
		this.loadChildren();
	}
	
	/**
	 * Build the vast xml element into the builder heirarchy
	 * @param xmlDocument The xml document to build in
	 * @param vast The vast parent to build inside
	 * @return True if there was valid data to add
	 */
	public boolean appendTo(Document xmlDocument, Element vast) {
		// InLine is built detached and is attached to Ad and to the vast element only if at least
		// one creative was written. Otherwise nothing from this ad reaches the document.
		boolean isDataValid = false;
		
		Element ad = xmlDocument.createElement("Ad");
		ad.setAttribute("id", this.id);
		if (this.sequence > 0)
			ad.setAttribute("sequence", Integer.toString(this.sequence));
	
		Element ils = xmlDocument.createElement("InLine");
		Element adSystem = xmlDocument.createElement("AdSystem");
		Text adSystemTxt = xmlDocument.createTextNode(this.adSystem);
		adSystem.appendChild(adSystemTxt);
		ils.appendChild(adSystem);
		
		Element adTitle = xmlDocument.createElement("AdTitle");
		Text adTitleTxt = xmlDocument.createTextNode(this.adTitle);
		adTitle.appendChild(adTitleTxt);
		ils.appendChild(adTitle);
		
		if (!TextUtils.isEmpty(description))
		{
			Element desc = xmlDocument.createElement("Description");
			Text txt = xmlDocument.createTextNode(this.description);
			desc.appendChild(txt);
			ils.appendChild(desc);
		}
		
		if (!TextUtils.isEmpty(error))
		{
			Element errorElement = xmlDocument.createElement("Error");
			Text txt = xmlDocument.createTextNode(errorUrl());
			errorElement.appendChild(txt);
			ils.appendChild(errorElement);
		}
		
		// add impressions
		for (Impression imp : impressions)
		{
			Element impression = xmlDocument.createElement("Impression");
			// The impression text is the server URL built from the database id, not the stored
			// url. The stored name becomes the id attribute.
			Text t = xmlDocument.createTextNode(imp.buildUrl(baseUrl));
			impression.appendChild(t);
			if (imp.getName() != null)
				impression.setAttribute("id", imp.getName());
			ils.appendChild(impression);
		}
		
		// we only add the creatives if the data was adequate
		Element creativesRoot = xmlDocument.createElement("Creatives");
		ils.appendChild(creativesRoot);
		for (Creative crvt : this.creatives)
		{
			// Every creative is tried, with no early exit. handleMissingMedia therefore runs for
			// each creative lacking local media, even after one has succeeded.
			if (crvt.appendTo(xmlDocument, creativesRoot, baseUrl))
				isDataValid = true;
		}
		// only add ad to document if data was adequate
		if (isDataValid)
		{
			ad.appendChild(ils);
			vast.appendChild(ad);
		}
		return isDataValid;
	}
	
	/**
	 * Get the ad impression definitions
	 * @return The impressions
	 */
	public ArrayList<Impression> getImpressions()
	{
		return impressions;
	}
	
	/**
	 * Get the list of creatives associated with the ad
	 * @return The creatives. 
	 */
	public ArrayList<Creative> getCreatives()
	{
		return creatives;
	}
	
	/**
	 * Called to load child data from the database
	 */
	public void loadChildren()
	{
		// load impressions
		Cursor impCursor = null;
		Cursor creativeCursor = null;
		Cursor trkCursor = null;
		try {
			// Type 1 rows in the tracking table are impressions. New rows are appended to the
			// existing lists, so each call adds them again.
			impCursor = resolver.query(AdTrackingColumns.AdTrackingUris.getContentUri(authority), 
								   AdTrackingColumns.columns,
								   "adid=? AND type=?", 
								   new String[] {id, Integer.toString(1)}, null);
						
			if (impCursor != null && impCursor.getCount() > 0)
			{
				boolean hasRow = impCursor.moveToFirst();
				while (hasRow)
				{
					impressions.add(new Impression(impCursor));
					hasRow = impCursor.moveToNext();
				}
			}
			
			// Ordered by seq ascending, so creatives are emitted in sequence order.
			creativeCursor = resolver.query(CreativeColumns.CreativeContract.getContentUri(authority), 
					CreativeColumns.columns,
					"adid=?",
					new String[] {this.id}, "seq ASC");
			if (creativeCursor != null && creativeCursor.getCount() > 0) {
				int indexes[] = Creative.getColumnIndexes(creativeCursor);
				boolean hasRow = creativeCursor.moveToFirst();
				while (hasRow) {
					Creative crvt = new Creative(creativeCursor, indexes, resolver, authority);
					creatives.add(crvt);
					hasRow = creativeCursor.moveToNext();
				}
			}
			
			// Type 0 rows are tracking events. They need the creatives list already filled, which
			// is why this query comes after the creatives.
			trkCursor = resolver.query(AdTrackingColumns.AdTrackingUris.getContentUri(authority), 
					   AdTrackingColumns.columns,
					   "adid=? AND type=?", 
					   new String[] {id, Integer.toString(0)}, null);
			if (trkCursor != null && trkCursor.getCount() > 0)
			{
				int indexes[] = TrackingEvent.getColumnIndexes(trkCursor);
				int creativeIdIndex = trkCursor.getColumnIndex("creativeid");
				boolean hasRow = trkCursor.moveToFirst();
				while (hasRow)
				{
					String cid = trkCursor.getString(creativeIdIndex);
					for (Creative crvt : creatives)
					{
						// Matching ignores case, and an event goes to the first matching creative
						// only. Events whose creativeid matches no creative are dropped.
						if (cid != null && cid.equalsIgnoreCase(crvt.creativeId)) 
						{
							crvt.addTrackingEvent(new TrackingEvent(trkCursor, indexes));
							break;
						}
					}
					hasRow = trkCursor.moveToNext();
				}					
			}
		} finally {
			// All three cursors are closed even when an earlier query or row read throws.
			if (impCursor != null)
				impCursor.close();
			if (creativeCursor != null)
				creativeCursor.close();
			if (trkCursor != null)
				trkCursor.close();
		}
	}
	
	/**
	 * Setter for creatives.
	 * @param creatives The creatives
	 */
	protected void setCreatives(ArrayList<Creative> creatives)
	{
		this.creatives = creatives;
	}

	/**
	 * Setter for impressions
	 * @param impressions The impressions
	 */
	protected void setImpressions(ArrayList<Impression> impressions)
	{
		this.impressions = impressions;
	}

	
	/**
	 * Called from the database to build the ad
	 * @param c The cursor
	 */
	public VastAd(Cursor c)
	{
		// this() must come first so the lists and baseUrl exist before loadFromCursor calls
		// loadChildren.
		this();
		loadFromCursor(c);
	}
	
	private VastAd()
	{
		this.impressions = new ArrayList<>();
		this.creatives = new ArrayList<>();
		baseUrl = NetworkConfig.fetchHostName();
	}
	


	protected VastAd(String id, int priority, int seq, String adSystem, String title, String description, String error, String tag) {
		this();
		// A rowId of -1 marks an ad not yet stored. Until it is stored, errorUrl would end in
		// "-1".
		this.rowId = -1;
		this.id = id;
		this.priority = priority;
		this.sequence = seq;
		this.adSystem = adSystem;
		this.adTitle = title;
		this.description = description;
		this.error = error;
		this.tag = tag;
		this.templateUrl = new SdkHolder().getCore().getTemplateUrl();
		this.xmlHelper = getXmlHelper();
	}

	
}
