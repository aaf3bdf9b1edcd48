/*
 * Implements PushRegistrar over Amazon Device Messaging or Firebase Cloud Messaging, chosen once
 * at construction by which classes load. fetchToken reads the stored token from PreferenceStore
 * first. Only when that is empty does it ask the chosen service, blocking up to four seconds for
 * FCM, and it then saves any non-empty result through saveToken. register starts ADM registration
 * or checks Play Services, and reports the type and a result code to the observer.
 * sendTokenToServer posts the registration on a new thread and only logs the outcome.
 */
package app.push.provider

import android.content.Context
import android.text.TextUtils
import app.clock.Logger
import app.download.model.PushRegistrar
import app.storage.CacheManager
import app.storage.PreferenceStore
import com.amazon.device.messaging.ADM
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.briridor.common.comms.ServerComms
import com.briridor.virtuososdk.client.IPushRegistrationObserver
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class PushRegistrationProvider(private val context: Context) : PushRegistrar {
    /**
     * Set only in init and never changed afterwards; fetchToken, register and providerName each
     * branch on it.
     */
    private var registrationType: Int

    /*
     * Picks the push service found on the classpath: 1 = ADM, 2 = FCM, 0 = none
     */
    init {
        registrationType = 0;
        try {
            // ADM is tried first, so when both ADM and the Firebase classes are present the type
            // is ADM.
            Class.forName("com.amazon.device.messaging.ADM")
            registrationType = 1;
        }
        catch (ex: ClassNotFoundException) {
            try {
                // FCM needs both the Firebase messaging class and the Play Services availability
                // class; if either is missing the type stays 0.
                Class.forName("com.google.firebase.messaging.FirebaseMessaging")
                Class.forName("com.google.android.gms.common.GoogleApiAvailability")
                registrationType = 2;
            } catch (ex2: ClassNotFoundException) {
                registrationType = 0;
            }
        }

        Logger.info("Setting Manager as type as : ${ if (registrationType == 2) "FCM" else if (registrationType == 1) "ADM" else "NONE" }")
    }


    /**
     * Returns the Play Services status code, which register passes on unchanged as its result, for
     * example 0 when services are available.
     */
    private fun checkPlayServices(): Int {
        val gApi = com.google.android.gms.common.GoogleApiAvailability.getInstance()
        val result = gApi.isGooglePlayServicesAvailable(context)
        return result
    }

    /**
     * Counts down whether the task succeeded or failed, so fetchToken stops waiting as soon as the
     * task finishes rather than at the four-second limit.
     */
    private fun countDownListener(latch: CountDownLatch, t: Task<String>) {
        latch.countDown()
    }

    override fun saveToken(token: String?) {
        val prefs = PreferenceStore.factory.requireInstance()
        // A null token leaves preferences untouched; any non-null token, even an empty one, is
        // passed to setRegion.
        token?.let {
            prefs.setRegion(it)
        }
    }

    override fun fetchToken(): String? {
        val manager = PreferenceStore.factory.requireInstance()
        var token: String? = manager.getData().deviceNotificationToken
        // A stored token is returned as is; a service is asked only when the stored value is null
        // or empty.
        if (TextUtils.isEmpty(token)) {
            when (this.registrationType) {
                0 -> token = null;
                1 -> {
                    val adm = ADM(this.context)
                    if (adm.isSupported) {
                        // registrationId is null until ADM registration completes. In that case
                        // startRegister begins registration and this call returns null.
                        token = adm.registrationId
                        if (token == null) {
                            Logger.info("no registration token for ADM attempting to register")
                            adm.startRegister()
                        }
                    }
                }
                2 -> {
                    try {
                        // getInstance throws IllegalStateException when no default Firebase app
                        // exists in the process; the catch then tries to build one from resources.
                        FirebaseApp.getInstance()
                    } catch (e: IllegalStateException) {
                        Logger.info("Firebase not initialised in process attempting initialization")

                        try {
                            val options = FirebaseOptions.fromResource(CacheManager.requireInstance().appContext)
                            // With no options in resources nothing is initialised, and the
                            // getInstance call below can throw IllegalStateException, which is
                            // caught further down.
                            if (options != null)
                                FirebaseApp.initializeApp(this.context, options)
                        } catch (ex: Exception) {
                            Logger.warn("Could not initialize firebase trying list", ex)
                            for (app in FirebaseApp.getApps(this.context)) {
                                Logger.warn("Found app ${app.name}")
                            }
                        }
                    }

                    // Wait up to 4 seconds for the token task to complete on a separate thread
                    var executor: ExecutorService? = null
                    try {
                        executor = Executors.newFixedThreadPool(1)
                        val completed = CountDownLatch(1)
                        val task = FirebaseMessaging.getInstance().token
                        // The listener runs on the single-thread executor, so the count-down does
                        // not depend on the calling thread, which sits blocked in await.
                        task.addOnCompleteListener(executor) {
                            countDownListener(completed, it)
                        }
                        // The boolean from await is ignored; isComplete below decides between a
                        // token and a timeout.
                        completed.await(4, TimeUnit.SECONDS)

                        if (task.isComplete) {
                            token = task.result
                        } else {
                            Logger.warn("FCM Push token task timed out. Is firebase correctly configured in your application?")
                            return null
                        }
                    } catch (e: IllegalStateException) {
                        Logger.warn("Could not initialize FCM. Is firebase correctly configured in your application?")
                        return null
                    } catch (e0: InterruptedException) {
                        Logger.warn("FCM Push token task failed. Is firebase correctly configured in your application?")
                        return null
                    } finally {
                        // Runs on every path, including the early returns, so the pool's thread is
                        // always shut down.
                        executor?.shutdown();
                    }
                }
                else -> throw IllegalStateException("Unexpected value: " + this.registrationType)
            }
            // A null or empty token is not saved, so the next call asks the service again.
            if (!TextUtils.isEmpty(token)) {
                saveToken(token)
            }
        }
        // With no push service this returns null, even when a token is stored.
        return if (this.registrationType != 0) token else null
    }

    override fun sendTokenToServer() {
        // Returns at once; the server call and its result logging happen on the new thread.
        Thread(Runnable { deliverRegistrationId(this) }).start()
    }

    private fun deliverRegistrationId(manager: PushRegistrationProvider) {
        val resp = ServerComms.sendPushRegistration(manager.context)
        var success = false
        // Success requires an OK request, a serverError object and response data with code 0; any
        // other combination logs an error.
        if (resp.isRequestOk) {
            val se = resp.serverError
            if (se != null) {
                val rd = se.responseData
                if (rd != null && rd.responseCode == 0) {
                    Logger.debug("Registration ID successfully delivered to server")
                    success = true
                }
            }
        }
        if (!success) {
            Logger.error("Registration ID cannot be delivered to server -- retry later : ${resp.serverError?.responseData?.responseString}")
        }
    }

    override fun register(observer: IPushRegistrationObserver): Int {
        // Stays -1 when ADM is unsupported or no push service was found.
        var result = -1
        when (this.registrationType) {
            1 -> {
                val amazonDevice = ADM(this.context)
                if (amazonDevice.isSupported) {
                    var token = amazonDevice.registrationId
                    if (token == null) {
                        Logger.info("Registering with ADM")
                        amazonDevice.startRegister()
                    }
                    // 0 whether the ADM token already existed or registration was just started.
                    result = 0
                }
            }
            2 -> {
                Logger.info("Registering with FCM")
                result = checkPlayServices()
            }
            else -> {
                Logger.info("no registration process ${this.registrationType}")
            }
        }
        // The observer receives the type (0, 1 or 2) and the result code before this method
        // returns.
        observer.onRegistrationResult(this.registrationType, result)
        return result
    }

    override val providerName : String?
        get() = when (registrationType) {
            1 -> "adm"
            // FCM is reported as "gcm".
            2 -> "gcm"
            else -> {
                null
            }
        }
}
