/*
 * Decodes audio chunks into 8-byte frames and applies each accepted frame to a command processor's
 * step and state fields. DecodeThread's loop takes queued chunks, runs them through a second-order
 * IIR filter whose state spans chunks, and appends the output to samples. Until locked it measures
 * the quiet level; once locked it finds pulses with selectParams and isPeakValid, reads one bit
 * per timed slot, and packs bits into bytes until a frame that starts with 81 holds eight. Every
 * finished frame clears the buffers and returns to calibration, and when the loop ends
 * ResultHandler clears the thread and handler references on the main looper.
 */
package signal.decode;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;

import audio.AudioLink;
import format.DateFormatter;
import util.FlagUtils;

/**
 * Keeps every piece of decoder state in public mutable fields that persist between chunks, so a
 * pulse, bit or byte split across two chunks resumes where the previous chunk stopped;
 * DecodeThread reads and writes them without any locking.
 */
public final class SignalDecoder {

   /**
    * Whenever this is non-null but no longer alive, the calibration and scan loops stop early; the
    * handler resets it to null once run() has finished.
    */
   public DecodeThread decodeThread;
   /**
    * Must be set before run() leaves its loop, because the final message is sent on it without a
    * null check; handling that message clears this field as well.
    */
   public ResultHandler resultHandler;

   /**
    * Set to (maxLevel - minLevel - 500) / 2, the half-width of the quiet band without its two 250
    * margins; maxLevel 430 and minLevel -400 give (430 + 400 - 500) / 2 = 165.
    */
   public int amplitude;
   /**
    * Counts bytes decoded before sync that were not 81; each such byte sends the decoder back to
    * calibration.
    */
   public int frames;
   /**
    * Counts completed calibration rounds of 44 blocks.
    */
   public int packets;
   // 8-byte frames dropped for a bad checksum
   public int errors;
   /**
    * Quiet band used by calibration, clamped to at most 10000 and at least -10000; when tested,
    * the band is widened to reach at least 200 and -200, so the 0 start values act as a ±200 band.
    */
   public int maxLevel;
   public int minLevel;

   /**
    * Always the AudioLink.DecodeCallback passed to the constructor; the decoding step casts it
    * back to reach callback.owner.processor.
    */
   public final Listener listener;

   /**
    * Snapshot of the 2048 oldest history entries, refreshed on each chunk once the decoder is
    * armed and history is full.
    */
   public final short[] window;
   /**
    * Filtered samples not yet consumed; calibration and scanning trim it from the front as they
    * advance, and each decoder reset empties it.
    */
   public final ArrayList samples;
   /**
    * Holds the latest filtered chunk only until it is copied into samples and history, then is
    * cleared.
    */
   public ArrayList decoded;
   /**
    * Bits in arrival order, least significant first; eight of them form one byte.
    */
   public final ArrayList bits;
   /**
    * Copy of the last frame that passed DateFormatter.isValid.
    */
   public final ArrayList frame;
   /**
    * Bytes of the frame in progress; once synced, index 0 is the 81 start byte.
    */
   public final ArrayList bytes;
   /**
    * Rolling record of at most 2048 filtered samples, with the newest at the end.
    */
   public final ArrayList history;

   /**
    * Set by the first start pulse; from then on history stops growing once full and is copied into
    * window instead.
    */
   public boolean armed;

   /**
    * Slot counter within one byte: 1 to 8 produce data bits, 9 is a slot with no bit, and any
    * value above 9 wraps to 0, where the decoder waits for a pulse before counting again.
    */
   public int bitPos;

   /**
    * False means calibration runs on the next chunk, true means pulse scanning runs.
    */
   public boolean locked;
   /**
    * True once a start pulse has been seen, after which the scan reads bit slots instead of
    * searching for the start.
    */
   public boolean found;
   /**
    * True once a byte equal to 81 has arrived; later bytes are appended until eight are held.
    */
   public boolean synced;

   /**
    * Length of the current run of in-band samples, which carries across chunks; more than 2000
    * locks the decoder.
    */
   public int stableCount;
   /**
    * Index into maxes and mins of the block being recorded, from 0 to 43.
    */
   public int blockIndex;

   /**
    * Per-block extremes of one calibration round, one entry per chunk scanned while unlocked.
    */
   public final int[] maxes;
   public final int[] mins;

   /**
    * Tested at the end of each round: at 0 or above the band is recalculated, below 0 it is only
    * incremented.
    */
   public int retries;

   /**
    * Extremes of the current run of in-band samples; an out-of-band sample resets both to 0, and
    * the locked path clamps them to at least 200 and at most -200.
    */
   public int peakMax;
   public int peakMin;

   /**
    * Sum of absolute values over the current in-band run, reset together with stableCount.
    */
   public int sumAbs;

   /**
    * Last three inputs of the IIR filter, oldest first, kept across chunks so filtering is
    * continuous.
    */
   public final double[] inputHistory;
   /**
    * Last three outputs of the IIR filter, oldest first; index 2 is the newest result.
    */
   public final double[] outputHistory;

   /**
    * Divided by 6 in isPeakValid as the minimum peak amplitude; it takes the old range value when
    * the decoder resets and is zeroed on each calibration chunk.
    */
   public int maxAbs;
   /**
    * Largest centre-sample magnitude seen in the current scan, copied to maxAbs at a reset.
    */
   public int range;

   /**
    * Starts unlocked, not found and not synced with every counter at zero, so the first chunk goes
    * to calibration; the parameter's type must implement Listener since it is stored in the
    * Listener field.
    */
   public SignalDecoder(AudioLink.DecodeCallback listener) {

      this.listener = listener;

      this.window = new short[2048];
      this.samples = new ArrayList();
      this.decoded = new ArrayList();
      this.bits = new ArrayList();
      this.frame = new ArrayList();
      this.bytes = new ArrayList();
      this.history = new ArrayList();
      this.armed = false;
      this.bitPos = 0;
      this.locked = false;
      this.found = false;
      this.synced = false;
      this.stableCount = 0;
      this.blockIndex = 0;
      this.maxes = new int[44];
      this.mins = new int[44];
      this.retries = 0;
      this.peakMax = 0;
      this.peakMin = 0;
      this.sumAbs = 0;
      // Zero filter state means the first output depends on the first input alone: an input of
      // 1000 yields 0.8704 * 1000 = 870.4, stored as 870.
      this.inputHistory = new double[] { 0.0, 0.0, 0.0 };
      this.outputHistory = new double[] { 0.0, 0.0, 0.0 };
      this.maxAbs = 0;
      this.range = 0;
   }

   // Removes the first 'length' entries, but only if the list holds at least that many.
   public static void trimHead(ArrayList list, int length) {

      // A zero or negative length leaves the list untouched, so trimming an empty list by its size
      // does nothing.
      if (length > 0) {
         // Only lists whose class is exactly ArrayList are trimmed; a subclass instance, such as
         // DecodeThread's synchronized input list, passes through unchanged.
         if (list.getClass().equals(new ArrayList().getClass())) {
            if ((list.size() > 0 + length - 1 ? 1 : 0) == 0) {

               return;
            }
            else {

               // Clearing the sublist view removes the range from the backing list in one call: a
               // list of 5 trimmed by 5 ends empty.
               list.subList(0, length).clear();
            }
         }
      }
   }

