package com.norravo.live.peerconnection;

/** The acks of the call events sent to the other party. */
public class PCEvents {
    public interface PCEvent {
    }

    public static class EventResponse implements PCEvent {
        private int code;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }
    }

    public interface EventAckListener<T extends PCEvent> {
        void onAck(T ack);
    }
}
