package com.briridor.virtuososdk.ads.vast;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import app.download.model.DownloadableAsset;
import app.clock.Logger;
import app.clock.NetworkConfig;
import com.briridor.virtuososdk.ads.vast.VastAd.Creative;
import com.briridor.virtuososdk.ads.vast.VastAd.Impression;
import com.briridor.virtuososdk.ads.vast.VastAd.TrackingEvent;
import com.briridor.virtuososdk.ads.vast.parser.VastAd;
import com.briridor.virtuososdk.ads.vast.parser.VastDocument;
import com.briridor.virtuososdk.ads.vast.parser.VastParserException;
import com.briridor.virtuososdk.ads.vast.parser.VmapDocument;
import com.briridor.virtuososdk.ads.vast.parser.VmapParser;
import com.briridor.virtuososdk.database.impl.provider.AdTrackingColumns;
import com.briridor.virtuososdk.database.impl.provider.AdVideoColumns;
import com.briridor.virtuososdk.database.impl.provider.CreativeColumns;
import com.briridor.virtuososdk.database.impl.provider.VastAdColumns;
import com.briridor.virtuososdk.di.SdkHolder;
import com.briridor.virtuososdk.di.SdkState;
import com.briridor.virtuososdk.internal.impl.workmanager.WorkScheduler;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.MediaFileSigner;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Ad loader class to manage the loading of vast ads 
 *
 */
public class VastAdLoader {
	
	private VmapParser parser = new VmapParser();
	private WorkScheduler workScheduler;
	
	/**
	 * Orders media files with the largest first
	 */
	private class MediaFileComparator implements Comparator<VastAd.Linear.MediaFile> {

		@Override
		public int compare(VastAd.Linear.MediaFile lhs, VastAd.Linear.MediaFile rhs) {
			
			/** We will compare width. If equal compare height 
			 *  if equal compare bitrates. Otherwise use the larger of each
			 */
			
			int compare = rhs.width - lhs.width;
			if (compare == 0) {
				compare = rhs.height - lhs.height;
				if (compare == 0) {
					compare = rhs.bitrate - lhs.bitrate;
				}
			}
			
			return compare;
		}
	}
	
	/**
	 * Interface definition for a callback to be invoked when an attempt to load vast data
	 * is complete.
	 *
	 */
	public interface AdLoadListener {
		
		/**
		 * An advert load operation has successfully parsed and processed a vast document 
		 * returning a list of one or more vast ad elements containing details of the adverts
		 * in the vast document.
		 * @param url The URL that was loaded to get the vast data
		 * @param asset The downloadable asset that is being monitored
		 * @param ads List of one or more vast ad elements 
		 */
		void onSuccess(URL url, DownloadableAsset asset, List<Object> ads);
		
		/**
		 * An error has occurred. Processing was stopped completely.
		 * @param errorType The error code
		 * @param errorMessage Description of the error
		 * @param asset The downloadable asset that is being monitored
		 */
		void onError(int errorType, String errorMessage, DownloadableAsset asset);
	}
	
	/**
	 * This task is used to load the vast document(s) from the remote location
	 * and to store the ads they contain.
	 */
	private class VastFetchTask extends AsyncTask<URL, Void, List<Object>> {
		
		private Context context;
		ContentResolver resolver;
		String authority;
		
		private URL url;
		
		private int errorCode = 0;
		private String errorMessage;
		private DownloadableAsset asset;
		
		private AdLoadListener listener;
		
		public VastFetchTask(Context ctx, DownloadableAsset assetInfo, AdLoadListener listener) {
			super();
			context = ctx;
			resolver = context.getContentResolver();
			authority = CommonUtil.getClientPackage(context);
			asset = assetInfo;
			this.listener = listener;
		}

