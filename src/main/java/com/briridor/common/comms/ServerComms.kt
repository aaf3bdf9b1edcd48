package com.briridor.common.comms

import android.content.BroadcastReceiver
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import app.clock.LicenseValidator
import app.clock.Logger
import app.clock.NetworkConfig
import app.clock.VirtuosoClock
import app.events.Event
import app.download.model.PushRegistrar
import app.download.model.PushSessionState
import app.storage.EventStore
import app.storage.PreferenceStore
import com.briridor.common.comms.data.DeviceResponse
import com.briridor.common.comms.data.DownloadDevice
import com.briridor.common.comms.data.DownloadSettingsRequestInfo
import com.briridor.common.comms.data.LogEventsResponse
import com.briridor.common.comms.data.RegisterResponse
import com.briridor.common.comms.data.ServerErrorResponse
import com.briridor.common.comms.data.SyncResponse
import com.briridor.common.comms.internal.DeregisterDeviceRequest
import com.briridor.common.comms.internal.DeviceRequest
import com.briridor.common.comms.internal.HeartbeatRequest
import com.briridor.common.comms.internal.LogEventsRequest
import com.briridor.common.comms.internal.PushRegistrationRequest
import com.briridor.common.comms.internal.RegisterRequest
import com.briridor.common.comms.internal.ResponseDeviceInfo
import com.briridor.common.comms.internal.ServerResponse
import com.briridor.common.comms.internal.SyncRequestEvent
import com.briridor.common.comms.internal.UnregisterPushRequest
import com.briridor.virtuososdk.client.IDownloadDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Single entry point for network comms that allows direct, synchronous requests.
 */
internal object ServerComms {

    private val reRegistering = ThreadLocal<Boolean>()

    // region Helpers
    private fun syncPushToken(context: Context, response: SyncResponse) {
        try {
            val serverToken = response.deviceInfo.pushToken
            val memoToken =
                PreferenceStore.create(context).getData().deviceNotificationToken ?: ""
            val providerName = PushRegistrar.create(context).providerName.toString()
            // Push token rules: a local token that is set and differs from the server's is
            // registered. An empty local token while the server holds one is unregistered. Equal
            // tokens, or both empty, mean no request.
            if (!TextUtils.isEmpty(memoToken) && serverToken != memoToken) {
                val data = PushRegistrationData(providerName, memoToken)
                val response = PushRegistrationRequest(data).execute(context)

                // Delivery counts as successful only when the transport succeeded and the response
                // code is 0.
                if (response.isRequestOk && (response.serverError?.responseData?.responseCode == 0)) {
                    Logger.info("Registration ID successfully delivered to server")
                } else {
                    Logger.error("Registration ID cannot be delivered to server -- retry later : ${response.serverError?.responseData?.responseString}")
                }
            } else if (TextUtils.isEmpty(memoToken) && !TextUtils.isEmpty(serverToken)) {
                Logger.warn("Push token comparison failed. Current internal token empty.")
                val response = UnregisterPushRequest().execute(context)
                if (response.isRequestOk && (response.serverError?.responseData?.responseCode == 0)) {
                    try {
                        Logger.debug("Backplane unregisterPush Response : $response")
                    } catch (e: Exception) {
                        Logger.error("Json Issue in request response", e)
                    }
                } else {
                    Logger.warn("Token unregistration cannot be delivered to server -- retry later")
                }
            }
        } catch (e: Exception) {
            // Every exception is swallowed and logged, so a push-token problem never fails the
            // sync that called this.
            Logger.error("Caught Exception ${e.javaClass.simpleName}handled but logged for tracking.", e)
        }
    }

    fun toDownloadDevice(deviceInfo: ResponseDeviceInfo?): IDownloadDevice? {
        val preferenceStore = PreferenceStore.requireInstance()
        if (deviceInfo == null) {
            return null
        }
        // The device is built with the locally stored device id so it can compare itself against
        // the reply.
        val downloadDevice = DownloadDevice(deviceInfo, preferenceStore.getData().deviceId)
        downloadDevice.deviceId == preferenceStore.getData().deviceId
        return downloadDevice
    }

    fun toDownloadDevices(devices: List<ResponseDeviceInfo>): Array<IDownloadDevice?> {
        val size = devices.size
        if (size == 0) {
            return arrayOfNulls(0)
        }
        val downloadDevices = arrayOfNulls<IDownloadDevice>(size)
        for (i in 0 until size) {
            downloadDevices[i] = toDownloadDevice(devices[i])
        }
        return downloadDevices
    }