   // Sum of the entries 0..last, or -1 when the list is too short.
   public static int sumRange(int last, ArrayList list) {

      int range = -1;
      // Needs last + 1 entries: sumRange(2, [-600, -1000, -700]) adds all three to -2300, while a
      // two-entry list returns -1.
      if (list.size() > last) {

         int abs = 0;
         {
            int offset = 0;
            while (offset <= last) {

               // Entries must be Short; the int accumulator cannot overflow for the three-entry
               // windows used here.
               abs += ((Short) list.get(offset + 0)).shortValue();

               offset++;
            }
         }
         range = abs;
      }
      return range;
   }

   /**
    * Judges whether a pulse is strong enough: the level, passed as abs, must be more negative than
    * a multiple of the quiet floor peakMin chosen by pass and mode, and the raw peak, passed as
    * encoder, must exceed maxAbs / 6.
    */
   public final boolean isPeakValid(int mode, int encoder, int abs, int pass) {

      // Pass 1 is the start-pulse search and pass 2 the bit scan, which accepts a slightly weaker
      // pulse: below -7000 instead of -8000, in both cases also below ten times peakMin.
      boolean strong = pass == 1 ? (abs < -8000 && abs < this.peakMin * 10) : (abs < -7000 && abs < this.peakMin * 10);
      // A very deep pulse passes when it is below mode times peakMin, so a wider mode needs more
      // depth relative to the floor.
      if (abs < -12000 && abs < this.peakMin * mode) {
         strong = true;
      }
      // With mode 7 and peakMin -200 this needs a level below both -18000 and 6 * -200 = -1200.
      boolean extreme = abs < -18000 && abs < (mode - 1) * this.peakMin;

      // With peakMin -200 the default test needs a level below 24 * -200 = -4800, so -5000 passes
      // if the peak beats maxAbs / 6; with peakMin -500 the limit is -12000, yet pass 1 still
      // accepts -9000 through strong, being below both -8000 and -5000.
      return encoder > this.maxAbs / 6 && (abs < 24 * this.peakMin || strong || extreme);
   }

   /**
    * Largest magnitude among samples offset to offset + 2, the same three-sample window that
    * selectParams scores; the caller must keep offset + 2 within samples.
    */
   public final int peakAmplitude(int offset) {

      return Math.max(Math.max(Math.abs(((Short) this.samples.get(offset + 1)).shortValue()), Math.abs(((Short) this.samples.get(offset)).shortValue())), Math.abs(((Short) this.samples.get(offset + 2)).shortValue()));
   }

   // Returns [level, mode]: mode 3, 5 or 7 depending on how the pulse spreads over neighbouring samples.
   public final ArrayList selectParams(int abs, int encoder, int sum, int first, int last) {

      // Callers pass abs, encoder and sum already made non-positive, so the comparisons below act
      // as magnitude tests with the signs flipped.
      ArrayList stack = new ArrayList();

      // Doubled and negated so that comparing with abs asks whether each outer sample is more than
      // half the centre's magnitude.
      int firstLevel = Math.abs(((Short) this.samples.get(first)).shortValue()) * -2;
      int lastLevel = Math.abs(((Short) this.samples.get(last)).shortValue()) * -2;

      double absValue = abs;
      double encoderValue = encoder;

      int mode;
      // Mode 5 when |encoder| lies strictly between 1.4 and 2.5 times |abs|: for samples -600,
      // -1000, -700 the pair -1700 falls between 1400 and 2500.
      if (1.4 * absValue > encoderValue && 0.4 * encoderValue > absValue) {
         mode = 5;
      }
      else {
         mode = 3;
         // Otherwise the pair is discarded and the single centre sample becomes the candidate
         // level.
         encoder = abs;
      }
      // Mode 7 needs |sum| below 3 times |abs|, above 1.25 times the original pair and 1.8 times
      // |abs|, and both outer samples over half the centre; -600, -1000, -700 give a sum of -2300,
      // which meets all five tests, so the level is -2300.
      if (abs * 3 < sum && sum < encoderValue * 1.25 && sum < absValue * 1.8 && firstLevel < abs && lastLevel < abs) {
         mode = 7;
      }
      else {
         // When mode 7 fails, the level falls back to the pair, or to the centre sample in mode 3:
         // -100, -1000, -100 ends as level -1000 with mode 3.
         sum = encoder;
      }
      // Index 0 holds the level and index 1 the mode, boxed as Integer, which the callers read
      // back with casts.
      stack.add(Integer.valueOf(sum));
      stack.add(Integer.valueOf(mode));
      return stack;
   }

   /**
    * Receives the message DecodeThread sends when its loop ends and, on the main thread, clears
    * decodeThread and resultHandler.
    */
   public final class ResultHandler extends Handler {

      public ResultHandler() {
         // Binding to the main looper makes handleMessage run on the main thread regardless of
         // which thread constructs the handler.
         super(Looper.getMainLooper());
      }

      @Override
      public final void handleMessage(Message message) {

         super.handleMessage(message);

         switch (message.what) {

            // Message 1 is the only one acted on; any other what value is ignored.
            case 1:
               SignalDecoder.this.decodeThread = null;
               SignalDecoder.this.resultHandler = null;
               break;

            default:
               break;
         }
      }
   }

   /**
    * Worker that drains queued chunks and runs the whole decode pipeline on its own thread; it
    * loops until running is cleared, then posts message 1 to resultHandler.
    */
   public final class DecodeThread extends Thread {

      /**
       * Both are volatile so a change made on one thread is seen by the other; busy brackets the
       * taking of the head chunk off input.
       */
      public volatile boolean busy = false;
      public volatile boolean running = false;
      /**
       * add and size lock on the list itself, the same monitor the consumer holds while taking and
       * removing the head chunk, so adding and removing never run at the same time.
       */
      public final ArrayList input = new ArrayList() {
         @Override
         public synchronized boolean add(Object item) {
            return super.add(item);
         }

         @Override
         public synchronized int size() {
            return super.size();
         }
      };

