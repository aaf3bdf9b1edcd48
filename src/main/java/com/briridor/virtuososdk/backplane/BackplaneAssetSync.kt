/*
 * Reads queued rows from three content-provider tables (assets viewed, downloads removed, download
 * ends), sends each table's rows as one batch request, and after a successful reply deletes the
 * rows it sent. Each reader returns its data paired with the highest `_id` it read, or -1 if none,
 * and the matching sender uses that id as the delete bound. An empty batch sends nothing and
 * returns a locally built response. Most failure paths return a copy of the server response whose
 * body is replaced by `AssetPermissionResponse(-10000)`. `requestDownloadStart` asks for
 * permission for one download and does not touch the database.
 */
package com.briridor.virtuososdk.backplane

import android.content.Context
import android.database.Cursor
import app.clock.Logger
import app.clock.NetworkConfig
import com.briridor.common.comms.internal.ServerResponse
import com.briridor.virtuososdk.backplane.data.AssetData
import com.briridor.virtuososdk.backplane.data.AssetPermissionResponse
import com.briridor.virtuososdk.backplane.data.DownloadEndData
import com.briridor.virtuososdk.backplane.data.DownloadRemovedData
import com.briridor.virtuososdk.backplane.internal.AssetsViewedRequest
import com.briridor.virtuososdk.backplane.internal.DownloadEndPermissionRequest
import com.briridor.virtuososdk.backplane.internal.DownloadRemovedRequest
import com.briridor.virtuososdk.backplane.internal.DownloadStartPermissionRequest
import com.briridor.virtuososdk.database.impl.provider.AssetViewedContract
import com.briridor.virtuososdk.database.impl.provider.DendColumns
import com.briridor.virtuososdk.database.impl.provider.DremovedColumns
import com.briridor.virtuososdk.utility.CommonUtil

/**
 * Utility class that is used to send various assets information to the backplane
 */
internal object BackplaneAssetSync {

	/**
	 * Performs the send of all assets viewed to the backplane.
	 * @param context The context
	 */
	@JvmStatic
	fun sendAssetsViewed(context:Context) : ServerResponse
	{
		val sendData = readAssetsViewed(context)
		if (sendData.first.isEmpty()) {
			Logger.Log.i("Skipping assets viewed request - no viewed assets")
			// No network call is made; the response is built with isCancelled true and isRequestOk
			// false, so a caller can tell nothing was sent.
			return ServerResponse(null, null, false, true, false, false, null, 0L, 0L, 0L)
		}

		val request = AssetsViewedRequest(sendData.first)
		val response = request.execute(context)
		// Both checks must pass. If serverError or responseData is null, the comparison is `null
		// == 0`, which is false and counts as failure.
		if (response.isRequestOk && response.serverError?.responseData?.responseCode== 0) {

			val deletePosition = sendData.second
			// Only rows with `_id` at or below the highest id read are deleted. For example, if
			// ids 3, 5 and 9 were sent, `_id<=9` is deleted, and a row inserted as 10 during the
			// request stays queued for the next send.
			if (deletePosition > -1) {
				// A failed delete is only logged, so the rows stay queued and are sent again on
				// the next call.
				try {
					val deletes: Int = context.contentResolver.delete(
						AssetViewedContract.assetViewedUri(NetworkConfig.getClientPackage(context)),
						"_id<= ?", arrayOf("" + deletePosition)
					)
					Logger.Log.i("Removed $deletes outstanding assets viewed")
				} catch (e: Exception) {
					Logger.Log.e("Could not remove assets viewed", e)
				}
			}
		} else {
			// Unlike the other send methods, a failed assets-viewed request returns the server
			// response unchanged.
			Logger.Log.e("Assets Viewed Request failed. Error : ${response.serverError?.responseData?.responseString}")
		}
		return response
	}


	/**
	 * Read all assets viewed entries currently stored in database.
	 */
	private fun readAssetsViewed(context: Context) : Pair<List<AssetData>,Int> {
		val workingList = ArrayList<AssetData>()

		var cursor: Cursor? = null
		// -1 marks that no row was read, and the caller then skips the delete.
		var lastIndex = -1
		try {
			cursor = context.contentResolver.query(AssetViewedContract.assetViewedUri(NetworkConfig.getClientPackage(context)),
				null, null, null, null)

				// If the query returns null, `!!` throws and the catch below handles it, so the
				// result is an empty list with index -1.
				val indexId = cursor!!.getColumnIndex("_id")
				val indexAssetId = cursor.getColumnIndex("assetId")
				val indexUuid = cursor.getColumnIndex("uuid")
				val indexTimestamp = cursor.getColumnIndex("timestamp")
			while (cursor.moveToNext()) {
				val id = cursor.getInt(indexId)
				val assetId = cursor.getString(indexAssetId)
				val uuid = cursor.getString(indexUuid)
				// The maximum id is kept rather than the last one seen, so the delete bound does
				// not depend on cursor order.
				if (id > lastIndex)
					lastIndex = id
				val timestamp = cursor.getLong(indexTimestamp)

				workingList.add(AssetData(assetId, uuid, timestamp))
			}
		}
		catch (e : Exception) {
			// If the cursor fails mid-read, the rows already added stay in the list, and lastIndex
			// covers exactly those rows.
			Logger.Log.e("Could not process outstanding assets viewed.",e)
		}
		finally {
			if (cursor != null && !cursor.isClosed)
				cursor.close()
		}

		val returnList = workingList.toList()
		Logger.Log.i("Retrieved ${workingList.size} outstanding assets viewed")
		return Pair(returnList,lastIndex)
	}

