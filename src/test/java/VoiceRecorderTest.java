/*
 * Runs a VoiceRecorder sketch whose live input is a generated WAV ramp, and steps it from the test
 * thread. The pre() and post() hooks take and release a lock around each frame, so resume() lets
 * frames run and then takes the lock back to freeze the sketch between frames. press(), click()
 * and type() post mouse and key events and wait for them to be handled and drawn.
 * finishWithServer() listens on loopback at sketch.port and collects the name, length and samples
 * from each of three connections.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pitaru.sonia_v2_9.Sample;
import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Drives a running sketch through its own handlers: mouse and key events posted to it, with the
 * buttons clicked at their positions. Its input is a WAV ramp that the test writes as sonia.input.
 * The sketch redraws its buttons' state every frame, so the test looks at it only between frames.
 */
public class VoiceRecorderTest {
  /**
   * BACK and CLEAR share fifth 1, so both names post the same point; the sketch's state decides
   * which button takes the click.
   */
  static final int BACK = 1, CLEAR = 1, PLAY = 2, RECORD = 3, NEXT = 4; //button positions, in fifths of the width
  static final int RAMP = 1000; //frames in the input file

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  VoiceRecorder sketch;
  /**
   * Written on the animation thread in post() and read by the test thread.
   */
  volatile int meterBottom, meterAbove; //pixels of the left meter bar after each frame
  /**
   * Latched with |= in post(), so a message that shows for only a few frames is still seen.
   */
  volatile boolean savingShown;
  final ReentrantLock frame = new ReentrantLock(); //held by the sketch while it draws, and by the test while it looks