      @Override
      public final void run() {

         // -16 equals Process.THREAD_PRIORITY_AUDIO.
         android.os.Process.setThreadPriority(-16);

         this.running = true;

         // Clearing running from another thread ends the loop after the current drain and the 50
         // ms sleep.
         while (this.running) {

            // Drains every queued chunk before sleeping, so a burst of chunks is processed back to
            // back.
            while (this.input.size() > 0) {

               // Spins while busy is raised, yielding the processor instead of blocking.
               while (busy) {

                  Thread.yield();
               }

               this.busy = true;

               final short[] chunk;
               if (this.input.size() == 0) {
                  chunk = null;
               }
               else {
                  // Reading and removing the head under the list's monitor keeps a concurrent add
                  // from interleaving with the removal.
                  synchronized (this.input) {
                     chunk = (short[]) this.input.get(0);
                     this.input.remove(0);
                  }

                  // busy drops as soon as the head chunk is out, before the chunk itself is
                  // processed.
                  this.busy = false;
               }

               if (chunk != null) {
                  process: {
                     final int length = chunk.length;
                     // Scratch arrays for the end-of-round pairwise block extremes, rebuilt for
                     // each chunk.
                     final int[] blockMaxes = new int[44];
                     final int[] blockMins = new int[44];
                     // Fresh list per chunk, so decoded never aliases samples or history.
                     final ArrayList output = new ArrayList();

                     // second-order IIR filter: {b0, b1, b2}, {a0, a1, a2}
                     final double[][] coeffs = {{0.8704, 1.7214, 0.8704}, {1.0000, 1.7214, 0.7409}};

                     // Filters sample by sample, shifting both histories left before computing the
                     // newest output.
                     for (int ii = 0; ii < length; ii++) {
                        {
                           inputHistory[0] = inputHistory[1];
                           inputHistory[1] = inputHistory[2];
                           inputHistory[2] = chunk[ii];
                        }
                        {
                           outputHistory[0] = outputHistory[1];
                           outputHistory[1] = outputHistory[2];
                           // Direct-form difference equation y[n] = b0 x[n] + b1 x[n-1] + b2
                           // x[n-2] - a1 y[n-1] - a2 y[n-2], with a0 equal to 1 and not applied;
                           // the b sum 3.4622 over the a sum 3.4623 gives a steady-input gain of
                           // about 1.
                           outputHistory[2] = coeffs[0][0] * inputHistory[2] + coeffs[0][1] * inputHistory[1] + coeffs[0][2] * inputHistory[0] - coeffs[1][1] * outputHistory[1] - coeffs[1][2] * outputHistory[0];
                        }
                        {
                           // Rounds half up with floor(x + 0.5), so 870.4 becomes 870 and -2.5
                           // becomes -2; the cast to short keeps only the low 16 bits of values
                           // outside the short range.
                           output.add(Short.valueOf((short) (int) Math.floor(outputHistory[2] + 0.5)));
                        }
                     }
                     decoded = output;

                     // samples keeps accumulating across chunks; the stages below consume it from
                     // the front.
                     samples.addAll(output);

                     // History grows until armed and full; after a start pulse removes its oldest
                     // 1500 entries, later chunks refill it to 2048, and from then on each chunk
                     // copies it into window instead of appending.
                     if (!armed || history.size() < 2048) {

                        int size = decoded.size();
                        if (history != null && size > 0) {

                           history.addAll(decoded.subList(0, size));

                           if (history.size() > 2048) {

                              // Drops the oldest entries so history never exceeds 2048; appending
                              // a 512-entry chunk to a full history removes the first 512.
                              history.subList(0, history.size() - 2048).clear();
                           }
                        }
                     }
                     else if (history != null) {

                        // window gets the first 2048 entries, which are the oldest retained
                        // samples.
                        for (int ii = 0; ii < 2048; ii++) {

                           window[ii] = (Short) history.get(0 + ii);
                        }
                     }

                     // addAll copied the element references into samples and history, so clearing
                     // decoded leaves them intact.
                     decoded.clear();

                     if (!locked) {
                        // Calibration: track the envelope until the signal has been quiet long enough.
                        short max = (Short) samples.get(0);
                        short min = (Short) samples.get(0);

                        // maxAbs is cleared on every calibration chunk, so after locking
                        // isPeakValid's maxAbs / 6 floor starts at 0.
                        maxAbs = 0;

                        int ii;
                        // Scans at most 1024 samples, stopping early once the in-band run passes
                        // 2000; samples must hold every index the loop reaches.
                        for (ii = 0; ii < 1024 && stableCount <= 2000; ii++) {

                           // Abandons the whole chunk, skipping the trim, when decodeThread is set
                           // but no longer alive.
                           if (decodeThread != null && !decodeThread.isAlive()) {

                              break process;
                           }
                           short sample = (Short) samples.get(ii);

                           // Widens the band to at least ±200 before testing; a calibrated band of
                           // 550 and -530 is used as it is.
                           int upper = maxLevel;
                           if (upper <= 200) {
                              upper = 200;
                           }
                           int lower = minLevel;
                           if (lower >= -200) {
                              lower = -200;
                           }
                           // An in-band sample extends the run and updates its extremes; an
                           // out-of-band one restarts the run from zero.
                           if (sample <= upper && sample >= lower) {

                              stableCount++;

                              sumAbs += Math.abs(sample);

                              if (peakMax < sample) {
                                 peakMax = sample;
                              }
                              if (peakMin > sample) {
                                 peakMin = sample;
                              }
                           }
                           else {
                              stableCount = 0;

                              sumAbs = 0;

                              peakMax = 0;
                              peakMin = 0;
                           }
                           // max and min track every sample of the block, in band or not, for the
                           // round's level estimate.
                           if (sample > max) {
                              max = sample;
                           }
                           if (sample < min) {
                              min = sample;
                           }
                        }
                        {
                           // Removes exactly the samples inspected, so the next chunk resumes at
                           // the first unread one.
                           trimHead(samples, ii);
                        }

                        int block = blockIndex;
                        {
                           // One entry per calibration chunk; block 43 completes a round of 44.
                           maxes[block] = max;
                           mins[block] = min;
                        }
                        // After the 44th block, each adjacent pair of blocks is merged and the
                        // band is set from the quietest pair.
                        if (block >= 43) {

                           if (retries >= 0) {

                              int highestMax = maxes[0];
                              int highestMin = mins[0];
                              int lowestMin = highestMin;
                              int lowestMax = highestMax;

                              // jj + kk reaches index 43, so all 44 entries contribute; blockMaxes
                              // and blockMins start at 0, so a pair's max is never negative and
                              // its min never positive.
                              for (int jj = 0; jj < 43; jj++) {

                                 if (decodeThread != null && !decodeThread.isAlive()) {

                                    break process;
                                 }
                                 blockMaxes[jj] = 0;
                                 blockMins[jj] = 0;

                                 for (int kk = 0; kk < 2; kk++) {

                                    if (decodeThread != null && !decodeThread.isAlive()) {

                                       break process;
                                    }
                                    if (blockMaxes[jj] < maxes[jj + kk]) {

                                       blockMaxes[jj] = maxes[jj + kk];
                                    }
                                    if (blockMins[jj] > mins[jj + kk]) {

                                       blockMins[jj] = mins[jj + kk];
                                    }
                                 }
                                 if (highestMax < blockMaxes[jj]) {

                                    highestMax = blockMaxes[jj];
                                 }
                                 // lowestMax ends as the smallest pair maximum, or maxes[0] if
                                 // lower, and highestMin as the largest pair minimum, or mins[0];
                                 // together they bound the quietest stretch of the round.
                                 if (lowestMax > blockMaxes[jj]) {

                                    lowestMax = blockMaxes[jj];
                                 }
                                 if (lowestMin > blockMins[jj]) {

                                    lowestMin = blockMins[jj];
                                 }
                                 if (highestMin < blockMins[jj]) {

                                    highestMin = blockMins[jj];
                                 }
                              }
                              {
                                 // Adds a 250 margin on each side and caps at ±10000: a quietest
                                 // pair max of 300 and min of -280 gives maxLevel 550, minLevel
                                 // -530 and amplitude (550 + 530 - 500) / 2 = 290.
                                 lowestMax += 250;
                                 maxLevel = lowestMax;
                                 if (lowestMax > 10000) {

                                    maxLevel = 10000;
                                 }
                                 highestMin -= 250;
                                 minLevel = highestMin;
                                 if (highestMin < -10000) {

                                    minLevel = -10000;
                                 }
                                 amplitude = (maxLevel - minLevel - 500) / 2;
                              }
                              if (amplitude > 0 && amplitude != 10000) {
                                 int ratio = highestMax / amplitude;
                              }
                           }
                           else {
                              retries++;
                           }
                           // A round ends whether or not the band changed, so the next chunk
                           // starts recording at block 0.
                           blockIndex = 0;

                           packets++;
                        }
                        else {
                           blockIndex = block + 1;
                        }
                        // More than 2000 consecutive in-band samples lock the decoder and set the
                        // band from that run's own peaks: peakMax 180 and peakMin -150 give
                        // maxLevel 430, minLevel -400 and amplitude 165.
                        if (stableCount > 2000) {

                           locked = true;

                           // Resetting blockIndex and stableCount makes the next calibration,
                           // after a reset, start a fresh round and a fresh run.
                           blockIndex = 0;

                           stableCount = 0;

                           int upper = maxLevel = peakMax + 250;
                           int lower = minLevel = peakMin - 250;

                           if (upper > 10000) {

                              maxLevel = 10000;
                           }
                           if (lower < -10000) {

                              minLevel = -10000;
                           }
                           amplitude = (maxLevel - minLevel - 500) / 2;
                        }
                     }
                     else {
                        // Decoding: find the start pulse, then read bits and assemble 8-byte frames.

                        if (peakMax < 200) {

                           // Floors the quiet peaks at ±200, so isPeakValid's 24 * peakMin limit
                           // is at most -4800 however quiet the calibration was.
                           peakMax = 200;
                        }
                        if (peakMin > -200) {

                           peakMin = -200;
                        }
                        // Works only while more than 57 samples are buffered; the bit window reads
                        // up to index 38 and a slot trims up to 45, so leftover samples wait for
                        // the next chunk.
                        scan:
                        while (samples.size() > 57) {

                           // A dead decodeThread ends scanning but keeps the buffered samples.
                           if (decodeThread != null && !decodeThread.isAlive()) {

                              break;
                           }
                           // Start search: scores the three samples at 0 to 2, centred on index 1,
                           // and moves on until a pulse passes.
                           if (!found) {

                              int abs = (Short) samples.get(1);
                              if (abs > 0) {
                                 abs = -abs;
                              }
                              short second = (Short) samples.get(1);
                              // The pair is the centre plus whichever neighbour gives the larger
                              // magnitude: -600, -1000, -700 keep -1700 over -1600.
                              int encoder = ((Short) samples.get(2)).shortValue() + second;
                              if (Math.abs(encoder) < Math.abs(sumRange(1, samples))) {
                                 encoder = sumRange(1, samples);
                              }
                              // The pair and the triple are forced non-positive, so positive and
                              // negative pulses score alike.
                              int pair = encoder > 0 ? -encoder : encoder;
                              int triple = sumRange(2, samples);

                              ArrayList gatheredParams = selectParams(abs, pair, triple > 0 ? -triple : triple, 0, 2);
                              int level = (Integer) gatheredParams.get(0);
                              int mode = (Integer) gatheredParams.get(1);

                              // range keeps the largest centre magnitude seen since the last
                              // reset.
                              range = Math.max(range, Math.abs(((Short) samples.get(1)).shortValue()));

                              int skip;
                              // On a hit the decoder marks the start, advances bitPos, arms
                              // history capture, drops the oldest 1500 history entries and skips
                              // 18 samples.
                              if (isPeakValid(mode, peakAmplitude(0), level, 1)) {

                                 found = true;

                                 bitPos++;

                                 armed = true;

                                 trimHead(history, 1500);

                                 skip = (int) Math.floor(18.0);
                              }
                              else {
                                 // No pulse: advance by 2, so every second sample is tried as a
                                 // centre.
                                 skip = 2;
                              }
                              trimHead(samples, skip);
                              continue;
                           }

                           // Bit slot: scans up to 37 window starts for a pulse, stopping at the
                           // first that passes isPeakValid with pass 2.
                           int ii = 0;
                           boolean peakSeen = false;
                           while (true) {

                              int skip = 37;
                              if (ii >= 37 || peakSeen) {

                                 // count is the slot number before this slot is counted; only
                                 // slots 1 to 8 append a bit.
                                 int count = bitPos;
                                 if (peakSeen) {

                                    if (count >= 1 && count <= 8) {
                                       bits.add(Byte.valueOf((byte) 1));
                                    }
                                    // After a pulse, the next slot starts 18 samples past its
                                    // centre, so a centre at 10 skips 28; only when bitPos is not
                                    // 0 and the centre is at 28 or later does the fixed 37 apply.
                                    if (bitPos == 0 || ii < 28) {
                                       skip = (int) (Math.floor(18.0) + ii);
                                    }
                                    trimHead(samples, skip);

                                    // A pulse always advances the slot counter, which is how a
                                    // pulse at bitPos 0 starts a new byte.
                                    bitPos++;
                                 }
                                 else {

                                    if (count >= 1 && count <= 8) {
                                       bits.add(Byte.valueOf((byte) 0));
                                    }
                                    // A quiet slot only advances a byte already under way; at
                                    // bitPos 0 the decoder keeps waiting for a pulse.
                                    if (bitPos > 0) {
                                       bitPos++;
                                    }
                                    // Drops one full 37-sample slot.
                                    trimHead(samples, 37);
                                 }
                                 // Slot 9 carries no bit; leaving it wraps the counter to 0.
                                 if (bitPos > 9) {
                                    bitPos = 0;
                                 }
                                 // Bits pack least significant first: 1, 0, 0, 0, 1, 0, 1, 0 gives
                                 // 1 + 16 + 64 = 81. Compound addition into a byte wraps, so a set
                                 // top bit yields a negative byte, which is why later reads mask
                                 // with 0xff.
                                 if (bits.size() >= 8) {

                                    byte value = 0;
                                    for (int shift = 0; shift < 8; shift++) {

                                       if (decodeThread != null && !decodeThread.isAlive()) {

                                          break scan;
                                       }
                                       value += ((Byte) bits.get(shift)).byteValue() << shift;
                                    }
                                    bytes.add(Byte.valueOf(value));

                                    // The eight used bits are removed; any extra bits stay for the
                                    // next byte.
                                    trimHead(bits, 8);

                                    if (!synced) {
                                       // 81 marks the start of a frame
                                       if (((Byte) bytes.get(0)).byteValue() == 81) {

                                          // The start byte stays at index 0 of bytes and the break
                                          // skips the bitPos reset, so the slot count runs on into
                                          // the next byte.
                                          synced = true;
                                          break;
                                       }
                                       // Any other first byte is rejected: every buffer is emptied
                                       // and the decoder recalibrates before searching again.
                                       frames++;

                                       trimHead(bits, bits.size());
                                       trimHead(bytes, bytes.size());
                                       trimHead(samples, samples.size());

                                       locked = false;
                                       found = false;

                                       // range becomes maxAbs here, but the next calibration chunk
                                       // zeroes maxAbs again.
                                       maxAbs = range;
                                       range = 0;
                                    }
                                    else {
                                       // Keeps collecting, again without resetting bitPos, until
                                       // the frame holds 8 bytes including the start byte.
                                       if (bytes.size() != 8) {
                                          break;
                                       }
                                       ArrayList result;
                                       // A valid frame is also kept in frame; an invalid one gets
                                       // an extra byte 2 appended, making it 9 long, so the size
                                       // test below skips it.
                                       if (DateFormatter.isValid(bytes)) {

                                          frame.clear();
                                          frame.addAll(bytes);

                                          result = new ArrayList();
                                          result.addAll(bytes);
                                       }
                                       else {
                                          result = new ArrayList();
                                          result.addAll(bytes);
                                          result.add(Byte.valueOf((byte) 2));
                                          errors++;
                                       }

                                       // The cast holds because the constructor only accepts
                                       // AudioLink.DecodeCallback.
                                       AudioLink.DecodeCallback callback = (AudioLink.DecodeCallback) listener;
                                       done: {
                                          if (result.size() == 8) {

                                             CommandProcessor processor = callback.owner.processor;

                                             // Applies the frame only when byte 6 is 165 as an
                                             // unsigned value and DateFormatter.isValid agrees;
                                             // otherwise processor.state becomes 16. Byte 1 is the
                                             // command and bytes 2 to 5 are data0 to data3, masked
                                             // to 0 to 255.
                                             if (result.size() >= 8 && (((Byte) result.get(result.size() - 2)).byteValue() & 0xff) == 165 && DateFormatter.isValid(result)) {

                                                int command = ((Byte) result.get(1)).byteValue() & 0xff;
                                                int data0 = ((Byte) result.get(2)).byteValue() & 0xff;
                                                int data1 = ((Byte) result.get(3)).byteValue() & 0xff;
                                                int data2 = ((Byte) result.get(4)).byteValue() & 0xff;
                                                int data3 = ((Byte) result.get(5)).byteValue() & 0xff;

                                                // Command 46 forces step 99 and state 10 unless the
                                                // processor is already in state 11 or at step 99 or
                                                // beyond.
                                                if (command == 46 && processor.state != 11 && processor.step < 99.0F) {

                                                   processor.step = 99.0F;
                                                   processor.state = 10;
                                                }
                                                // Exits: break done skips everything below; break
                                                // reportDone reaches only complete(40); break
                                                // toState11 and the end of its block set state 11
                                                // before complete(40).
                                                reportDone: {
                                                   toState11: {
                                                      if (processor.state == 7 && command == 33) {

                                                         // With neither bit of 0x60 set in data2 the frame
                                                         // jumps straight to state 11: data2 0x1F qualifies,
                                                         // 0x21 does not.
                                                         if ((data2 & 0x60) == 0) {
                                                            break toState11;
                                                         }
                                                         // At step 11 the processor moves to step 12 and
                                                         // state 16 and dispatches a fixed 8-byte reply under
                                                         // code 11, starting with the 81 start byte and
                                                         // command 66; handling then continues below.
                                                         if (processor.step == 11.0F) {

                                                            processor.step = 12.0F;
                                                            processor.state = 16;

                                                            ArrayList reply = new ArrayList();
                                                            reply.add(Byte.valueOf((byte) 81));
                                                            reply.add(Byte.valueOf((byte) 66));
                                                            reply.add(Byte.valueOf((byte) 26));
                                                            Byte zero = (byte) 0;
                                                            reply.add(zero);
                                                            reply.add(zero);
                                                            reply.add(zero);
                                                            reply.add(Byte.valueOf((byte) -93));
                                                            reply.add(zero);
                                                            processor.dispatch(11, reply);
                                                         }
                                                      }
                                                      // Command 66 with data0 44 skips this block and goes
                                                      // to the savedStep check at the end of toState11.
                                                      if (!(command == 66 && data0 == 44)) {

                                                         // While collecting, commands 36 to 41 are stored
                                                         // under keys whose suffix is the command in hex (36
                                                         // is 0x24); for any command the timeout thread is
                                                         // then started or refreshed, and no state changes.
                                                         if (processor.collecting) {

                                                            switch (command) {
                                                               case 36:
                                                                  processor.responses.put("CMD_24", result);
                                                                  break;
                                                               case 37:
                                                                  processor.responses.put("CMD_25", result);
                                                                  break;
                                                               case 38:
                                                                  processor.responses.put("CMD_26", result);
                                                                  break;
                                                               case 39:
                                                                  processor.responses.put("CMD_27", result);
                                                                  break;
                                                               case 40:
                                                                  processor.responses.put("CMD_28", result);
                                                                  break;
                                                               case 41:
                                                                  processor.responses.put("CMD_29", result);
                                                                  break;
                                                               default:
                                                                  break;
                                                            }
                                                            // Only one TimeoutThread is started; later frames
                                                            // just move its lastUpdate to now.
                                                            CommandProcessor.TimeoutThread timeout = processor.timeoutThread;
                                                            if (timeout == null) {

                                                               (processor.timeoutThread = processor.new TimeoutThread()).start();
                                                               break done;
                                                            }
                                                            timeout.lastUpdate = System.currentTimeMillis();
                                                            break done;
                                                         }
                                                         // Command 66 with data0 0 in state 16 bypasses the
                                                         // switch and is handled in the else branch below.
                                                         boolean resetAck = command == 66 && data0 == 0;
                                                         int code;
                                                         if (!(processor.state == 16 && resetAck)) {

                                                            // At step 6, command 68 first re-dispatches the
                                                            // saved lastFrame with index 4, the data2 position,
                                                            // set to 5 under code 3 and moves to step 7; the
                                                            // switch still runs afterwards.
                                                            if (command == 68 && processor.step == 6.0F) {

                                                               // Collections.copy needs a destination at least as
                                                               // long as the source, hence the 8 zero placeholders;
                                                               // lastFrame must hold no more than 8 entries.
                                                               ArrayList copy = new ArrayList(Collections.nCopies(8, Byte.valueOf((byte) 0)));
                                                               Collections.copy(copy, processor.lastFrame);
                                                               copy.set(4, (byte) 5);
                                                               processor.step = 7.0F;
                                                               processor.dispatch(3, copy);
                                                            }
                                                            // Built on first use as index plus one, so the case
                                                            // taken is one more than what FlagUtils.ordinal
                                                            // returns for the state.
                                                            int[] switchMap = CommandProcessor.stateSwitchMap;
                                                            if (switchMap == null) {

                                                               switchMap = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
                                                                     11, 12, 13, 14, 15, 16, 17, 18, 19};
                                                               CommandProcessor.stateSwitchMap = switchMap;
                                                            }
                                                            Handler handler = processor.handler;

                                                            // Cases that set code and break fall through to
                                                            // dispatch(code, result); every other path ends with
                                                            // break done.
                                                            switch (switchMap[FlagUtils.ordinal(processor.state)]) {

                                                               // Command 33 is sorted by data2: 65, 66 and 129
                                                               // raise step to 9, 13 or 5.1 and dispatch codes 1, 5
                                                               // or 6 once each; 4 and 68 jump to step 99 and
                                                               // complete(40); 0, 1 and 3 post message 4; other
                                                               // values are dropped.
                                                               case 1:
                                                               case 16:
                                                                  if (command == 33) {

                                                                     if (data2 != 0 && data2 != 1 && data2 != 3) {

                                                                        if (data2 != 4) {

                                                                           if (data2 == 65) {

                                                                              if (processor.step < 9.0F) {

                                                                                 processor.step = 9.0F;
                                                                                 code = 1;
                                                                                 break;
                                                                              }
                                                                              break done;
                                                                           }
                                                                           if (data2 == 66) {

                                                                              if (processor.step < 13.0F) {

                                                                                 processor.step = 13.0F;
                                                                                 code = 5;
                                                                                 break;
                                                                              }
                                                                              break done;
                                                                           }
                                                                           if (data2 != 68) {

                                                                              if (data2 != 129 || !(processor.step < 5.1F)) {
                                                                                 break done;
                                                                              }
                                                                              processor.step = 5.1F;
                                                                              code = 6;
                                                                              break;
                                                                           }
                                                                        }
                                                                        if (processor.step < 99.0F) {

                                                                           processor.step = 99.0F;
                                                                           break reportDone;
                                                                        }
                                                                        break done;
                                                                     }
                                                                     // Message 4 goes out when step is below 5, or when
                                                                     // it equals a savedStep above 13; either way step
                                                                     // becomes 5, and the Bundle carries true and the
                                                                     // whole frame.
                                                                     float current = processor.step;
                                                                     if (!(current < 5.0F)) {

                                                                        float saved = processor.savedStep;
                                                                        if (!(saved > 13.0F) || current != saved) {
                                                                           break done;
                                                                        }
                                                                     }
                                                                     processor.step = 5.0F;

                                                                     Message message = handler.obtainMessage(4);
                                                                     Bundle bundle = new Bundle();
                                                                     bundle.putBoolean("MESSAGE_PARAM_BOOL1", true);
                                                                     bundle.putSerializable("MESSAGE_PARAM_LIST", result);
                                                                     message.setData(bundle);
                                                                     handler.sendMessage(message);
                                                                     break done;
                                                                  }
                                                                  // Command 44 below step 6 dispatches code 3 and
                                                                  // saves the frame into lastFrame, which the step-6
                                                                  // command 68 handling copies later.
                                                                  if (command == 44 && processor.step < 6.0F) {

                                                                     processor.step = 6.0F;
                                                                     processor.dispatch(3, result);
                                                                     Collections.copy(processor.lastFrame, result);
                                                                  }
                                                                  break done;

                                                               case 3:
                                                                  // Command 33 with data2 0, 1, 3 or 65 returns to
                                                                  // state 16 and dispatches code 7.
                                                                  if (command == 33 && (data2 == 0 || data2 == 1 || data2 == 3 || data2 == 65)) {

                                                                     processor.state = 16;
                                                                     code = 7;
                                                                     break;
                                                                  }
                                                                  break done;

                                                               case 4:
                                                                  if (command == 80) {

                                                                     processor.state = 16;
                                                                     code = 12;
                                                                     break;
                                                                  }
                                                                  break done;

                                                               case 5:
                                                                  // The first command 68 below step 10 reports
                                                                  // data1:data0 as tenths and data3:data2 as an
                                                                  // integer: data0 0x2C and data1 0x01 give 300, sent
                                                                  // as 30.0.
                                                                  if (command == 68 && processor.step < 10.0F) {

                                                                     processor.step = 10.0F;
                                                                     processor.state = 16;

                                                                     Message message = handler.obtainMessage(8);
                                                                     Bundle bundle = new Bundle();
                                                                     bundle.putFloat("MESSAGE_PARAM_FLOAT1", (data1 << 8 | data0) / 10.0F);
                                                                     bundle.putInt("MESSAGE_PARAM_INT2", data3 << 8 | data2);
                                                                     bundle.putSerializable("MESSAGE_PARAM_LIST", result);
                                                                     message.setData(bundle);
                                                                     handler.sendMessage(message);
                                                                  }
                                                                  break done;

                                                               case 7:
                                                                  // Command 66 with data0 26 below step 12 goes to
                                                                  // step 12 and state 16; otherwise it needs step
                                                                  // below 11 and moves to 11. Both dispatch code 11.
                                                                  if (command == 66 && (data0 == 26 || data0 == 0)) {

                                                                     if (data0 == 26 && processor.step < 12.0F) {

                                                                        processor.step = 12.0F;
                                                                        processor.state = 16;
                                                                     }
                                                                     else {
                                                                        if (!(processor.step < 11.0F)) {
                                                                           break done;
                                                                        }
                                                                        processor.step = 11.0F;
                                                                     }
                                                                     code = 11;
                                                                     break;
                                                                  }
                                                                  break done;

                                                               case 8:
                                                                  // Command 38 frames are counted by their
                                                                  // List.toString form, so identical bytes share a
                                                                  // key; once repeatCount() reaches 3 the step is
                                                                  // saved, the counts cleared, state returns to 16 and
                                                                  // message 10 is sent.
                                                                  if (command == 38) {

                                                                     if (processor.repeatCount() >= 3) {

                                                                        processor.savedStep = processor.step;
                                                                        processor.frameCounts.clear();
                                                                        processor.state = 16;
                                                                        handler.sendMessage(handler.obtainMessage(10));
                                                                        break done;
                                                                     }
                                                                     // Below step 14 the first frame starts a fresh count
                                                                     // at step 14; a known frame bumps its count and
                                                                     // stops reporting at 3; a new frame is added with
                                                                     // count 0 and advances step by 1.
                                                                     if (processor.step < 14.0F) {

                                                                        processor.step = 14.0F;
                                                                        if (processor.frameCounts.size() > 0) {
                                                                           processor.frameCounts.clear();
                                                                        }
                                                                        processor.frameCounts.put(result.toString(), 0);
                                                                     }
                                                                     else if (processor.frameCounts.containsKey(result.toString())) {

                                                                        int repeats = processor.repeatCount() + 1;
                                                                        processor.frameCounts.put(result.toString(), repeats);
                                                                        if (repeats >= 3) {
                                                                           break done;
                                                                        }
                                                                     }
                                                                     else {
                                                                        processor.frameCounts.put(result.toString(), 0);
                                                                        processor.step += 1.0F;
                                                                     }
                                                                     // reading is little-endian data1:data0; kind takes
                                                                     // the top six bits of data3, 0 to 63, then is
                                                                     // remapped: data3 0xC4 gives 49, which becomes 3.
                                                                     int reading = data1 << 8 | data0;
                                                                     int kind = (data3 & 0xfc) >> 2;
                                                                     // 48 to 55 map to 2 to 9, 56 and 57 to 13 and 14, 7
                                                                     // to 1, 8 and 9 to 11 and 12, 12 to 19, 60 to 20, 0
                                                                     // stays 0, and anything else becomes 10.
                                                                     if (kind != 0) {
                                                                        if (kind != 12) {
                                                                           if (kind != 60) {
                                                                              if (kind != 7) {
                                                                                 if (kind != 8 && kind != 9) {
                                                                                    switch (kind) {
                                                                                       case 48:
                                                                                       case 49:
                                                                                       case 50:
                                                                                       case 51:
                                                                                       case 52:
                                                                                       case 53:
                                                                                       case 54:
                                                                                       case 55:
                                                                                          kind -= 46;
                                                                                          break;
                                                                                       case 56:
                                                                                       case 57:
                                                                                          kind -= 43;
                                                                                          break;
                                                                                       default:
                                                                                          kind = 10;
                                                                                          break;
                                                                                    }
                                                                                 }
                                                                                 else {
                                                                                    kind += 3;
                                                                                 }
                                                                              }
                                                                              else {
                                                                                 kind = 1;
                                                                              }
                                                                           }
                                                                           else {
                                                                              kind = 20;
                                                                           }
                                                                        }
                                                                        else {
                                                                           kind = 19;
                                                                        }
                                                                     }
                                                                     else {
                                                                        kind = 0;
                                                                     }
                                                                     // The report returns the processor to state 16 and
                                                                     // posts message 9 with reading, kind and the frame.
                                                                     processor.state = 16;

                                                                     Message message = handler.obtainMessage(9);
                                                                     Bundle bundle = new Bundle();
                                                                     bundle.putInt("MESSAGE_PARAM_INT1", reading);
                                                                     bundle.putInt("MESSAGE_PARAM_INT2", kind);
                                                                     bundle.putSerializable("MESSAGE_PARAM_LIST", result);
                                                                     message.setData(bundle);
                                                                     handler.sendMessage(message);
                                                                     break done;
                                                                  }
                                                                  // Command 66 here abandons the sequence: step 0,
                                                                  // state 16 and the counts cleared.
                                                                  if (command == 66) {

                                                                     processor.step = 0.0F;
                                                                     processor.state = 16;
                                                                     processor.frameCounts.clear();
                                                                  }
                                                                  break done;

                                                               case 9:
                                                                  if (command == 49) {

                                                                     processor.state = 16;
                                                                     code = 13;
                                                                     break;
                                                                  }
                                                                  break done;

                                                               case 10:
                                                                  // Command 46 hands data0 to complete along with the
                                                                  // frame.
                                                                  if (command == 46) {

                                                                     processor.state = 16;
                                                                     processor.complete(data0, result);
                                                                  }
                                                                  break done;

                                                               case 11:
                                                                  // Only data2 4 or 1 count. At step 99 the processor
                                                                  // resets to step 0 and state 16; otherwise code 19
                                                                  // is dispatched and the step resets when it sits
                                                                  // exactly 2 above a savedStep over 13.
                                                                  if (command == 33) {

                                                                     if (data2 != 4 && data2 != 1) {
                                                                        break done;
                                                                     }
                                                                     if (processor.step == 99.0F) {

                                                                        processor.step = 0.0F;
                                                                        processor.state = 16;
                                                                        break done;
                                                                     }
                                                                     processor.dispatch(19, result);
                                                                     float saved = processor.savedStep;
                                                                     if (saved > 13.0F && processor.step == saved + 2.0F) {
                                                                        processor.step = 0.0F;
                                                                     }
                                                                     break done;
                                                                  }
                                                                  if (command == 66) {

                                                                     processor.step = 0.0F;
                                                                     processor.state = 16;
                                                                  }
                                                                  break done;

                                                               case 12:
                                                                  if (command == 176) {

                                                                     processor.state = 16;
                                                                     code = 14;
                                                                     break;
                                                                  }
                                                                  break done;

                                                               case 13:
                                                                  if (command == 36 && processor.step < 4.0F) {

                                                                     processor.step = 4.0F;
                                                                     // Version is data1 then data0 as two-digit hex and
                                                                     // build is data2 in decimal: data1 48, data0 38 and
                                                                     // data2 5 give 3026 and 5.
                                                                     String version = String.format("%02x%02x", Integer.valueOf(data1), Integer.valueOf(data0));
                                                                     String build = String.format("%d", Integer.valueOf(data2));
                                                                     processor.state = 16;
                                                                     processor.reportVersion(version, build, data3, result);
                                                                  }
                                                                  break done;

                                                               case 14:
                                                                  if (command == 39 && processor.step < 2.0F) {

                                                                     processor.step = 2.0F;
                                                                     processor.state = 16;
                                                                     // Serial is data3 down to data0 in hex, most
                                                                     // significant first: 0x12, 0x34, 0x56, 0x78 give
                                                                     // 12345678.
                                                                     String serial = String.format("%02x%02x%02x%02x", Integer.valueOf(data3), Integer.valueOf(data2), Integer.valueOf(data1), Integer.valueOf(data0));
                                                                     processor.serial = serial;
                                                                     processor.reportSerial(16, serial, result);
                                                                  }
                                                                  break done;

                                                               case 15:
                                                                  if (command == 40 && processor.step < 3.0F) {

                                                                     processor.step = 3.0F;
                                                                     processor.state = 16;
                                                                     // Prepends eight more hex digits to the serial
                                                                     // stored by case 14, giving 16 digits when that step
                                                                     // ran first.
                                                                     String high = String.format("%02x%02x%02x%02x", Integer.valueOf(data3), Integer.valueOf(data2), Integer.valueOf(data1), Integer.valueOf(data0));
                                                                     String serial = new StringBuilder(String.valueOf(high)).append(processor.serial).toString();
                                                                     processor.serial = serial;
                                                                     processor.reportSerial(17, serial, result);
                                                                  }
                                                                  break done;

                                                               case 17:
                                                                  // Command 41 below step 1 dispatches code 18;
                                                                  // command 66 resets; a command 36 version report is
                                                                  // accepted only for data0 38 and data1 48, that is
                                                                  // version 3026.
                                                                  if (command == 41) {

                                                                     if (processor.step < 1.0F) {

                                                                        processor.step = 1.0F;
                                                                        code = 18;
                                                                        break;
                                                                     }
                                                                     break done;
                                                                  }
                                                                  if (command == 66) {

                                                                     processor.step = 0.0F;
                                                                     processor.state = 16;
                                                                     break done;
                                                                  }
                                                                  if (command == 36 && data0 == 38 && data1 == 48 && processor.step < 4.0F) {

                                                                     processor.step = 4.0F;
                                                                     String version = String.format("%02x%02x", Integer.valueOf(data1), Integer.valueOf(data0));
                                                                     String build = String.format("%d", Integer.valueOf(data2));
                                                                     processor.state = 16;
                                                                     processor.reportVersion(version, build, data3, result);
                                                                  }
                                                                  break done;

                                                               case 18:
                                                                  // Command 44 dispatches code 3: from step 5.1 it
                                                                  // moves to 6, from another step below 7 it needs
                                                                  // data2 above 0 and moves to 7, and at exactly
                                                                  // savedStep + 2 with savedStep over 13 it moves to
                                                                  // savedStep + 3.
                                                                  if (command == 44) {

                                                                     float current = processor.step;
                                                                     float target = 7.0F;
                                                                     if (current < 7.0F) {

                                                                        // The exact float match works because 5.1F is the
                                                                        // same literal the command 33 handling assigns.
                                                                        if (current == 5.1F) {
                                                                           processor.step = 6.0F;
                                                                        }
                                                                        else {
                                                                           if (data2 <= 0) {
                                                                              break done;
                                                                           }
                                                                           processor.step = target;
                                                                        }
                                                                     }
                                                                     else {
                                                                        float saved = processor.savedStep;
                                                                        if (!(saved > 13.0F) || current != saved + 2.0F) {
                                                                           break done;
                                                                        }
                                                                        target = saved + 3.0F;
                                                                        processor.step = target;
                                                                     }
                                                                     code = 3;
                                                                     break;
                                                                  }
                                                                  break done;

                                                               case 19:
                                                                  // Command 33 with data2 1 at step 6 resets the step
                                                                  // and dispatches code 20.
                                                                  if (command == 33 && data2 == 1 && processor.step == 6.0F) {

                                                                     processor.step = 0.0F;
                                                                     code = 20;
                                                                     break;
                                                                  }
                                                                  break done;

                                                               default:
                                                                  break done;
                                                            }
                                                         }
                                                         else {
                                                            // The state-16 reset acknowledgement dispatches code
                                                            // 2 and moves to step 8 when step is 99 or below 8.
                                                            float current = processor.step;
                                                            if (current != 99.0F && !(current < 8.0F)) {
                                                               break done;
                                                            }
                                                            processor.step = 8.0F;
                                                            code = 2;
                                                         }
                                                         // Single dispatch point for every case that set
                                                         // code.
                                                         processor.dispatch(code, result);
                                                         break done;
                                                      }
                                                      // Reached for command 66 with data0 44: with
                                                      // savedStep 14 and step 14 the step becomes 15, then
                                                      // state 11 and complete(40); a savedStep of 13 or
                                                      // less, or a step already at savedStep + 1, stops
                                                      // here.
                                                      float saved = processor.savedStep;
                                                      if (!(saved > 13.0F)) {
                                                         break done;
                                                      }
                                                      float target = saved + 1.0F;
                                                      if (!(processor.step < target)) {
                                                         break done;
                                                      }
                                                      processor.step = target;
                                                   }
                                                   processor.state = 11;
                                                }
                                                // Runs for both the toState11 path and break
                                                // reportDone.
                                                processor.complete(40, result);
                                             }
                                             else {
                                                processor.state = 16;
                                             }
                                          }
                                       }

                                       // Every 8-byte frame, applied or rejected, empties the
                                       // buffers and unlocks, so the next chunk recalibrates
                                       // before the next start pulse.
                                       trimHead(bits, bits.size());
                                       trimHead(bytes, bytes.size());
                                       trimHead(samples, samples.size());

                                       locked = false;
                                       found = false;

                                       maxAbs = range;
                                       range = 0;

                                       // Clearing synced means the next frame must again begin
                                       // with 81.
                                       synced = false;
                                    }
                                    // Reached after a rejected start byte or a finished frame,
                                    // leaving the next byte to wait for a start pulse.
                                    bitPos = 0;
                                 }
                                 // Each scan pass handles exactly one bit slot and then rechecks
                                 // the sample count.
                                 break;
                              }
                              if (decodeThread != null && !decodeThread.isAlive()) {

                                 break scan;
                              }
                              // Same three-sample scoring as the start search, but centred on ii +
                              // 1.
                              int next = ii + 1;
                              int abs = (Short) samples.get(next);
                              if (abs > 0) {
                                 abs = -abs;
                              }
                              short middle = (Short) samples.get(next);
                              int last = ii + 2;
                              int encoder = ((Short) samples.get(last)).shortValue() + middle;
                              int absEncoder = Math.abs(encoder);
                              short middle2 = (Short) samples.get(next);
                              // Prefers whichever neighbour pair has the larger magnitude, as in
                              // the start search.
                              if (absEncoder < Math.abs(((Short) samples.get(ii + 0)).shortValue() + middle2)) {

                                 short first = (Short) samples.get(ii);
                                 encoder = ((Short) samples.get(next)).shortValue() + first;
                              }
                              if (encoder > 0) {
                                 encoder = -encoder;
                              }
                              short first = (Short) samples.get(ii);
                              int pair = ((Short) samples.get(next)).shortValue() + first;
                              int triple = ((Short) samples.get(last)).shortValue() + pair;
                              if (triple > 0) {
                                 triple = -triple;
                              }
                              ArrayList gatheredParams = selectParams(abs, encoder, triple, ii, last);
                              int level = (Integer) gatheredParams.get(0);
                              int mode = (Integer) gatheredParams.get(1);

                              range = Math.max(range, Math.abs(((Short) samples.get(next)).shortValue()));

                              // Pass 2 lowers the strong threshold from -8000 to -7000.
                              if (isPeakValid(mode, peakAmplitude(ii), level, 2)) {
                                 peakSeen = true;
                              }
                              // Advancing ii after a hit leaves ii at the pulse centre, which sets
                              // the skip on the next pass.
                              ii = next;
                           }
                        }
                     }
                  }
               }
            }

            // After draining the queue, waits 50 ms before polling again; an interrupt only prints
            // its trace and the loop carries on.
            try {

               Thread.sleep(50L);
            }
            catch (InterruptedException ex) {

               ex.printStackTrace();
            }
         }
         // Posts message 1 so the main-thread handler clears decodeThread and resultHandler.
         SignalDecoder.this.resultHandler.sendEmptyMessage(1);
      }
   }

   /**
    * Marker type with no methods; it serves only as the declared type of listener.
    */
   public interface Listener {
   }
}
