// Stand-in for the Sonia audio library's engine, which no registry serves, on machines without a
// sound card: it keeps the sketch whose folder the samples are saved in, and stop() ends the live
// input and any playback.
package pitaru.sonia_v2_9;

import processing.core.PApplet;

public class Sonia {
  static PApplet parent;

  public static void start(PApplet applet) {
    parent = applet;
  }

  public static void stop() {
    LiveInput.stop();
    Sample.playing.clear();
  }
}
