/*
 * Runnable that only writes a log line reporting the room join.
 */
package com.norravo.live.peerconnection;

import com.norravo.live.core.utils.LogUtil;

final class JoinRoomTask implements Runnable{
    JoinRoomTask(GLPeerClient client){
    }

    public final void run() {
        LogUtil.info("GLPeerClient", "onJoinRoom");
    }
}