		/**
		 * Looks up an existing ad video row for the url of the media file. If there is none, 
		 * a new signed media file is created whose id combines the given prefix and the 
		 * id of the media file.
		 * @param creativeId Prefix for the id of a newly created media file
		 * @param file The linear media file data to be used to create the 
		 * VirtuosoAdMediaFile instance
		 * @return VirtuosoAdMediaFile which can be used to fetch the video file
		 */
		private VirtuosoAdMediaFile createMediaFile(String creativeId, com.briridor.virtuososdk.ads.vast.parser.VastAd.Linear.MediaFile file) {
			VirtuosoAdMediaFile amf = null;
			
			final SdkState state = CommonUtil.getSdkConfig();
			String authority = state.getAppInfo();
			    
			Cursor c = null;
			try {
				Uri videoUri = AdVideoColumns.AdVideoUris.getContentUri(authority);
				// An existing ad video row with the same asset url is reused, so no new signed
				// media file is created for it.
				c = resolver.query(videoUri, AdVideoColumns.columns, "assetUrl=?", new String[]{file.url}, null);  
				if (c!=null && c.getCount()>0) {
					if (c.moveToFirst()) {
						amf = new VirtuosoAdMediaFile(c);
					}
				}
			} finally {
				if ((c != null) && !c.isClosed()) {
					c.close();
				}
			}
			
			if (amf == null) {
				// The caller passes the ad id as the prefix. For example, ad "ad7" and media file
				// "m1" give "ad7m1".
				String uniqueId = creativeId + file.id;
				amf = new VirtuosoAdMediaFile(uniqueId, file, "");
				String signature = MediaFileSigner.sign(amf, state.getSettings(), state.getManager(), state.getContext());
				amf.setSignature(signature);
				// The engine downloads the file to its local path, which is stored with its row.
				amf.setFilePath(MediaFileSigner.buildLocalPath(amf, state.getSettings(), state.getManager(), state.getContext()));
				amf.setState(1);
			}

			return amf;

		}
		
		/** Mark all ad data associated with this asset as being inactive */
		private void markAdsInactive(DownloadableAsset assetInfo) {
			ContentValues values = new ContentValues();
			// Only rows still active for this asset are changed, and each one gets the current
			// core time as its modify time.
			values.put("inactive", 1);
			long now = new SdkHolder().getCore().getTime();
			values.put("modifyTime", now);
			
			resolver.update(VastAdColumns.VastAdUris.getContentUri(authority), 
					values, 
					"assetid=? AND inactive=0",
					new String[]{Integer.toString(assetInfo.getId())});
		}
		
		/** Processes and stored all vast ads contained in this vast document 
		 *  @param doc The VastDocument to process 
		 *  @param assetInfo The asset that is being processed to provide a unique identifier 
		 *  for all ads in this document
		 *  @param adBreak The ad break applied to every ad in the document, or null
		 *  @param adList - List of individual ads that have been processed to be added to as
		 *  each ad is fully processed
		 *  */
		private void processAds(VastDocument doc, DownloadableAsset assetInfo, com.briridor.virtuososdk.ads.AdBreak adBreak, List<Object> adList) {
			for (VastAd ad : doc.ads) {
				com.briridor.virtuososdk.ads.vast.VastAd stored = storeAd(ad, assetInfo.getId(), adBreak);
				if (stored != null) {
					if (Logger.isLoggable(Log.DEBUG)) {
						Logger.debug("Ad definition processed and stored for asset " + assetInfo.getAssetId());
					}
					adList.add(stored);
				}
			}
		}
		
		/**
		 * Sorts the media files largest first and returns the first one.
		 * @param media the candidate media files
		 * @return the selected media file, or null if the list is empty
		 */
		private VastAd.Linear.MediaFile selectBestMediaFile(List<VastAd.Linear.MediaFile> media) {
			VastAd.Linear.MediaFile ret = null;
			
			if (media.size()>0) {
				// This sorts the caller's list in place, so the creative's media file order stays
				// sorted afterwards.
				java.util.Collections.sort(media,  new MediaFileComparator());
				ret = media.get(0);
			}
			
			return ret;
		}
		
