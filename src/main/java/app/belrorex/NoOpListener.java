package app.belrorex;

import signal.SignalDecoder;

public final class NoOpListener implements SignalDecoder.Listener {
}
