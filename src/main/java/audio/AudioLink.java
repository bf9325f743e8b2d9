/*
 * The audio-jack link to a meter. From construction on it watches the headset plug
 * (ACTION_HEADSET_PLUG: state 1 -> listener.onPlugged, 0 -> onUnplugged, then release()) and does
 * no audio I/O.
 * start() opens the line: AudioRecord (44.1 kHz mono PCM16) read in 1024-sample chunks into the
 * SignalDecoder's decode thread, and AudioTrack (same format, stream) written by the worker thread
 * with what send() queues. send() codes a frame as the meter does, with positive pulses: per byte
 * a start cell, 8 data cells LSB first (a pulse of 3 samples at +12000 at the start of the cell for
 * a 1) and 2 empty stop cells, 37 samples a cell, then 4000 samples of silence. start() sends a wake
 * frame (0x31); the first valid frame the decoder gets back makes the link active and calls
 * callback.onReady(). stop() ends the recording; release() ends all audio I/O and the decoder (the
 * plug stays watched until the owner unregisters `receiver`).
 */
package audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import format.DateFormatter;
import signal.decode.CommandProcessor;
import signal.decode.SignalDecoder;

public final class AudioLink {
    public static final int SAMPLE_RATE = 44100;
    /** Samples handed to the decoder at a time (its calibration needs at least 1024). */
    public static final int CHUNK = 1024;
    /** Chunks the decoder may have waiting before the recording waits for it. */
    public static final int MAX_BACKLOG = 16;
    public static final int CELL = 37;
    public static final int PULSE = 3;
    public static final short LEVEL = 12000;
    public static final int CELLS_PER_BYTE = 11;
    public static final int GAP = 4000;

    public interface Listener {
        void onPlugged();

        void onUnplugged();
    }

    public interface ReadyCallback {
        void onReady();
    }

    public final Context context;
    public final Listener listener;
    public final SignalDecoder.Listener decodeListener;
    public ReadyCallback callback;
    /** A meter has answered since start(). */
    public boolean active;
    /** The output side runs (worker and track). */
    public volatile boolean playing;
    public Thread worker;
    public AudioTrack track;
    public AudioRecord recorder;
    public Thread recordThread;
    public volatile boolean recording;
    public final SignalDecoder decoder;
    public final CommandProcessor processor;
    public BroadcastReceiver receiver;
    public final LinkedBlockingQueue<short[]> outgoing = new LinkedBlockingQueue<>();

