/*
 * Acknowledgement listener for a sent accept-invitation event: it reads the response code from the
 * ack, logs it, and passes that code on to the peer client's listener through
 * onPConnectSentAcceptEventCallback.
 */
package com.norravo.live.peerconnection;

import com.norravo.live.core.utils.LogUtil;
import com.norravo.live.peerconnection.PCEvents.EventAckListener;
import com.norravo.live.peerconnection.PCEvents.EventResponse;
import com.norravo.live.peerconnection.PCEvents.PCEvent;

final class AcceptInviteAckCallback implements EventAckListener {

    private GLPeerClient peerClient;

    AcceptInviteAckCallback(GLPeerClient peerClient){
        this.peerClient = peerClient;
    }

    public void onAck(PCEvent ack) {
        // The ack must be an EventResponse, or this cast throws ClassCastException before anything
        // is logged or forwarded.
        EventResponse res = (EventResponse)ack;
        LogUtil.info("GLPeerClient", "send accept invitation event ack, code:" + res.getCode());
        this.peerClient.listener.onPConnectSentAcceptEventCallback(res.getCode());
    }
}
