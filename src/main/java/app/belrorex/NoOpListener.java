package app.belrorex;

import signal.decode.AudioTest;
import signal.decode.SignalDecoder;

/**
 * Implements both the SignalDecoder listener and the AudioTest callback without declaring any
 * members; BelroRexController passes it to AudioLink as the second listener.
 */
public final class NoOpListener implements SignalDecoder.Listener, AudioTest.Callback {
}
