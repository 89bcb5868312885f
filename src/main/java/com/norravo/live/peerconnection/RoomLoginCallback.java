/*
 * Passes a room login result on to a client callback: on SUCCESS it marks the client as connected
 * to the server and sets its state to Logined, then forwards the code with null data whatever it
 * is.
 */
package com.norravo.live.peerconnection;

final class RoomLoginCallback implements GLPeerRoom.Callback {

    private GLPeerClient peerClient;
    private GLPeerClient.Callback callback;

    RoomLoginCallback(GLPeerClient client, GLPeerClient.Callback callback){
        this.peerClient = client;
        this.callback = callback;
    }

    public final void onCallback(int code, Object data) {
        if(code == GLPeerClient.Code.SUCCESS) {
            GLPeerClient.setServerConnected(this.peerClient, true);
            this.peerClient.state = GLPeerClient.State.Logined;
        }

        // This runs for every code, so the callback passed in must be non-null.
        this.callback.onCallback(code, null);
    }
}