  @Before
  public void startSketch() throws Exception {
    // Two bytes per frame for 16-bit samples.
    byte[] bytes = new byte[RAMP * 2];
    for (int i = 0; i < RAMP; i++) { //each frame tells where in the file it is
      // Frame i holds (i - 500) * 20, from -10000 at i=0 to 9980 at i=999, which fits a signed
      // short; the low byte comes first for little-endian, so -10000 (0xD8F0) is written as 0xF0,
      // 0xD8.
      bytes[2*i] = (byte) ((i - RAMP/2) * 20);
      bytes[2*i + 1] = (byte) (((i - RAMP/2) * 20) >> 8);
    }
    File wav = folder.newFile("input.wav");
    // 44100 Hz, 16-bit, mono, signed, little-endian, RAMP frames long.
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), new AudioFormat(44100, 16, 1, true, false), RAMP), AudioFileFormat.Type.WAVE, wav);
    // Set before the sketch starts, because LiveInput.start() reads the property when live input
    // starts.
    System.setProperty("sonia.input", wav.getPath());
    System.setProperty("recorder.host", "localhost");
    sketch = new VoiceRecorder();
    // Processing calls pre() before each draw() and post() after it, so the lock covers the whole
    // frame.
    sketch.registerMethod("pre", this);
    sketch.registerMethod("post", this);
    // The sketch path is the temporary folder, which is where the tests look for the saved WAV
    // files.
    PApplet.runSketch(new String[] {"--sketch-path=" + folder.getRoot(), "VoiceRecorder"}, sketch);
    // Every test starts after two frames, with the test holding the lock.
    resume(0, 2);
  }

  @After
  public void closeSketch() {
    // If the test thread still holds the lock, the animation thread would stay blocked in pre().
    if (frame.isHeldByCurrentThread()) {
      frame.unlock();
    }
    sketch.dispose();
    // sketch.frame is the sketch's window, not this class's lock of the same name.
    sketch.frame.dispose();
  }

  public void pre() {
    frame.lock();
  }

  public void post() {
    // get() returns the colour of one pixel: the bottom row, and a pixel 30 rows above it.
    meterBottom = sketch.get(sketch.width/4, sketch.height - 1);
    meterAbove = sketch.get(sketch.width/4, sketch.height - 30);
    savingShown |= sketch.message.equals("Saving Files...");
    // Released last, so the fields above are already set when the test takes the lock.
    frame.unlock();
  }

  void resume(int ms, int frames) throws InterruptedException { //lets the sketch run, then holds it between frames
    // end is fixed before unlocking, so only frames drawn after this call are counted. With frames
    // 0, the method just sleeps ms and then waits for the next gap between frames.
    int end = sketch.frameCount + frames;
    if (frame.isHeldByCurrentThread()) {
      frame.unlock();
    }
    Thread.sleep(ms);
    // Polls for at most 2000 × 5 ms = 10 s.
    for (int i = 0; i < 2000 && sketch.frameCount < end; i++) {
      Thread.sleep(5);
    }
    // Takes the lock back, waiting up to 5 s for the current frame to finish.
    assertTrue("the sketch stopped drawing", frame.tryLock(5, TimeUnit.SECONDS) && sketch.frameCount >= end);
  }

  // A posted event is handled after the next draw(), and its screen is drawn by the one after that,
  // so each event waits three frames.
  void press(int x, int y) { //a mouse press and release, handled after the next draw()
    // Posts a press and then a release; the MyGUI buttons act only on the release.
    sketch.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, x, y, PApplet.LEFT, 1));
    sketch.postEvent(new MouseEvent(null, 0, MouseEvent.RELEASE, 0, x, y, PApplet.LEFT, 1));
  }

  void click(int x, int y) throws InterruptedException {
    press(x, y);
    resume(0, 3);
  }

  void clickButton(int fifth) throws InterruptedException {
    // With a width of 600, each fifth is 120 pixels, so RECORD is clicked at x = 360.
    click(sketch.width/5 * fifth, sketch.buttonLocY);
  }

  void type(char key, int keyCode) throws InterruptedException {
    // Only a press is posted; there is no key release.
    sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, keyCode));
    resume(0, 3);
  }

  void type(String text) throws InterruptedException {
    for (char c : text.toCharArray()) {
      // Passing each character as its key code makes '\n' and '\b' arrive as ENTER and BACKSPACE.
      type(c, c);
    }
  }

  void toFirstName() throws InterruptedException {
    // Any click leaves the start screen; "abc" followed by Enter sets the net ID and moves to the
    // first name.
    click(10, 10);
    type("abc\n");
  }

  Sample record(int ms) throws InterruptedException {
    clickButton(RECORD);
    // The sketch records for ms milliseconds.
    resume(ms, 0);
    clickButton(RECORD);
    // The take is stored at the index of the current mode; the three takes are held at indices 2
    // to 4.
    return sketch.trimmedSample[sketch.recordMode];
  }

  void finish() throws InterruptedException { //records a take on F, L and P, then clicks Finish
    toFirstName();
    for (int i = 0; i < 3; i++) {
      record(300);
      clickButton(NEXT);
    }
    // Waits frame by frame, up to 200 frames, while the saving message is shown.
    for (int i = 0; i < 200 && sketch.message.equals("Saving Files..."); i++) {
      resume(0, 1);
    }
  }

  List<Object[]> finishWithServer() throws Exception { //each connection's name, length and samples
    List<Object[]> received = new ArrayList<Object[]>();
    // Backlog of 5, bound to loopback only, on the port the sketch sends to.
    try (ServerSocket server = new ServerSocket(sketch.port, 5, InetAddress.getLoopbackAddress())) {
      Thread reader = new Thread(() -> {
        for (int i = 0; i < 3; i++) {
          // Reads one connection at a time, in the order written: a name, an int length and a
          // float array.
          try (Socket socket = server.accept(); ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
            received.add(new Object[] {in.readObject(), in.readInt(), in.readObject()});
          } catch (Exception e) {
            // Any failure ends the reader, and the test then sees fewer than three entries.
            return;
          }
        }
      });
      reader.start();
      finish();
      // Closing the server afterwards makes an accept() still waiting throw, which ends the
      // reader.
      reader.join(5000);
    }
    return received;
  }

  @Test
  public void startShowsClickToBegin() {
    assertEquals(600, sketch.width);
    assertEquals(400, sketch.height);
    assertEquals("Click to Begin", sketch.message);
    assertFalse(sketch.recButton._visible || sketch.playButton._visible || sketch.backButton._visible
        || sketch.nextButton._visible || sketch.clearButton._visible);
  }

  @Test
  public void clickBeginsNetIdEntry() throws Exception {
    click(500, 50);
    assertEquals("1. Type your Net ID", sketch.message);
    assertTrue(sketch.clearButton._visible && sketch.nextButton._visible);
    assertTrue(sketch.nextButton._disabled);
    assertFalse(sketch.backButton._visible || sketch.recButton._visible);
  }

  @Test
  public void netIdNeedsThreeCharacters() throws Exception {
    click(10, 10);
    type("ab\n");
    // A coded LEFT arrow, then Next while it is disabled with two characters, must leave the text
    // and the mode unchanged.
    type((char) PApplet.CODED, PApplet.LEFT);
    clickButton(NEXT);
    assertEquals("ab", sketch.keyboardInput);
    assertEquals(1, sketch.recordMode);
    // Starting from "ab", the c, d and backspace end at "abc", three characters, which enables
    // Next.
    type("cd\b");
    assertEquals("abc", sketch.keyboardInput);
    assertFalse(sketch.nextButton._disabled);
    clickButton(CLEAR);
    assertEquals("", sketch.keyboardInput);
    type("xyz\n");
    assertEquals("xyz", sketch.netID);
    assertEquals("2. Record your first name", sketch.message);
    clickButton(BACK);
    clickButton(CLEAR);
    type("uvw");
    clickButton(NEXT);
    assertEquals("uvw", sketch.netID);
    assertEquals(2, sketch.recordMode);
  }

  @Test
  public void recordKeepsStartOfTake() throws Exception {
    toFirstName();
    clickButton(RECORD);
    assertEquals("Stop", sketch.recButton._text);
    assertTrue(sketch.backButton._disabled && sketch.playButton._disabled && sketch.nextButton._disabled);
    assertEquals(sketch.color(150,0,0), sketch.meterColor);
    resume(500, 0);
    clickButton(RECORD);
    assertEquals("Record", sketch.recButton._text);
    assertFalse(sketch.playButton._disabled || sketch.nextButton._disabled);
    Sample take = sketch.trimmedSample[2];
    // The frame count follows the elapsed time less 1000 frames; a 500 ms span gives 22050 - 1000
    // = 21050.
    assertEquals(PApplet.parseInt((sketch.stopTime - sketch.startTime)/1000*44100 - 1000), take.getNumFrames());
    assertTrue(take.getNumFrames() > 0.4 * 44100);
    float[] frames = new float[take.getNumFrames()];
    take.read(frames);
    // Inverts the ramp to find which input frame the take begins at; a first value of -10000/32768
    // gives i = 0.
    int start = Math.round(frames[0] * 32768 / 20) + RAMP/2;
    for (int i = 0; i < 441; i++) {
      // Checks 441 frames (10 ms), each continuing the ramp and wrapping at RAMP.
      assertEquals((((start + i) % RAMP) - RAMP/2) * 20 / 32768f, frames[i], 0);
    }

    // Limits a take to one second; waiting 1500 ms lets the recording stop on its own.
    sketch.recTimeSec = 1;
    clickButton(RECORD);
    resume(1500, 1);
    assertFalse(sketch.recording);
    assertEquals("Record", sketch.recButton._text);
    assertNotSame(take, sketch.trimmedSample[2]);
    // 43100 frames, within a tenth of a second.
    assertEquals(44100 - 1000, sketch.trimmedSample[2].getNumFrames(), 44100 / 10);

    press(sketch.width/5 * RECORD, sketch.buttonLocY); //a double click: Stop is handled right after Record
    press(sketch.width/5 * RECORD, sketch.buttonLocY);
    resume(0, 3);
    assertEquals("Record", sketch.recButton._text);
    assertEquals(0, sketch.trimmedSample[2].getNumFrames());
  }

  @Test
  public void playEndsByItselfOrOnStop() throws Exception {
    toFirstName();
    Sample take = record(300);
    clickButton(PLAY);
    assertEquals("Stop", sketch.playButton._text);
    assertTrue(sketch.recButton._disabled);
    assertEquals(sketch.color(0,150,0), sketch.meterColor);
    // A 300 ms take ends playback well within 500 ms.
    resume(500, 3);
    assertEquals("Play", sketch.playButton._text);
    assertFalse(sketch.recButton._disabled || sketch.playing);
    clickButton(PLAY);
    clickButton(PLAY);
    assertEquals("Play", sketch.playButton._text);
    assertFalse(take.isPlaying());
  }

  @Test
  public void backKeepsTakesAndNextNeedsOne() throws Exception {
    toFirstName();
    clickButton(NEXT);
    assertEquals(2, sketch.recordMode);
    Sample first = record(300);
    clickButton(NEXT);
    assertEquals("3. Record your last name", sketch.message);
    assertTrue(sketch.nextButton._disabled);
    clickButton(BACK);
    assertSame(first, sketch.trimmedSample[2]);
    clickButton(PLAY);
    // Next pressed while playing must stop the playback.
    clickButton(NEXT);
    assertFalse(sketch.playing || first.isPlaying());
    assertEquals("Play", sketch.playButton._text);
    record(300);
    clickButton(NEXT);
    assertEquals("Finish", sketch.nextButton._text);
    Sample place = record(300);
    clickButton(PLAY);
    clickButton(BACK);
    assertFalse(sketch.playing || place.isPlaying());
    assertEquals(3, sketch.recordMode);
  }

  @Test
  public void meterIsRedRecordingGreenPlaying() throws Exception {
    toFirstName();
    int white = sketch.color(255);
    assertEquals(white, meterBottom);
    clickButton(RECORD);
    // While recording, the bottom pixel is red and the pixel 30 rows up is still white.
    assertEquals(sketch.color(150,0,0), meterBottom);
    assertEquals(white, meterAbove);
    resume(300, 0);
    clickButton(RECORD);
    assertEquals(white, meterBottom);
    clickButton(PLAY);
    assertEquals(sketch.color(0,150,0), meterBottom);
  }

  @Test
  public void finishSavesAndSendsTakes() throws Exception {
    List<Object[]> received = finishWithServer();
    assertTrue(savingShown);
    for (String name : new String[] {"firstname", "lastname", "placename"}) {
      // Files are named after the net ID "abc" and saved in the sketch folder.
      assertTrue(new File(folder.getRoot(), "abc-" + name + ".wav").isFile());
    }
    assertEquals(3, received.size());
    for (int i = 0; i < 3; i++) {
      String name = (String) received.get(i)[0];
      assertTrue(name, name.startsWith("abc") && name.endsWith(sketch.filename[i]));
      // Connection i carries the take at index i + 2, and its length matches the size of its
      // array.
      assertEquals(sketch.trimmedSample[i + 2].getNumFrames(), received.get(i)[1]);
      assertEquals(received.get(i)[1], ((float[]) received.get(i)[2]).length);
    }
    assertEquals("Thanks. You're Done!", sketch.message);
    assertEquals("Restart", sketch.nextButton._text);
    assertFalse(sketch.nextButton._disabled);
  }

  @Test
  public void finishWithoutServerCannotSave() throws Exception {
    // Nothing listens on the port, so sending fails.
    finish();
    assertEquals("Couldn't Save Files. Please Try Again Later", sketch.message);
    assertTrue(sketch.backButton._disabled && sketch.nextButton._disabled);
  }

  @Test
  public void restartDropsTakesAndText() throws Exception {
    finishWithServer();
    clickButton(NEXT);
    assertEquals("Click to Begin", sketch.message);
    assertEquals("", sketch.keyboardInput);
    for (Sample take : sketch.trimmedSample) {
      assertNull(take);
    }
  }
}
