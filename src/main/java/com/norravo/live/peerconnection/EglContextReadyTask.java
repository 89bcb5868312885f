/*
 * Runnable that only writes a log line saying the EGL context is ready.
 */
package com.norravo.live.peerconnection;

import com.norravo.live.core.utils.LogUtil;

final class EglContextReadyTask implements Runnable {

    EglContextReadyTask(GLPeerClient c){

    }

    public final void run() {
        LogUtil.info("GLPeerClient", "egl context ready!");
    }
}