    public AudioLink(Context context, Listener listener, SignalDecoder.Listener decodeListener) {
        this.context = context;
        this.listener = listener;
        this.decodeListener = decodeListener;
        this.processor = new CommandProcessor();
        this.decoder = new SignalDecoder(new DecodeCallback());
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                    return;
                }
                int state = intent.getIntExtra("state", -1);
                if (state == 1) {
                    if (AudioLink.this.listener != null) {
                        AudioLink.this.listener.onPlugged();
                    }
                } else if (state == 0) {
                    active = false;
                    // the state replayed at registration only matters when something is plugged in
                    if (AudioLink.this.listener != null && !isInitialStickyBroadcast()) {
                        AudioLink.this.listener.onUnplugged();
                    }
                    // nothing to hear or play on an empty jack: the microphone is closed too
                    release();
                }
            }
        };
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /** Answers from the meter go to this link's processor (SignalDecoder reaches it through owner). */
    public final class DecodeCallback implements SignalDecoder.Listener {
        public final AudioLink owner = AudioLink.this;
    }

    /** Opens the line to the meter (decoder, recording, playback) and wakes the meter. */
    public synchronized void start() {
        if (playing && recorder != null) {
            return;
        }
        SignalDecoder.DecodeThread decodeThread = decoder.decodeThread;
        if (decodeThread == null || !decodeThread.running || !decodeThread.isAlive()) {
            if (decodeThread != null) {
                decodeThread.running = false;
                try {
                    decodeThread.join(1000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (decoder.resultHandler != null) {
                // the old thread's "ended" message must not clear the new thread
                decoder.resultHandler.removeMessages(1);
            }
            decoder.resultHandler = decoder.new ResultHandler();
            decodeThread = decoder.new DecodeThread();
            decoder.decodeThread = decodeThread;
            decodeThread.start();
        }
        decoder.frame.clear();
        active = false;
        openRecorder(decodeThread);
        if (!playing) {
            openTrack();
        }
        send(new int[]{0x51, 0x31, 0, 0, 0, 0, 0xA3});
    }

    public void openRecorder(final SignalDecoder.DecodeThread sink) {
        if (recorder != null) {
            return;
        }
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, CHUNK * 2 * 4));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                return;
            }
            record.startRecording();
        } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
            // no microphone access (RECORD_AUDIO) or no input: nothing can be heard
            return;
        }
        recorder = record;
        recording = true;
        final AudioRecord source = record;
        recordThread = new Thread("AudioLinkRecord") {
            @Override
            public void run() {
                while (recording) {
                    short[] chunk = new short[CHUNK];
                    int filled = 0;
                    while (filled < CHUNK && recording) {
                        int count;
                        try {
                            count = source.read(chunk, filled, CHUNK - filled);
                        } catch (IllegalStateException e) {
                            count = -1;
                        }
                        if (count < 0) {
                            recording = false;
                        } else if (count == 0) {
                            pause(5L);
                        } else {
                            filled += count;
                        }
                    }
                    if (filled < CHUNK) {
                        break;
                    }
                    while (recording && sink.input.size() >= MAX_BACKLOG) {
                        pause(5L);
                    }
                    while (sink.busy) {
                        Thread.yield();
                    }
                    sink.busy = true;
                    sink.input.add(chunk);
                    sink.busy = false;
                    if (!active && !decoder.frame.isEmpty()) {
                        active = true;
                        ReadyCallback ready = callback;
                        if (ready != null) {
                            ready.onReady();
                        }
                    }
                }
            }
        };
        recordThread.start();
    }

    @SuppressWarnings("deprecation")
    public void openTrack() {
        int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack output;
        try {
            output = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, (8 * CELLS_PER_BYTE * CELL + GAP) * 2), AudioTrack.MODE_STREAM);
            if (output.getState() != AudioTrack.STATE_INITIALIZED) {
                output.release();
                return;
            }
            output.play();
        } catch (IllegalArgumentException | IllegalStateException e) {
            return;
        }
        track = output;
        outgoing.clear();
        playing = true;
        worker = new Thread("AudioLinkPlayback") {
            @Override
            public void run() {
                while (playing) {
                    short[] pcm;
                    try {
                        pcm = outgoing.poll(100L, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        break;
                    }
                    if (pcm == null) {
                        continue;
                    }
                    AudioTrack out = track;
                    if (out == null) {
                        break;
                    }
                    try {
                        out.write(pcm, 0, pcm.length);
                    } catch (IllegalStateException e) {
                        break;
                    }
                }
            }
        };
        worker.start();
    }

    /** Queues one frame (7 bytes get their checksum added) for the meter. */
    public void send(int[] frame) {
        if (!playing || frame == null) {
            return;
        }
        int[] packet = frame.length == 7 ? DateFormatter.frame(frame) : frame;
        short[] pcm = new short[packet.length * CELLS_PER_BYTE * CELL + GAP];
        for (int i = 0; i < packet.length; i++) {
            int start = i * CELLS_PER_BYTE * CELL;
            pulse(pcm, start);
            for (int bit = 0; bit < 8; bit++) {
                if (((packet[i] >> bit) & 1) != 0) {
                    pulse(pcm, start + (1 + bit) * CELL);
                }
            }
        }
        outgoing.offer(pcm);
    }

    public static void pulse(short[] pcm, int at) {
        for (int i = 0; i < PULSE; i++) {
            pcm[at + i] = LEVEL;
        }
    }

    /** [miss, err, noise, volume]: lost frame starts, frames with a bad checksum, line noise peak, media volume in %. */
    public ArrayList<Integer> getCounts() {
        ArrayList<Integer> counts = new ArrayList<>();
        counts.add(decoder.frames);
        counts.add(decoder.errors);
        counts.add(Math.max(Math.abs(decoder.peakMax), Math.abs(decoder.peakMin)));
        int volume = 0;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (max > 0) {
                volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max;
            }
        }
        counts.add(volume);
        return counts;
    }

    /** Ends the recording (the playback side stays). */
    public synchronized void stop() {
        recording = false;
        active = false;
        Thread reader = recordThread;
        recordThread = null;
        if (reader != null && reader != Thread.currentThread()) {
            try {
                reader.join(500L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        AudioRecord record = recorder;
        recorder = null;
        if (record != null) {
            try {
                record.stop();
            } catch (IllegalStateException e) {
                // never started
            }
            record.release();
        }
    }

    /** Ends all audio I/O and the decoder; the headset plug stays watched. */
    public synchronized void release() {
        stop();
        playing = false;
        Thread playback = worker;
        worker = null;
        if (playback != null) {
            playback.interrupt();
        }
        AudioTrack output = track;
        track = null;
        if (output != null) {
            try {
                output.stop();
            } catch (IllegalStateException e) {
                // not playing
            }
            output.release();
        }
        outgoing.clear();
        SignalDecoder.DecodeThread decodeThread = decoder.decodeThread;
        if (decodeThread != null) {
            decodeThread.running = false;
        }
        // the plug stays watched: the next plug-in starts a new check (the activity unregisters on destroy)
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