		/**
		 * Persists the vast ad details to disk
		 * @param vastAd The vast ad record to persist
		 * @param assetId The database id of the asset that is being monitored for this data 
		 * @param adBreak The specific ad break object
		 * @return the VastAd instance stored to disk, or null if it was not stored
		 */
		com.briridor.virtuososdk.ads.vast.VastAd storeAd(com.briridor.virtuososdk.ads.vast.parser.VastAd vastAd, int assetId, com.briridor.virtuososdk.ads.AdBreak adBreak) {
			com.briridor.virtuososdk.ads.vast.VastAd ret = null;
			
			// If we have a wrapper, then right now we will need to log this since it is
			// not yet supported.
			if (vastAd.wrapper != null) {
				Logger.warn("Vast Wrapper currently unsupported");
			} 
			else
			if (vastAd.inLine != null) {
				
				// Without an ad id, build one from the asset id and the hash of the inLine title.
				if (vastAd.adId == null) {
					if (vastAd.inLine.adTitle == null) {
						Logger.warn("Vast Ad definition missing adId and inLine title. Cannot store.");
						return null;
					}
					// Without an ad id, the id is built by plain concatenation of the asset id and
					// the title's hash code. For example, asset 12 and a title hashing to 345 give
					// "12345".
					vastAd.adId = Integer.toString(assetId) + Integer.toString(vastAd.inLine.adTitle.hashCode());
				}
				
				if (adBreak != null) {
					//if we have breakId take that otherwise just base these on the type of the ad break
					if (adBreak.getBreakId() != null) {
						// The break id, or failing that the break type, is appended so the same ad
						// in different ad breaks gets its own row. Because the lookup below uses
						// this id, changing the suffix rules makes every stored ad look new.
						vastAd.adId = vastAd.adId + adBreak.getBreakId();
						
					} else if (adBreak.getBreakType() != null) {
						vastAd.adId = vastAd.adId + adBreak.getBreakType();
					}
				}
				// We need to see if the advert is already in the database
				Cursor c = null;
				String[] args = {vastAd.adId, Integer.toString(assetId), Integer.toString(vastAd.sequence)};
				Uri adUri = VastAdColumns.VastAdUris.getContentUri(authority);
				try {
					// An ad is matched on ad id, asset id and sequence together.
					c = resolver.query(adUri, VastAdColumns.columns, "adid=? AND assetid=? AND seq=?", args, null);
					if (c != null && c.getCount()>0) {
						c.moveToFirst();
						ret = new com.briridor.virtuososdk.ads.vast.VastAd(c);
					}
					else {
						ret = new com.briridor.virtuososdk.ads.vast.VastAd(vastAd.adId, assetId, vastAd.sequence, vastAd.adSystem, vastAd.inLine.adTitle, vastAd.inLine.description, vastAd.inLine.advertiser, url.toString());
						ret.loadChildren();
					}
				} finally {
					if ((c != null) && !c.isClosed())
						c.close();
				}
				
				//Update 
				ret.setAdBreak(adBreak);
				
				// We have our vast ad, now we need to look at it's sub-records and make sure we create or update
				// the database appropriately.
			
				// Impressions first
				ArrayList<Impression> oldImpressions = ret.getImpressions();
				ArrayList<Impression> newImpressions = new ArrayList<Impression>();
				
				// Each new impression matches an old one either by a non-empty name, compared
				// case-insensitively, or by url. The url must not be null.
				for (VastAd.ExtensionAttribute attribute : vastAd.inLine.impressions) {
					boolean found = false;
					if (oldImpressions != null && oldImpressions.size()>0) {
						for (Impression i : oldImpressions) {
							// An impression already exists if its name matches a non empty name
							// or its URI matches
							if ((!TextUtils.isEmpty(attribute.name) && attribute.name.equalsIgnoreCase(i.getName()))
									|| attribute.url.equalsIgnoreCase(i.getUrl())) {
								// Removing from the list being iterated is only allowed because
								// the loop breaks straight away. Whatever is left in
								// oldImpressions afterwards is deleted from the database further
								// down.
								oldImpressions.remove(i);
								newImpressions.add(i);
								found = true;
								break;
							}
						}
					}
					if (!found) {
						newImpressions.add(new Impression(attribute.url, attribute.name, vastAd.adId));
					}
				}
				
				// Modify or add the new list of impressions in ad
				// anything left in the oldImpressions list are ones that should be removed
				ret.setImpressions(newImpressions);
				
				// Now process creatives
				List<com.briridor.virtuososdk.ads.vast.VastAd.Creative> oldCreatives = ret.getCreatives();
				ArrayList<com.briridor.virtuososdk.ads.vast.VastAd.Creative> newCreatives = new ArrayList<com.briridor.virtuososdk.ads.vast.VastAd.Creative>();
				// Old tracking events that matched no new tracking element
				ArrayList<com.briridor.virtuososdk.ads.vast.VastAd.TrackingEvent> leftOverTracking = new ArrayList<com.briridor.virtuososdk.ads.vast.VastAd.TrackingEvent>();
				
				int syntheticCreativeId = 0;
				for (VastAd.Creative creative : vastAd.inLine.creatives) {
					// Check to see if we have any content
					if (creative.linear == null) {
						Logger.warn("Only supporting linear ads, skipping creative: " + creative.id + " for ad id: " + creative.adId);
						continue;
					}
					
					String creativeId = creative.id;
					if (creativeId == null)
						creativeId = vastAd.adId + "-" + syntheticCreativeId;
					
					boolean found = false;
					com.briridor.virtuososdk.ads.vast.VastAd.Creative oldCreative = null;
					if (oldCreatives != null) {
						for (com.briridor.virtuososdk.ads.vast.VastAd.Creative existing : oldCreatives) {
							String testId = existing.getCreativeId();
							// Creative ids are compared case-insensitively.
							if (testId.equalsIgnoreCase(creativeId)) {
								oldCreative = existing;
								found = true;
								newCreatives.add(existing);
								// The loop breaks right after this removal, which keeps the
								// iteration valid. Any creatives left in oldCreatives are deleted
								// from the database below.
								oldCreatives.remove(existing);
								break;
							}
						}
					}
					if (!found) {
						Creative newCreative = new Creative(vastAd.adId, creativeId, creative.sequence, 
								creative.linear.skipOffset,
								creative.linear.duration, 
								creative.linear.durationSec);
						newCreatives.add(newCreative);
						oldCreative = newCreative;
					}
					
					VastAd.Linear.MediaFile selected = selectBestMediaFile(creative.linear.mediaFiles);
					if (selected == null) {
						Logger.warn("Found no suitable linear media file, removing from set of creatives");
						// A creative with no media file is dropped from the list to save and
						// skipped.
						newCreatives.remove(oldCreative);
						continue;
					}
					oldCreative.setMediaFileDetails(createMediaFile(vastAd.adId, selected), 
							selected.id, 
							selected.delivery, 
							selected.type, 
							selected.width, 
							selected.height, 
							selected.scalable);
					
					// Handle tracking elements
					List<TrackingEvent> oldTracking = oldCreative.getTrackingEvents();
					ArrayList<TrackingEvent> newTracking = new ArrayList<TrackingEvent>();
						
					for (VastAd.VastTracking tracking : creative.linear.trackings) {
						boolean found2 = false;
						
						// oldTracking must not be null here.
						if (oldTracking.size() > 0) {
							for (TrackingEvent t : oldTracking) {
								// Tracking events are matched by name only. A matched event keeps
								// its row id but takes the new url and offset.
								if (t.getName().contentEquals(tracking.event)) {
									// We are assuming the offset can change for these events 
									t.setUrl(tracking.url);
									t.setVideoOffset(tracking.offset);
									oldTracking.remove(t);
									newTracking.add(t);
									found2 = true;
									break;
								}
							}
						}
						if (!found2) {
							TrackingEvent newEvent = new TrackingEvent(vastAd.adId, tracking.url, tracking.event, 0, tracking.offset, oldCreative.getCreativeId());
							newTracking.add(newEvent);
						}
					}
					oldCreative.setTrackingEvents(newTracking);
					leftOverTracking.addAll(oldTracking);
					
					syntheticCreativeId++;
				}
				
				// Set the new creatives on the ad
				// oldCreatives would now contain the ones that needs to be removed from the database
				ret.setCreatives(newCreatives);		
				
				// This rejection happens before anything is written, so a stored ad always has at
				// least one creative.
				if (ret.getCreatives().size() == 0) {
					//Reject this advert
					Logger.warn("Not adding advert - no suitable creative elements: " + ret.getBreakId());
					return null;
				}
				
				// Persist the vast ad first
				if (ret.getId() < 0) {
					Uri uri = resolver.insert(adUri, ret.toContentValues());
					if (uri != null) {
						if (Logger.isLoggable(Log.DEBUG)) {
							Logger.debug("insert " + uri);
						}
						int id = Integer.parseInt(uri.getPathSegments().get(1));
						ret.setId(id);
					}
				} else {
					// Clear the insert flag and refresh the modify time
					ret.setNeedsInsert(false);
					ret.refreshModifyTime();
					// The document still has this ad, which markAdsInactive marked inactive: it is
					// active again and, like a newly stored ad, not due for refresh.
					ret.setInactive(false);
					ret.setRefreshTime(0);
					
					int updated = resolver.update(ContentUris.withAppendedId(adUri, ret.getId()), ret.toContentValues(), null, null);
					if (updated <= 0) {
						Logger.warn("Could not update advert details");
					}
				}
				
				// Now we can handle the impressions, tracking and creatives
				if (ret.getId() <= 0) {
					return ret;
				}
				
				// Remove outdated impression tracking elements
				if (oldImpressions != null && oldImpressions.size()>0) {
					for (Impression i : oldImpressions) {
						resolver.delete(AdTrackingColumns.AdTrackingUris.getContentUri(authority), 
								"_id=?", 
								new String[]{Integer.toString(i.getId())});
					}
				}
				
				// Remove the creatives' tracking events that the document no longer has
				for (TrackingEvent t : leftOverTracking) {
					resolver.delete(AdTrackingColumns.AdTrackingUris.getContentUri(authority), 
							"_id=?", 
							new String[]{Integer.toString(t.getId())});
				}
				
				// Insert or update any newly valid tracking elements
				for (Impression i : ret.getImpressions()) {
					if (i.getId()<0) {
						Uri uri = resolver.insert(AdTrackingColumns.AdTrackingUris.getContentUri(authority), i.toContentValues());
						if (uri != null) {
							int id = Integer.parseInt(uri.getPathSegments().get(1));
							i.setId(id);
						}
					} else {
						resolver.update(ContentUris.withAppendedId(AdTrackingColumns.AdTrackingUris.getContentUri(authority), i.getId()), i.toContentValues(), null, null);
					}	
				}
				
				// Remove outdated creative elements
				if (oldCreatives != null && oldCreatives.size()>0) {
					for (Creative i : oldCreatives) {
						resolver.delete(ContentUris.withAppendedId(CreativeColumns.CreativeContract.getContentUri(authority), i.getId()), null, null);
					}
				}
				
				// Now process the creatives
				
				for (Creative creative : ret.getCreatives()) {
					VirtuosoAdMediaFile amf = creative.getMediaFile();
					if (amf != null) {
						//Update state if necessary
						if (amf.getId() > 0) {
							if (Logger.isLoggable(Log.DEBUG)) {
								Logger.debug("Media file already created for creative " + creative.getCreativeId() + " - not recreating");
							}
							int state = amf.getState();
							// These states are reset to 1, the state given to a freshly created
							// media file, so the download is tried again. Any other state is left
							// unchanged.
							if (state == 0 ||
									state == 4 ||
									state == 3 ||
									state == 5 ||
									state == 7) {
								if (Logger.isLoggable(Log.DEBUG)) {
									Logger.debug("Existing media file in failure state. Retrying download");
								}
								amf.setState(1);
								resolver.update(ContentUris.withAppendedId(AdVideoColumns.AdVideoUris.getContentUri(authority), amf.getId()), amf.toContentValues(), null, null);
							}
						} else {
							Uri uri = resolver.insert(AdVideoColumns.AdVideoUris.getContentUri(authority), amf.toContentValues());
							if (uri != null) {
								int id = Integer.parseInt(uri.getPathSegments().get(1));
								amf.setId(id);
							}
						}
						
						// The creative is linked to the media file's id before the creative row is
						// written.
						creative.setMediaFileId(amf.getId());
						if (creative.getId() > 0) {
							resolver.update(ContentUris.withAppendedId(CreativeColumns.CreativeContract.getContentUri(authority), creative.getId()), creative.toContentValues(), null, null);
						} else {
							// The id of a newly inserted creative row is not read back.
							resolver.insert(CreativeColumns.CreativeContract.getContentUri(authority), creative.toContentValues());
						}
						
						// Now process tracking elements
						Uri uri = AdTrackingColumns.AdTrackingUris.getContentUri(authority);
						for (TrackingEvent t : creative.getTrackingEvents()) {
							if (t.getId() > 0) {
								resolver.update(ContentUris.withAppendedId(uri, t.getId()), t.toContentValues(), null, null);
							} else {
								Uri returnUri = resolver.insert(uri, t.toContentValues());
								if (returnUri != null) {
									int id = Integer.parseInt(returnUri.getPathSegments().get(1));
									t.setId(id);
								}
							}
						}
					} else {
						Logger.warn("Cannot create creative for ad " + vastAd.adId + ", creative " + creative.getCreativeId() + " - missing media");
					}
				}
			} 
			
			return ret;
		}
				
