/*
 * Appends server responses to the static list that ScheduledRequestWorker shares with this
 * package.
 */
package com.briridor.virtuososdk.backplane;

import com.briridor.common.comms.internal.ServerResponse;

//Stores server responses in ScheduledRequestWorker.responses
class ResponseRecorder{
    protected static void record(ServerResponse response){
        ScheduledRequestWorker.responses.add(response);
    }
}
