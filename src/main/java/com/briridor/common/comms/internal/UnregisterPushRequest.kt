package com.briridor.common.comms.internal

/**
 * @internal
 * Request to remove the push registration of this device. It sends only the common request
 * header.
 */
internal class UnregisterPushRequest : BackplaneRequest() {

    override fun path(): String = "Subscriptions/client/unregisterPush"
}