	/**
	 * Performs the send down of all downloads removed to the backplane. Nothing is sent unless
	 * removed-download reporting is enabled in the settings.
	 * @param context The context
	 */
	@JvmStatic
	fun sendDownloadRemoved(context:Context) : ServerResponse {
		// A reporting level of zero or below skips all work and returns the same "not sent"
		// response as an empty batch.
		if (CommonUtil.getSdkConfig().settings.removedReportingLevel() > 0) {
			val sendData = readDownloadsRemoved(context)
			// Both lists get one entry per row, so they are empty together; checking both still
			// guards the request.
			if (sendData.first.assets.isEmpty() && sendData.first.detailedAssets.isEmpty()) {
				Logger.Log.i("Skipping download removed request - no assets")
				return ServerResponse(null, null, false, true, false, false, null, 0L, 0L, 0L)
			}

			val request = DownloadRemovedRequest(sendData.first.assets, sendData.first.detailedAssets)
			val response = request.execute(context)
			if (response.isRequestOk && response.serverError?.responseData?.responseCode == 0) {

				val deletePosition = sendData.second
				if (deletePosition > -1) {
					try {
						val deletes: Int = context.contentResolver.delete(
							DremovedColumns.buildRemovedUri(NetworkConfig.getClientPackage(context)),
							"_id<= ?", arrayOf("" + deletePosition)
						)
						Logger.Log.i("Removed $deletes outstanding assets")
					} catch (e: Exception) {
						Logger.Log.e("Could not remove assets", e)
					}
				}
			} else {

				Logger.Log.e("Download Remove Error : ${response.serverError?.responseData?.responseString}")
				// The transport flags, error and timings are kept, but the body is replaced with
				// the `-10000` permission body so callers see a uniform failure.
				return ServerResponse(
					response.response,
					AssetPermissionResponse(-10000).responseBody,
					response.isUntrustedClock,
					response.isCancelled,
					response.isNotStartedUp,
					response.isRequestOk,
					response.serverError,
					response.requestTime,
					response.responseTime,
					response.receiveTicks
				)
			}
			return response
		}
		else
			return ServerResponse(null, null, false, true, false, false, null, 0L, 0L, 0L)
	}

	/**
	 * Read all downloads removed entries currently stored in database.
	 */
	private fun readDownloadsRemoved(context: Context) : Pair<DownloadRemovedData,Int> {
		var workingList = ArrayList<String>()
		var detailedWorkingList = ArrayList<AssetData>()

		var cursor: Cursor? = null
		var retVal = DownloadRemovedData(workingList, detailedWorkingList)
		var lastIndex = -1
		try {
			cursor = context.contentResolver.query(
				DremovedColumns.buildRemovedUri(NetworkConfig.getClientPackage(context)),
				 null, null, null, null)
				val indexId = cursor!!.getColumnIndex("_id")
				// These indexes read the `assetId` and `uuid` columns.
				val indexStatus = cursor.getColumnIndex("assetId")
				val indexReason = cursor.getColumnIndex("uuid")
			while (cursor.moveToNext()) {
				val id = cursor.getInt(indexId)
				val assetId  = cursor.getString(indexStatus)
				val uuid = cursor.getString(indexReason)

				if (id > lastIndex)
					lastIndex = id
				// Each row feeds both lists: the plain id list and the AssetData list built from
				// the id and uuid.
				workingList.add(assetId)
				detailedWorkingList.add(AssetData(assetId, uuid))
			}
			retVal = DownloadRemovedData(workingList, detailedWorkingList)
		}
		catch (e : Exception) {
			Logger.Log.e("Could not process outstanding downloads removed.",e)
		}
		finally {
			if (cursor != null && !cursor.isClosed)
				cursor.close()
		}
		Logger.Log.i("Retrieved ${workingList.size} outstanding assets")
		return Pair(retVal,lastIndex)
	}