    private fun storeDeviceInfo(context: Context, deviceInfo: ResponseDeviceInfo) {
        val store = PreferenceStore.create(context)
        val settings = store.getData()
        val internalId = if (settings.deviceId == null) "" else settings.deviceId
        // Info for another device is ignored. A null stored id becomes "", so a non-empty reply id
        // never matches it.
        if(deviceInfo.deviceId == internalId) {
            // The flag is written only when download-enabled or nickname actually changed.
            if (deviceInfo.downloadEnabled!=settings.downloadEnabled || settings.deviceNickname!=deviceInfo.nickName) {
                store.setFlag(deviceInfo.downloadEnabled, deviceInfo.nickName)
            }
        }
    }

    // endregion Private Helpers

    // region Sync request

    /**
     * Performs a sync request to the server.
     *
     * Handles any follow-on tasks.  This will invoke callbacks when necessary.
     *
     * On completed success, it's possible that follow-on operations will be performed.  These are:
     * 1) Async flush of event data to server if necessary
     * 2) Device unregistration on remote wipe.
     * 3) Launched registration request if unregister cause.
     *
     * @return ServerResponse object for the sync request.
     */
    @JvmStatic
    fun syncWithServer(context: Context, vararg receivers: Class<out BroadcastReceiver>): ServerResponse? {
        val store = PreferenceStore.create(context)
        // A missing key counts as 1, and only 2 sets the last SyncRequestEvent flag. A stored
        // value that is not an integer makes toInt throw.
        val firstRun = store.getValue("downloader_init_state")?.toInt() ?: 1
        val settings = NetworkConfig.clientSettings
        val assetList = settings?.getExpiredAssets().orEmpty()
        val permitted = settings?.getPermittedAssets().orEmpty()

        val registrar = PushRegistrar.create(context)
        val pushRegistrationData: PushRegistrationData? =
            registrar.fetchToken()?.takeIf { it.isNotEmpty() }?.let {
                PushRegistrationData(registrar.providerName.toString(), it)
            }

        val request = SyncRequestEvent(assetList, permitted, pushRegistrationData, firstRun == 2)
        var response = request.execute(context)
        var bundle: Bundle? = null
        var failureReasonString = ""
        var failureReasonCode = -10000

        //if the request did not succeed, gather the error information to report
        // via broadcast.
        val responseCode = response.serverError?.responseData?.responseCode ?: -10000
        // Negative codes are failures. With no error data the code defaults to -10000, so a
        // response without serverError is also handled as a failure.
        if (responseCode < 0) {
            failureReasonCode = responseCode
            response.serverError?.responseData?.responseString?.also{
                failureReasonString = it
            }
            // Cancelled requests are not logged as errors.
            if (Logger.isLoggable(Log.DEBUG) && !response.isCancelled) {
                Logger.debug(
                    "Request handled error for [${request.path()}] code: ${response.serverError?.responseData?.responseCode ?: -10000} message: ${
                        response.serverError?.responseData?.responseString ?: "Unavailable"
                    }"
                )
            }
            // An untrusted clock resets the push session state before any re-registration attempt.
            if (response.isUntrustedClock) {
                // the clock used for time based validation is not trusted, so reset it
                PushSessionState.getOrCreate(context).reset()
            }

            //if we are not registered then we can attempt to reregister the device
            if (response.serverError?.responseData?.responseCode == -5 && reRegistering.get() != true) {
                if (Logger.isLoggable(Log.INFO)) {
                    Logger.info("Sync failed as unregistered. Attempting re-registration")
                }
                // On success registerDevice runs its own syncWithServer, so this call nests a
                // second sync. The outer call still returns and broadcasts the original failure.
                reRegistering.set(true)
                val regResponse = try {
                    registerDevice(context, *receivers)
                } finally {
                    reRegistering.set(false)
                }
                var success = false

                if (null != regResponse) {
                    val serverResponse = regResponse.serverError

                    if (null != serverResponse) {
                        val serverData = serverResponse.responseData

                        if (null != serverData) {
                            // regResponse is non-null only when registration succeeded, and it is
                            // then the nested sync's response. Here success only means that
                            // response carried error data. A nonzero code is logged as a warning,
                            // not as a failure.
                            success = true
                            if (serverData.responseCode == 0)
                                Logger.info("re-registration complete")
                            else
                                Logger.warn("re-registration failure: " + serverData.responseCode + ", " + serverData.responseString)
                        }
                    }
                }

                if (!success) {
                    Logger.warn("re-registration failure")
                }
            }

            // A non-null bundle marks failure; the broadcast below fires only when one was
            // created.
            bundle = Bundle()
        }
        else {
            // Success path: a SYNC_COMPLETE broadcast is sent from handleSyncResponse, not from
            // this method.
            val json = response.responseBody

            //If the response wasn't parsed, try parsing the json
            if (json != null) {
                val syncResponse = SyncResponse.fromJson(json)
                if (null != syncResponse) {
                    //store  the parsed response for future inspection... if the caller so chooses
                    response.parsedResponse = syncResponse

                    //... and invoke any follow-on processing, including callbacks, if necessary
                    handleSyncResponse(
                        request,
                        syncResponse,
                        context,
                        *receivers
                    )
                }

                //If by this point we do not have parsed response object
                //we have a json processing error, so the response should be
                //treated as a server error.
                if (response.parsedResponse == null) {
                    val failureResponseCode = -10000
                    val failureResponseString = "Failed to parse response"

                    // ServerResponse is rebuilt with every field copied except serverError, which
                    // is replaced by the parse failure. The status code falls back to 200 when
                    // none was present.
                    response = ServerResponse(
                        response.response,
                        response.responseBody,
                        response.isUntrustedClock,
                        response.isCancelled,
                        response.isNotStartedUp,
                        response.isRequestOk,
                        ServerErrorResponse.create(failureResponseCode,
                            failureResponseString,
                            response.serverError?.responseData?.statusCode ?: 200),
                        response.requestTime,
                        response.responseTime,
                        response.receiveTicks
                    )
                    // failureReasonCode is never set on this path, so the broadcast carries -10000
                    // with "Failed to parse response".
                    bundle = Bundle()
                    failureReasonString = failureResponseString
                }
            }
        }

