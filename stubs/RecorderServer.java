// Stand-in for the recording server that VoiceRecorder.sendFiles() writes to. It listens on port
// 8189 (or the port given as its first argument), reads each connection's name, length and samples,
// and saves the samples as NAME.wav in its working folder.
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import pitaru.sonia_v2_9.Sample;

public class RecorderServer {
  public static void main(String[] args) throws Exception {
    ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 8189);
    System.out.println("Server: listening on port " + server.getLocalPort());
    while (true) {
      try (Socket socket = server.accept(); ObjectInputStream streamIn = new ObjectInputStream(socket.getInputStream())) {
        String name = (String) streamIn.readObject();
        int length = streamIn.readInt();
        float[] samples = (float[]) streamIn.readObject();
        if (samples.length != length) {
          System.out.println("Server: " + name + " has " + samples.length + " samples, not " + length);
          continue;
        }
        Sample sample = new Sample(length);
        sample.write(samples);
        sample.saveFile(name);
        System.out.println("Server: saved " + name + ".wav, " + length + " frames");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