		@Override
		protected List<Object> doInBackground(URL... params) {
			// Only the first URL is loaded.
			this.url = params[0];
			List<Object> result = new ArrayList<Object>();
			if (url != null) {
				HttpURLConnection connection = null;
				try {
					connection = NetworkConfig.SecureConnector.openConnection(url);
					VmapDocument vmapDoc = parser.parseVmap(new java.io.InputStreamReader(connection.getInputStream()));
					
					// Need to check if we have a single vast document. If not
					// then we need to handle multiple vast document definitions if
					// we have them - and use the ad break information to do so.
					
					if (vmapDoc.vastDocument != null) {
						VastDocument vastDoc = vmapDoc.vastDocument;
						//Valid result
						//Check for any existing vast ads with the same vast asset element
						if (vastDoc.ads != null && vastDoc.ads.size()>0) {
							// We have a valid vast document. This should result in all existing vast ad
							// records related to the asset being marked inactive.
							markAdsInactive(asset);						
						}
						
						processAds(vastDoc, asset, null, result);
						
					} else {
						//we have a vmap set of ad breaks - just process all ads in each vast document
						//associated with each ad break. If we have no vast documents associated with
						//any of the ad breaks then there is no work to do
						int numVastAds = 0;
						for (VmapDocument.AdBreak adBreak : vmapDoc.adBreaks) {
							VastDocument vastDoc = adBreak.adSource.vastDocument;
							if (vastDoc != null && vastDoc.ads != null) {
								numVastAds += vastDoc.ads.size();
							}
						}
						
						// Deactivation happens once for the whole VMAP, before any break is
						// processed, so ads stored from earlier breaks are not deactivated by
						// later ones.
						if (numVastAds > 0) {
							//Rebuild all of the vast ads
							markAdsInactive(asset);
						}
						
						for (VmapDocument.AdBreak adBreak : vmapDoc.adBreaks) {
							VastDocument vastDoc = adBreak.adSource.vastDocument;
							// A break without VAST data produces no ads.
							if (vastDoc == null) {
								if (Logger.isLoggable(Log.DEBUG)) {
									Logger.debug("Not adding AdBreak to VMAP set, missing VAST data");
								}
								continue;
							}
							com.briridor.virtuososdk.ads.AdBreak model = new com.briridor.virtuososdk.ads.AdBreak();
							model.setTimeOffset(adBreak.timeOffset);
							model.setBreakType(adBreak.breakType);
							model.setBreakId(adBreak.breakId);
							model.setRepeatAfter(adBreak.repeatAfter);
							model.setAdSourceId(adBreak.adSource.id);
							model.setAllowMultipleAds(adBreak.adSource.allowMultipleAds);
							model.setFollowRedirects(adBreak.adSource.followRedirects);
							// Tracking JSON is set only when the break has tracking events.
							if (adBreak.trackingEvents.size()>0) {
								model.setTrackingEvents(adBreak.toJson());	
							}
							
							processAds(adBreak.adSource.vastDocument, asset, model, result);
						}
					}
				}  catch (IOException e) { 
					// Error 2 means an I/O failure and error 3 a parser failure. Error 4 is used
					// for a null result or an exception in loadSync, and error 1 for cancellation.
					errorCode = 2;
					errorMessage = e.getMessage();
				}
				catch (VastParserException e) {
					errorCode = 3;
					errorMessage = e.getMessage();
				}
				finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
			
			// If any ads were stored, ask the background scheduler to
			// pick up the ad content for download.
			if (result.size() > 0) {
				workScheduler.scheduleDownloadInBackground();
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(List<Object> result) {
			// Without a listener, results and errors are not reported at all.
			if (listener == null)
				return;
			
			if (errorCode != 0) {
				listener.onError(errorCode, errorMessage, asset);
			}
			else
			if (result != null) {
				// An empty result with no exception is reported as error 3, the same code used for
				// parser errors.
				if (result.size() > 0)
					listener.onSuccess(url, asset, result);
				else
					listener.onError(3, "No suitable results found in vast document", asset);
			} else {
				listener.onError(4, "no vast document results", asset);
			}
		}
		
		@Override
		protected void onCancelled(List<Object> result) {
			if (listener != null) {
				listener.onError(1, "parse was cancelled", asset);
			}
		}
	}
	
	public VastAdLoader(boolean enabled) {
		workScheduler = new WorkScheduler(enabled);
	}
	
	/**
	 * Loads and processes the vast document in an AsyncTask. 
	 * The result is passed back through the callback interface passed to this method.
	 * @param url The url to load that contains the vast XML data
	 * @param asset The DownloadableAsset associated with the current vast request
	 * @param callback Callback interface used to update observers of status or errors
	 */
	public void loadAsync(URL url, DownloadableAsset asset, AdLoadListener callback) {
		if (callback == null)
			throw new IllegalArgumentException("Missing observer");
		
		if (url == null)
			throw new IllegalArgumentException("Missing url");
		
		VastFetchTask task = new VastFetchTask(CommonUtil.getAppContext(), asset,callback);
		task.execute(url);
	}
	
	/**
	 * IMPORTANT: This code runs in the same thread as the caller and blocks until complete
	 * or an error occurs, so it should be called from a background thread.
	 * The result is passed back through the callback interface passed to this method.
	 * @param url The url to load that contains the vast XML data
	 * @param asset The DownloadableAsset associated with the current vast request
	 * @param callback Callback interface used to update observers of status or errors
	 */
	public void loadSync(URL url, DownloadableAsset asset, AdLoadListener callback) {
		VastFetchTask task = new VastFetchTask(CommonUtil.getAppContext(), asset, callback);
		try {
			// Both steps run on the calling thread. Any exception from loading or from the
			// listener's own callbacks is reported as error 4, so a listener may get onError after
			// onSuccess has thrown.
			task.onPostExecute(task.doInBackground(url));
		} catch (Exception e) {
			callback.onError(4, e.getMessage(), asset);
		}
	}
}
