// Stand-in for the Sonia audio library's LiveInput, which no registry serves, on machines without
// a sound card. A daemon thread takes in input in real time, in blocks paced by the clock: the WAV
// file named by the system property sonia.input (mono, 44100 Hz, 16-bit), repeated from its start,
// or silence when the property is unset. Between startRec(s) and stopRec(s) the input is written
// into s from its frame 0 until s is full.
package pitaru.sonia_v2_9;

public class LiveInput {
  static Thread thread;
  static volatile float level; //peak of the latest block
  static Sample recording;
  static int recordedFrames;

  public static void start() {
    String file = System.getProperty("sonia.input");
    final float[] input = file == null ? new float[1] : Sample.load(file); //one frame of silence, repeated
    stop();
    thread = new Thread(new Runnable() {
      public void run() {
        takeIn(input);
      }
    });
    thread.setDaemon(true);
    thread.start();
  }

  static void stop() {
    if (thread != null) {
      thread.interrupt();
      thread = null;
    }
  }

  public static synchronized void startRec(Sample s) {
    recording = s;
    recordedFrames = 0;
  }

  public static synchronized void stopRec(Sample s) {
    recording = null;
  }

  public static float getLevel() {
    return level;
  }

  static void takeIn(float[] input) {
    long start = System.nanoTime();
    long taken = 0; //frames taken in since start
    int pos = 0; //next frame of input
    try {
      while (true) {
        Thread.sleep(10);
        long due = (System.nanoTime() - start) * 44100 / 1000000000L;
        float peak = 0;
        synchronized (LiveInput.class) {
          for (; taken < due; taken++) {
            float v = input[pos];
            pos = (pos + 1) % input.length;
            peak = Math.max(peak, Math.abs(v));
            if (recording != null && recordedFrames < recording.data.length) {
              recording.data[recordedFrames++] = v;
            }
          }
        }
        level = peak;
      }
    } catch (InterruptedException e) {
      level = 0;
    }
  }
}
