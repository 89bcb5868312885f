/*
 * Runnable that runs PeerConnectionClient's static initialization for a stored client and Android
 * context, so the setup happens on whichever thread or executor receives the task.
 */
package com.norravo.live.peerconnection;

import android.content.Context;

final class PeerClientInitTask implements Runnable{

    private PeerConnectionClient peerClient;
    private Context context;

    PeerClientInitTask(PeerConnectionClient c, Context context){
        this.peerClient = c;
        this.context = context;
    }

    public final void run() {
        PeerConnectionClient.initialize(this.peerClient, this.context);
    }
}
