/*
 * Acknowledgement listener for a sent deny-invitation event; it logs the response code and does
 * nothing else.
 */
package com.norravo.live.peerconnection;

import com.norravo.live.core.utils.LogUtil;
import com.norravo.live.peerconnection.PCEvents.EventAckListener;
import com.norravo.live.peerconnection.PCEvents.EventResponse;
import com.norravo.live.peerconnection.PCEvents.PCEvent;

final class DenyInviteAckCallback implements EventAckListener {
    DenyInviteAckCallback(GLPeerClient client) {
    }

    public void onAck(PCEvent ack) {
        // The ack must be an EventResponse, or the cast throws before the log line is written.
        LogUtil.info("GLPeerClient", "send deny invitation event ack, code:" + ((EventResponse)ack).getCode());
    }
}
