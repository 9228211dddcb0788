// Stand-in for the Sonia audio library's Sample, which no registry serves: it holds its frames
// (44100 Hz, mono, floats from -1 to 1) and saves them as a WAV file. With no sound card, play()
// sends no sound out: the sample counts as playing for its length in real time.
package pitaru.sonia_v2_9;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class Sample {
  static final AudioFormat FORMAT = new AudioFormat(44100, 16, 1, true, false);
  static final Set<Sample> playing = ConcurrentHashMap.newKeySet();
  float[] data;
  long playStart; //System.nanoTime() at play()

  public Sample(int frames) {
    data = new float[frames];
  }

  public int getNumFrames() {
    return data.length;
  }

  public void read(float[] into) {
    read(into, 0, 0, into.length);
  }

  public void read(float[] into, int offset, int frame, int frames) { //frames from frame on, into[offset] on
    System.arraycopy(data, frame, into, offset, frames);
  }

  public void write(float[] from) {
    System.arraycopy(from, 0, data, 0, from.length);
  }

  public void play() {
    playStart = System.nanoTime();
    playing.add(this);
  }

  public void stop() {
    playing.remove(this);
  }

  public boolean isPlaying() {
    return playing.contains(this) && System.nanoTime() - playStart < data.length * 1000000000L / 44100;
  }

  public void saveFile(String name) { //writes name.wav (16-bit PCM) in the sketch folder, or the working folder without one
    byte[] bytes = new byte[data.length * 2];
    for (int i = 0; i < data.length; i++) {
      int v = Math.max(-32768, Math.min(32767, Math.round(data[i] * 32768)));
      bytes[2*i] = (byte) v;
      bytes[2*i + 1] = (byte) (v >> 8);
    }
    File file = new File(Sonia.parent == null ? name + ".wav" : Sonia.parent.sketchPath(name + ".wav"));
    try {
      AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), FORMAT, data.length), AudioFileFormat.Type.WAVE, file);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  static float[] load(String file) { //the frames of a WAV file
    try {
      AudioInputStream in = AudioSystem.getAudioInputStream(FORMAT, AudioSystem.getAudioInputStream(new File(file)));
      byte[] bytes = in.readAllBytes();
      float[] frames = new float[bytes.length / 2];
      for (int i = 0; i < frames.length; i++) {
        frames[i] = (short) ((bytes[2*i] & 0xff) | (bytes[2*i + 1] << 8)) / 32768f;
      }
      return frames;
    } catch (IOException | UnsupportedAudioFileException e) {
      throw new RuntimeException(e);
    }
  }
}