	/**
	 * Helper function used to issue a request for permission to perform a download to the backplane.
	 * @param context The Context
	 * @param asset An asset id
	 */
	@JvmStatic
	fun requestDownloadStart(context: Context, asset:String, uuid:String, bytes:Int) : ServerResponse {
		val request = DownloadStartPermissionRequest(asset, uuid, bytes)
		val response = request.execute(context)
		// A code of 0 means the download is permitted, and the server response is returned as is.
		if (response.isRequestOk && response.serverError?.responseData?.responseCode== 0) {
			return response
		} else if (response.isRequestOk) {
			val responseCode = response.serverError?.responseData?.responseCode
			// denied downloads are reported as-is; any other code falls through to the unexpected response
			if (responseCode != null && (responseCode in -64 until -60 || responseCode > 0)) {
				Logger.Log.i("Download Start Permission Request failed. Error : ${response.serverError?.responseData?.responseString}")
				return response
			}
		} else  {
			// A transport failure is logged here and then falls through to the `-10000` response.
			Logger.Log.e("Unknown Error with code: ${response.serverError?.responseData?.responseCode} : ${response.serverError?.responseData?.responseString}")
		}
		// This is reached for any case not returned above: a transport failure, or an ok transport
		// with a code outside the accepted set.
		return ServerResponse(
			response.response,
			AssetPermissionResponse(-10000).responseBody,
			response.isUntrustedClock,
			response.isCancelled,
			response.isNotStartedUp,
			response.isRequestOk,
			response.serverError,
			response.requestTime,
			response.responseTime,
			response.receiveTicks
		)
	}


	/**
	 * Performs the send down of all assets downloaded to the backplane.
	 * @param context The context
	 */
	@JvmStatic
	fun sendDownloadComplete(context:Context) : ServerResponse {
		// The list holds one DownloadEndData per queued row, and the int is the highest `_id` used
		// as the delete bound.
		val sendData = readDownloadsEnd(context)
		if (sendData.first.isEmpty()) {
			Logger.Log.i("Skipping download complete request - no assets")
			return ServerResponse(null, null, false, true, false, false, null, 0L, 0L, 0L)
		}
		val request = DownloadEndPermissionRequest(sendData.first)
		val response = request.execute(context)
		if (response.isRequestOk && response.serverError?.responseData?.responseCode== 0) {

			val deletePosition = sendData.second
			if (deletePosition > -1) {
				try {
					val deletes: Int = context.contentResolver.delete(
						DendColumns.buildDendUri(NetworkConfig.getClientPackage(context)),
						"_id<= ?", arrayOf("" + deletePosition)
						)
					Logger.Log.i("Removed $deletes outstanding assets")
				} catch (e: Exception) {
					Logger.Log.e("Could not remove assets", e)
				}
			}
		} else {
			Logger.Log.e("Download Complete Error : ${response.serverError?.responseData?.responseString}")
			// As with removed downloads, failure keeps the transport details but swaps in the
			// `-10000` body, and no rows are deleted.
			return ServerResponse(
				response.response,
				AssetPermissionResponse(-10000).responseBody,
				response.isUntrustedClock,
				response.isCancelled,
				response.isNotStartedUp,
				response.isRequestOk,
				response.serverError,
				response.requestTime,
				response.responseTime,
				response.receiveTicks
			)
		}
		return response
	}

	/**
	 * Read all download end entries currently stored in database.
	 */
	fun readDownloadsEnd(context: Context) : Pair<List<DownloadEndData>,Int> {
		var workingList = ArrayList<DownloadEndData>()
		var cursor: Cursor?  = null
		var lastIndex = -1
		try {
			cursor = context.contentResolver.query(DendColumns.buildDendUri(NetworkConfig.getClientPackage(context)),
				null, null, null, null)
			if (cursor != null) {
				val indexId = cursor.getColumnIndex("assetId")
				val indexStatus = cursor.getColumnIndex("uuid")
				val indexReason = cursor.getColumnIndex("reason")
				// `_id` is read only to track the delete bound and is not part of DownloadEndData.
				val indexUid = cursor.getColumnIndex("_id")
				while (cursor.moveToNext()) {
					val id = cursor.getString(indexId)
					val status = cursor.getString(indexStatus)
					val reason = cursor.getString(indexReason)
					val d = DownloadEndData(id, status, reason)
					val i = cursor.getInt(indexUid)
					if (i > lastIndex)
						lastIndex = i
					workingList.add(d)
				}
			}
		}
		catch (e : Exception) {
			Logger.Log.e("Could not process outstanding downloads end.",e)
		}
		finally {
			if (cursor != null && !cursor.isClosed)
				cursor.close()
		}
		Logger.Log.i("Retrieved ${workingList.size} outstanding assets")
		// The list is returned as the mutable ArrayList itself rather than a copy.
		return Pair(workingList,lastIndex)
	}
}
