/*
 * Turns an enqueued OkHttp call into a suspend function: the coroutine resumes with the Response
 * or with the IOException the callback delivers, and cancelling the coroutine cancels the call.
 */
package app.download.http

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

suspend fun Call.await(): Response =
    suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation {
            runCatching { cancel() }
        }

        enqueue(
            object : Callback {
                override fun onResponse(
                    call: Call,
                    response: Response
                ) {
                    cont.resume(response)
                }

                override fun onFailure(
                    call: Call,
                    e: IOException
                ) {
                    // Cancelling the call makes OkHttp report a failure here, so this check keeps
                    // an already cancelled coroutine from getting a second outcome.
                    if (!cont.isCancelled) {
                        cont.resumeWithException(e)
                    }
                }
            }
        )
    }