        //if the bundle is not null, that means that the request failed,
        //so we should fire the callback intent with did_fail true.
        bundle?.also{
            it.putInt("backplane_callback_type", 1)
            it.putBoolean("did_fail", true)
            it.putInt("failure_reason_code", failureReasonCode)
            it.putString("failure_reason", failureReasonString)
            NetworkConfig.BroadcastSender.instance.sendPackageBroadcast(
                context,
                "virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE", it, *receivers
            )
        }
        return response
    }

    /**
     * Parses a sync request.
     *
     * This performs all related side-effects, including launching follow-on requests if necessary.
     *
     * @param request The request being handled.
     * @param response The server response.
     * @param context A context.
     */
    private fun handleSyncResponse(
        request: SyncRequestEvent,
        response: SyncResponse,
        context: Context,
        vararg klasses: Class<out BroadcastReceiver>
    ) {
        val preferences = PreferenceStore.create(context)
        val pss = PushSessionState.getOrCreate(context)
        val eventStore = EventStore.create(context)

        // Pending events are flushed before unregistering because a successful unregisterDevice
        // clears the whole event store. This path sends no SYNC_COMPLETE broadcast;
        // unregisterDevice sends REMOTE_KILL instead.
        if (response.remoteWipe == true) {
            sendPendingLogEvents(context)
            unregisterDevice(context, true, *klasses)
        } else {
            var bundle: Bundle? = null
            bundle = Bundle()
            bundle!!.putInt("backplane_callback_type", 1)
            // The header code and string go into the bundle on both branches; did_fail is set per
            // branch below.
            bundle!!.putInt("failure_reason_code", response.header.responseCode)
            bundle!!.putString("failure_reason", response.header.responseString)

            //apply push session state regardless of the result
            pss.setWindow(request.requestStartTime(), request.requestEndTime(), request.requestDuration(), response.header.timestamp)

            //sync request succeeded. extract the data and store in the preferences as needed.
            if (response.header.responseCode == 0) {
                bundle!!.putBoolean("did_fail", false)
                // This writes only when the reply's device id matches the stored one.
                storeDeviceInfo(context, response.deviceInfo)

                val deleteList = response.deletedAssetUuids
                if (null != deleteList && !deleteList.isEmpty()) {
                    val settings = NetworkConfig.clientSettings
                    if (null != settings) {
                        settings.removeAssets(deleteList)
                    }
                }

                //compare public registration ID with the one stored internally.
                //if the server is behind the client, update server.
                syncPushToken(context, response)

                //store the license key and signature before validating them
                preferences.setData(
                    preferences.getData().copy(
                        licenseKey = response.licenseKey,
                        licenseSignature = response.licenseSignature
                    )
                )

                //validate the license stored with the new key and signature.
                var format = LicenseValidator().validate().licenseError

                //remember to set the push sync pointer to the time of the successful sync

                val pushTime = pss.next.offset

                // The store is re-read after the license write so this copy starts from current
                // contents and does not overwrite that write with stale data. startupTime is set
                // only when the stored value is zero or negative; otherwise it is kept.
                val settings = preferences.getData()

                //LETS ABSORB ALL THE RESPONSE DATA
                preferences.setData(
                    settings.copy(
                        maxDevicesAllowedForDownload = response.maxDownloadDevices,
                        maxOfflineTime = response.maxOfflineTime,
                        expireAfterPlay = response.expireAfterPlay,
                        expireAfterDownload = response.expireAferDownload,
                        usedDownloadQuota = response.usedMddQuota,
                        authenticationStatus = if (format.code == 0) 1 else 3,
                        lastAuthentication = pushTime,
                        maxAccountDownload = response.maxDownloadsAccount,
                        maxPermittedDownloads = response.maxDownloads,
                        maxAssetDownloads = response.maxAssetDownload,
                        startupTime = if (settings.startupTime <= 0) pss.next.offset else settings.startupTime,
                        requirePermissionOnQueued = response.requestPermissionOnQueue,
                        licenseKey = response.licenseKey,
                        licenseSignature = response.licenseSignature,
                        maxAssetCopies = response.maxCopiesAsset,
                        appLaunchFrequencyDays = response.appLaunchFrequency,
                        playbackMetricsCollectionOptOut = response.playMetricsCollectOptOut,
                        ABPlaybackPercentage = response.playAssureABPlaybackPct,
                        //PlayAssure Lookahead settings
                        lookAheadMaxSegmentCount = response.playAssureLookaheadMaxSegmentCount,
                        lookAheadBackupLevel = response.playAssureLookaheadBackupLevel,
                        playerBackupLevel = response.playAssurePlayerBackupLevel,
                        playAssureProcessingMode = response.playAssureProcessingMode
                    )
                )

                val logString = "Sync response settings: $response"
                Logger.debug(logString)

                // A license failure turns an otherwise successful sync into a failed broadcast
                // with code 5. The settings above have already been stored with authenticationStatus 3.
                if (format.code != 0) {
                    Logger.error("INVALIDATING LICENSE WITH " + format.codeName)
                    bundle!!.putBoolean("did_fail", true)
                    bundle!!.putInt("failure_reason_code", 5)
                    bundle!!.putString("failure_reason", "invalid license")
                    bundle!!.putInt("license_failure_reason", format.code)
                }

                // Stored as epoch milliseconds in string form.
                preferences.put("lsync", System.currentTimeMillis().toString())

                // Events up to the server's acknowledged timestamp are dropped; a zero or negative
                // timestamp leaves the store untouched.
                if(response.lastEventTimestamp > 0){
                    eventStore.clearBefore(response.lastEventTimestamp)
                }

                //see if there is anything to push.  if so, send it
                CoroutineScope(Dispatchers.IO).launch {
                     sendPendingLogEvents(context)
                }

            } else {
                bundle!!.putBoolean("did_fail", true)
            }

            NetworkConfig.BroadcastSender.instance.sendPackageBroadcast(
                context,
                "virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE", bundle!!, *klasses
            )
        }
    }

    // endregion Sync request
    // region Time Request
    /**
     * Fetches the time from the server.
     *
     * This performs the request synchronously.
     *
     * @param context A context
     * @param clock A clock that will be updated if the requests succeeds
     *
     * @return true if clock update was performed, false otherwise
     */
    @JvmStatic
    internal fun updateClockFromServer(context: Context, clock: VirtuosoClock): Boolean {
        //make the heartbeat call and record out local time.  The server time will be
        //the Date header that we get on the response.
        val request = HeartbeatRequest()
        val requestTime = System.currentTimeMillis()
        val requestTicks = SystemClock.elapsedRealtime()

        val resp = request.sendIfSuccessful(context)

        val responseTicks = SystemClock.elapsedRealtime()
        // The response wall time is derived from the request wall time plus elapsed monotonic
        // ticks, so a wall-clock change during the call cannot skew it. Example: requestTime
        // 1,000,000, requestTicks 50,000, responseTicks 50,300 gives responseTime 1,000,300.
        val responseTime = requestTime + (responseTicks - requestTicks)

        //attempt to parse out the date header returned from the server.
        // this is our server time.

        if (null != resp) {
            // The server time comes only from the Date header, not the body.
            val data = resp.header("date")
            resp.close()
            if (null != data) {
                //time parsed ok.. we can now try calculating the offset and adjust
                //clock related items accordingly.
                val serverTime = NetworkConfig.parseServerDate(data)
                // A parsed time of zero or less is treated as unusable, so the clock is left
                // unchanged and false is returned.
                if (serverTime > 0) {
                    Logger.debug("Updating virtuoso clock from server time")
                    clock.applyRoundTrip(requestTime, responseTime, responseTicks, serverTime)
                    return true
                }

            }

            return false
        } else {
            // With no response the clock is left unchanged.
            return false
        }
    }

    // endregion Time request
    // region Log event
    /**
     * Attempts to send any pending log events to the server.
     *
     * Log events are transmitted in batches of up to 100.
     *
     * If the server reports an error, the error is logged and false is returned so
     * the events can be sent later.
     *
     * @return true if all pending events were sent
     */
    @JvmStatic
    @Synchronized
    fun sendPendingLogEvents(context: Context): Boolean {
        var events: List<Event>?
        val eventStore = EventStore.create(context)
        // The first batch of up to 100 starts from -1; later batches start after the last id sent.
        events = eventStore.queryRange(100, -1)

        //loop over all pending events and send them.
        while (null != events && events .isEmpty() == false) {

            //remember to mark the id of the last record we are going
            //to delete.  If deletion of all records was successful,
            //we can update our pointer.
            val downloadThroughId = events .last().id

            // Requests run one batch at a time, in id order.
            val response = LogEventsRequest(events , context).execute(context)

            //if the error code is negative it means that we have some exception
            //communicating with the server.  In this case the update will not occur and the
            //device will be able to try later.
            if (response.serverError != null
                    && response.serverError!!.responseData?.responseCode!! < 0
            ) {
                Logger.error(
                    "Error sending log events.  Error code:  " + response.serverError!!.responseData?.responseCode +
                            " Message: " + response.serverError!!.responseData?.responseString
                )
                // Nothing is deleted on a negative code, so this batch and the rest are sent again
                // on the next call.
                return false
            }


            //The user event was processed successfully, but if there were
            //any records that failed, we shall extract them and report
            //so that the user can take action if needed.

            val responseToParse = response.responseBody
            // Events are deleted only when the body parses. Otherwise they stay stored, but the
            // next query still starts after downloadThroughId, so this run skips them.
            if (responseToParse != null) {
                val logEventsResponse = LogEventsResponse.fromJson(responseToParse)
                    if (logEventsResponse != null) {
                        logFailedEvents(logEventsResponse, downloadThroughId, eventStore)
                    }
                }


            //now fetch more records
            events = eventStore.queryRange(100, downloadThroughId)
        }

        //we sent all events
        return true
    }

    private fun logFailedEvents(
        eventsResponse: LogEventsResponse,
        downloadThroughId: Int,
        eventStore: EventStore
    ) {

        // The whole batch up to downloadThroughId is deleted before errors are logged, so events
        // the server rejected are not kept for resending.
        eventStore.deleteDownload(downloadThroughId)

        val errors = eventsResponse.errors
        errors?.also{
            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.debug("Failed to send " + it.size + " events")
                for (error in it) {
                    Logger.debug("Error on " + error.eventUuid + " : " + error.errorReason)
                }
            }

        }

    }
    // endregion Log event
    // region Register
    /**
     * Performs a synchronous register request.
     *
     * On success, a sync request follows and its response is returned; otherwise null is returned.
     *
     * @param context A Context
     */
    @JvmStatic
    fun registerDevice(
        context: Context,
        vararg receivers: Class<out BroadcastReceiver>
    ): ServerResponse? {
        var data: PushRegistrationData? = null
        var requestOk = false

        //lets do this once.
        val reg = PushRegistrar.create(context)
        val registrationID = reg.fetchToken()
        if (null != registrationID && !TextUtils.isEmpty(registrationID)) {
            data = PushRegistrationData(reg.providerName.toString(), registrationID)
        }

        val req = RegisterRequest(true, data)
        val response = req.execute(context)

        // failure_reason_code is -10000 when the reply carried no error data.
        var bundle = Bundle()
        val toBroadcast = response.serverError?.responseData?.responseCode
        val statusCode = toBroadcast ?: -10000


        requestOk = response.isRequestOk
        bundle.putInt("failure_reason_code", statusCode)
        bundle.putInt("backplane_callback_type", 2)

        if (requestOk && response.serverError?.responseData?.responseCode == 0) {
            bundle.putBoolean("did_fail", false)

            // In the event the device token has changed deal with that here.
            val resp = response.responseBody
            if (resp != null) {
                val registerResponse: RegisterResponse? = RegisterResponse.fromJson(resp)
                val deviceInfo = registerResponse?.deviceInfo
                if (deviceInfo != null) {
                    storeDeviceInfo(context, deviceInfo)
                }
            }
            //mark our push offset and reset our state
            val store = PreferenceStore.create(context)
            store.setBitrate(1, PushSessionState.getOrCreate(context).next.offset)

            // Registration is broadcast before the follow-on sync starts, so receivers see it
            // before SYNC_COMPLETE.
            NetworkConfig.BroadcastSender.instance.sendPackageBroadcast(context,
                    "virtuoso.intent.action.DEVICE_REGISTRATION", bundle, *receivers)

            // Callers get the sync response, not the registration response.
            return ServerComms.syncWithServer(context, *receivers)

        } else {
            bundle.putBoolean("did_fail", true)
            Logger.error("Registration failed. Error : " + response.serverError?.responseData?.responseString )

            NetworkConfig.BroadcastSender.instance.sendPackageBroadcast(context,
                    "virtuoso.intent.action.DEVICE_REGISTRATION", bundle, *receivers)

            // A null return tells syncWithServer that registration failed.
            return null
        }
    }

    @JvmStatic
    fun deregisterDevice(
        context: Context,
        externalDeviceId: String,
        vararg receivers: Class<out BroadcastReceiver>
    ) {

        val req = DeregisterDeviceRequest(externalDeviceId)
        val response = req.execute(context)

        // did_fail requires both transport success and code 0. The failure code, reason and
        // callback type are added only when the body parses.
        val bundle = Bundle()
        bundle.putBoolean(
                "did_fail",
                !(response.isRequestOk && response.serverError?.responseData?.responseCode == 0))

        val resp = response.responseBody
        if (resp != null) {
            val deregisteredResponse = DeviceResponse.fromJson(resp)
            if (deregisteredResponse != null) {
                bundle.putInt("failure_reason_code", deregisteredResponse.header.responseCode)
                bundle.putString("failure_reason", deregisteredResponse.header.responseString)
                bundle.putInt(
                        "backplane_callback_type",
                        7)

                if (response.isRequestOk && response.serverError?.responseData?.responseCode == 0) {
                    Logger.debug("Backplane deregdevice Response: $response")
                    bundle.putParcelableArray(
                        "backplane_device_array",
                        toDownloadDevices(deregisteredResponse.devices)
                    )
                    // The reply's device info is stored only for this device.
                    storeDeviceInfo(context, deregisteredResponse.deviceInfo) //store new device info
                } else {
                    Logger.error("Deregistration failed. Error : " + response.serverError?.responseData?.responseString)
                }
            }
        }

        NetworkConfig.BroadcastSender.instance.sendPackageBroadcast(
                context,
                "virtuoso.intent.action.ACTION_BACKPLANE_DEVICE_UNREGISTERED", bundle, *receivers)
    }

    @JvmStatic
    fun sendDeviceRequest(
            context: Context,
            deviceIdToSet: String?,
            settings: DownloadSettingsRequestInfo?,
            actionTypeAsInt: Int?,
            vararg receivers: Class<out BroadcastReceiver>) {

        val req = DeviceRequest(deviceIdToSet, settings)
        val response = req.execute(context)

        val bundle = Bundle()
        bundle.putBoolean(
                "did_fail",
                !(response.isRequestOk && response.serverError?.responseData?.responseCode == 0))
        var devices: List<ResponseDeviceInfo>? = null
        var resInfo: ResponseDeviceInfo? = null
        val resp = response.responseBody
        if (resp != null) {
            val deviceResponse = DeviceResponse.fromJson(resp)
            if (deviceResponse != null) {
                bundle.putInt("failure_reason_code", deviceResponse.header.responseCode)
                bundle.putString("failure_reason", deviceResponse.header.responseString)

                if (response.isRequestOk && response.serverError?.responseData?.responseCode == 0) {
                    Logger.debug("Backplane device Response: $response")
                    devices = deviceResponse.devices
                    resInfo = deviceResponse.deviceInfo
                    storeDeviceInfo(context, deviceResponse.deviceInfo) //store new device info
                } else {
                    Logger.error("Device Request failed. Error : " + response.serverError?.responseData?.responseString)
                }
            }
        }
        var bAction : String? = null
        // actionTypeAsInt must be 0 or 1. Any other value, null included, leaves bAction null, and
        // the !! below throws after the request has already run.
        when (actionTypeAsInt) {
            0 -> {
                bundle.putInt(
                        "backplane_callback_type",
                        5)
                // When the request failed, resInfo is null and a null device is put in the bundle.
                bundle.putParcelable("backplane_device", toDownloadDevice(resInfo))
                bAction = "virtuoso.intent.action.BACKPLANE_DEVICE_NICKNAME_COMPLETE"
            }
            1 -> {

                bundle.putInt(
                        "backplane_callback_type",
                        6)
                bundle.putParcelableArray(
                        "backplane_device_array",
                        devices?.let { toDownloadDevices(it) })
                bAction = "virtuoso.intent.action.BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE"
            }
        }


        NetworkConfig.BroadcastSender.instance.sendPackageBroadcast(
                context,
            bAction!!, bundle, *receivers)
    }

    @JvmStatic
    fun unregisterDevice(
        context: Context,
        remoteWipe: Boolean,
        vararg receivers: Class<out BroadcastReceiver>
    ): Boolean {

        var requestOk = false

        val req = RegisterRequest(false)
        val response = req.execute(context)

        val bundle = Bundle()
        bundle.putBoolean("virtuoso.intent.action.BACKPLANE_REMOTE_WIPE.remote", remoteWipe)
        bundle.putInt("backplane_callback_type", 4)
        if (response.isRequestOk && response.serverError?.responseData?.responseCode == 0) {
            requestOk = true
            bundle.putBoolean("did_fail", false)

            //Update client state
            val settings = NetworkConfig.clientSettings
            // Client state is reset only after the server confirms; a failed request leaves it
            // intact.
            settings?.clearAll()

            val store = PreferenceStore.create(context)
            val eventStore = EventStore.create(context)

            // Remote wipe stores -1 here, and an ordinary unregistration stores -2.
            store.setCount(if (remoteWipe) -1 else -2)
            store.put("cell_quota_used", "0")

            //This is extremely important, we should rid our event database of all events
            //upon unregistering, and we should do so synchronously
            eventStore.clearAll()

        } else {
            bundle.putBoolean("did_fail", true)
        }
        // Remote wipe and ordinary unregistration use different actions but carry the same bundle.
        if (remoteWipe) {
            NetworkConfig.BroadcastSender.instance.sendPackageBroadcast(context,
                    "virtuoso.intent.action.REMOTE_KILL", bundle, *receivers)
        } else {
            NetworkConfig.BroadcastSender.instance.sendPackageBroadcast(context,
                    "virtuoso.intent.action.DEVICE_UNREGISTRATION", bundle, *receivers)
        }
        return requestOk
    }
    // endregion Register

    // region Unregister
    /**
     * Performs a synchronous request that registers the internally stored push token with the server.
     *
     * @param context A Context
     */
    @JvmStatic
    internal fun sendPushRegistration(context: Context): ServerResponse {
        // A missing stored token is sent as an empty string.
        val token = PreferenceStore.create(context).getData().deviceNotificationToken ?: ""
        val providerName = PushRegistrar.create(context).providerName.toString()
        val data = PushRegistrationData(providerName, token)
        return PushRegistrationRequest(data).execute(context)
    }

    /**
     * Performs a synchronous request to unregister the push token from the server.
     *
     * @param context A Context
     */
      @JvmStatic
      fun unregisterPushToken(context: Context): ServerResponse {
        return UnregisterPushRequest().execute(context)
  }
    // endregion Unregister
}
