import java.awt.event.ActionEvent;
import java.io.ObjectOutputStream;
import java.net.Socket;

import mkv.MyGUI.MyGUI;
import mkv.MyGUI.MyGUIButton;
import mkv.MyGUI.MyGUIStyle;

import pitaru.sonia_v2_9.LiveInput;
import pitaru.sonia_v2_9.Sample;
import pitaru.sonia_v2_9.Sonia;

import processing.core.PApplet;
import processing.core.PFont;

/**
 * This Processing sketch steps through the screens in modeList. It records a first name, last name
 * and place name, and saves each under the typed Net ID.
 */
public class VoiceRecorder extends PApplet { 

//objects for Sonia
Sample rawSample; //LiveInput writes to input buffer
/**
 * There is one slot per entry in modeList, indexed by recordMode. A slot is null until something
 * is recorded on that screen.
 */
Sample[] trimmedSample; //Used for playback

//objects for sample recording
float startTime;
float stopTime;

//Variables to hold data
String netID; //text entry
String keyboardInput;
String message; //general purpose message variable
int recordMode;
int recTimeSec; //record time (in seconds)
int counter; //frame counter used while saving

//general purpose variables. okay, global variables
boolean recording;
boolean playing;
boolean saving;
//recordmodes
char modeList[] = new char[] {'C','N','F','L','P','D'}; //C lick to start, N etID, F irst name, L ast name, P lace name, D one
String filename[] = new String[]{"firstname","lastname","placename"};
int backgroundColor;
int textColor;
int dataBoxColor;
int meterColor;

//flags
boolean readyToRecord;
boolean showButtons;
boolean filesSent; //used by sendFiles() to verify receipt

//fonts
PFont theFont;
PFont titleFont;

//GUI objects
MyGUI guiRed, guiGreen, guiNeutral; //3 GUIs for guiButtons in different colors
MyGUIStyle styleRed, styleGreen, styleNeutral;
MyGUIButton recButton,playButton,backButton,nextButton,clearButton; //button objects

//styling options
int fontSize;
int theBackground;
int buttonFace;
int buttonHighlight;
int buttonShadow;
int buttonText;
int icon;
int face;
int highlight;
int shadow;
int disabled;
int highlightText;
int scrollBar;
int buttonLocY;
int buttonSize;

//data transfer variables
int port;
String host;

public void setup() {
  size(600,400);
  smooth();
  Sonia.start(this);//Start the Sonia engine    
  LiveInput.start();//Start listening to the live input

  recTimeSec = 30; //set record time (in seconds)
  // 44100 * 30 = 1,323,000 frames, which is the most one take can hold.
  rawSample = new Sample((44100*recTimeSec));//Create rawSample (recTimeSec seconds at 44100Hz)
  trimmedSample = new Sample[modeList.length]; //temp objects for playback of each file
  netID = "";
  keyboardInput = "";
  message = "";
  recordMode = 0;
  //set colors
  backgroundColor = color(255);
  textColor = color(0);
  dataBoxColor = color(200);
  meterColor = backgroundColor;
  
  //setup fonts
  theFont = loadFont("Futura-Medium-48.vlw");
  titleFont = loadFont("BertramLET-48.vlw");
  textFont(theFont);
  fontSize = 14; //used for button text
  
  buttonLocY = 300;
  buttonSize = 60;
  
  //set button colors
  theBackground = color(150,0,150);
  buttonFace = color(225,0,0);
  buttonHighlight = color(225,0,0);
  buttonShadow = color(20);
  buttonText = color(0);
  icon = color(0);
  face = color(150);
  highlight = color(225,0,0); //red
  shadow = color(150);
  disabled = color(30);
  highlightText = color(150);
  scrollBar = color(150); //scrollbar color
  styleRed = new MyGUIStyle(this,theFont,fontSize,theBackground,buttonFace,buttonHighlight,buttonShadow,buttonText,icon,face,highlight,shadow,disabled,highlightText,scrollBar);
  
  buttonFace = color(0,225,0); //green
  buttonHighlight = color(0,225,0); //green
  highlight = color(0,225,0); //green
  styleGreen = new MyGUIStyle(this,theFont,fontSize,theBackground,buttonFace,buttonHighlight,buttonShadow,buttonText,icon,face,highlight,shadow,disabled,highlightText,scrollBar);

  buttonFace = color(225,225,225); //white-ish
  buttonHighlight = color(225,225,225); //white-ish
  highlight = color(225,225,225); //white-ish
  styleNeutral = new MyGUIStyle(this,theFont,fontSize,theBackground,buttonFace,buttonHighlight,buttonShadow,buttonText,icon,face,highlight,shadow,disabled,highlightText,scrollBar);

  guiRed = new MyGUI(this, styleRed); //empty guiRed
  guiGreen = new MyGUI(this, styleGreen); //empty guiGreen
  guiNeutral = new MyGUI(this, styleNeutral); //empty guiNeutral
  recButton = new MyGUIButton(this,(width/5)*3,buttonLocY,"Record",buttonSize,buttonSize);
  playButton = new MyGUIButton(this,(width/5)*2,buttonLocY,"Play",buttonSize,buttonSize);
  backButton = new MyGUIButton(this,width/5,buttonLocY,"Back",buttonSize,buttonSize);
  nextButton = new MyGUIButton(this,(width/5)*4,buttonLocY,"Next",buttonSize,buttonSize);
  // Clear shares Back's position. showButtons always hides Clear, and the N screen hides Back, so
  // the two are never shown together.
  clearButton = new MyGUIButton(this,width/5,buttonLocY,"Clear",buttonSize,buttonSize);
  recButton.setActionCommand("Record");
  playButton.setActionCommand("Play");
  backButton.setActionCommand("Back");
  nextButton.setActionCommand("Next");
  clearButton.setActionCommand("Clear");
  playButton._disabled = true; //disable playback
  backButton._disabled = false; //enable back
  nextButton._disabled = true; //disable next
  
  //add buttons to Guis
  guiRed.add(recButton); //add record button
  guiGreen.add(playButton); //add playback button
  guiNeutral.add(backButton); //add back button
  guiNeutral.add(nextButton); //add forward button
  guiNeutral.add(clearButton); //add clear input button
  
}
 
public void draw() {
  background(backgroundColor);
  fill(25,25,150);
  stroke(textColor);
  textFont(titleFont);
  textSize(60);
  textAlign(CENTER);
  text("Voice Recorder", width/2, (height/6)); //display instructions
  textFont(theFont);
  textSize(24);
  fill(textColor);
  text(message, width/2, (9*height/20));
  getMeterLevel(); //read input level and show a bar
  recordModeSelect(); //handle the mode
}

public void mousePressed() {
  // Any click on the first screen moves on to Net ID entry. Clicks on other screens are left to
  // the buttons.
  if (modeList[recordMode] == 'C'){
    recordMode++; //move forward
  }
}

public void startRecording(){
  delay(200);//wait to avoid button beeps
  meterColor = color(150,0,0);
  LiveInput.startRec(rawSample); //Start recording samples into input buffer
  // The time is taken after the delay and after recording starts, so the cap and the trim both
  // measure from here.
  startTime = millis();
}

public void stopRecording(){ //stop recording, read data, trim the sample
  meterColor = backgroundColor;
  LiveInput.stopRec(rawSample);//Stop recording input

  stopTime = millis();
  // Elapsed milliseconds become a frame count at 44100 Hz, minus 1000 frames. For example, 2000 ms
  // gives 88200 - 1000 = 87200 frames. A take shorter than about 23 ms keeps no frames.
  int sizeOfSample = max(0, PApplet.parseInt((((stopTime - startTime)/1000)*44100)-(1000)));//recorded samples minus a short tail
  trimmedSample[recordMode] = new Sample(sizeOfSample); //make new trimmedSample object
  float[] rawSampleData = new float[sizeOfSample];
  // Reading always starts at frame 0, so the trimmed sample is the start of the take with its tail
  // cut.
  rawSample.read(rawSampleData,0,0,sizeOfSample); //read from the start of the input buffer
  trimmedSample[recordMode].write(rawSampleData); //copy the data into the trimmedSample object
}

public void startPlay(){
    meterColor = color(0,150,0);
    trimmedSample[recordMode].play(); //tells the trimmedSample object to play
}

public void stopPlay(){
  meterColor = backgroundColor;
  trimmedSample[recordMode].stop(); //tells the trimmedSample object to stop
}

public void keyPressed() {
  if (modeList[recordMode] == 'N'){
    // Enter only advances once at least 3 characters are typed, which matches the rule that
    // enables Next on this screen.
    if (key =='\n' && keyboardInput.length() >= 3){ //if enter is pressed, go to next slide (if the net id is at least 3 characters)
        netID = keyboardInput;
        recordMode++; //go to next slide    
    }
    // Coded keys (such as arrows or shift) and Enter are kept out of the typed text.
    if (key != CODED && key != '\n'){
      if (key == '\b'){ //backspace
          if (keyboardInput.length() > 0){
            keyboardInput = keyboardInput.substring(0,keyboardInput.length() - 1);//delete the last character of the input string
          }
      } else{
          keyboardInput += key;
          // Any new character clears netID, so it is only set again by Enter or Next.
          netID = "";
      }
    }
  }
}  

public void showButtons(boolean show){
    if (show==true){
      clearButton._visible = false;
      backButton._visible = true;
      playButton._visible = true;
      recButton._visible = true;
      nextButton._visible = true;
    } else{
      clearButton._visible = false;
      backButton._visible = false;
      playButton._visible = false;
      recButton._visible = false;
      nextButton._visible = false;
    }
}

public void saveFiles(){
    //save files, starting with the 3rd element in array
    for (int i = 2; i<trimmedSample.length-1;i++){
      trimmedSample[i].saveFile(netID+'-'+filename[i-2]);
      println("Saved: "+netID+'-'+filename[i-2]);
    }
}

//close the audio engine, exit the program
public void stop(){
  Sonia.stop();  //Tell the Sonia audio engine to shut down
  super.stop();
}

public void actionPerformed(ActionEvent theEvent) {
  if (theEvent.getActionCommand().equals("Record")){
    recording = !recording; //if recording, stop. if stopped, start
    if (recording){ //if recording
      recButton._text = "Stop";
      backButton._disabled = true; //disable back button
      playButton._disabled = true; //disable play button
      nextButton._disabled = true; //disable next button
      startRecording();
    }
    else{ //if stopping recording
      recButton._text = "Record";
      backButton._disabled = false; //enable back button
      playButton._disabled = false; //enable play button
      nextButton._disabled = false; //enable next button
      stopRecording();
    }
  }
  if (theEvent.getActionCommand().equals("Play")){
    playing = !playing; //if playing, stop. if stopped, play
    if (playing){
      playButton._text = "Stop";
      recButton._disabled = true; //disable record button
      startPlay();
    } else{ //stop playing
      playButton._text = "Play";
      recButton._disabled = false; //enable record button
      stopPlay();
    }
  }
  if (theEvent.getActionCommand().equals("Back")){
    if (playing){ //stop any playback
      playing = false;
      playButton._text = "Play";
      recButton._disabled = false; //enable record button
      stopPlay();
    }
    //back
    if(recordMode > 0){
      recordMode--;
    }
  }
  if (theEvent.getActionCommand().equals("Next")){
    if (playing){ //stop any playback
      playing = false;
      playButton._text = "Play";      
      recButton._disabled = false; //enable record button
      stopPlay();
    }
    // Leaving the Net ID screen by Next also takes the typed text as netID.
    if (modeList[recordMode] == 'N'){ //if moving off the Net ID screen
       netID = keyboardInput;
    }
    // Next on P sets saving, and the saving step in recordModeSelect then writes the files while
    // the D screen is shown.
    if (modeList[recordMode] == 'P'){ //at the end of recording, save files
       message = "Saving Files...";
       saving = true; //these files will be saved in a moment
    }
    // Next on the last screen (D) wraps back to C and drops every recorded sample.
    if (recordMode >= (modeList.length-1)){
       recordMode = 0; //reset
       //clear the data
       for (int i = 0; i < trimmedSample.length; i++){
         trimmedSample[i] = null;
         keyboardInput = "";
       }
    }
    else { //next
       recordMode++;
       // These flags are recomputed on the next frame by recordModeSelect.
       backButton._disabled = true;
       playButton._disabled = true;
       recButton._disabled = true;
       nextButton. _disabled = true;
    }
  }
  if (theEvent.getActionCommand().equals("Clear")){
    keyboardInput = "";
  }
}

public void getMeterLevel(){ //read input level, set color accordingly
    float leftPeakAmp = LiveInput.getLevel(); //get level for left channel (really, any channel)
    float rightPeakAmp = LiveInput.getLevel(); //get level for right channel (really, any channel)
    fill(meterColor); //set to meter color
    stroke(meterColor); //set to meter color
    // For example, a level of 1.0 at height 400 gives a bar 50 px tall.
    leftPeakAmp = (leftPeakAmp * height)/8; //scale for display
    rightPeakAmp = (rightPeakAmp * height)/8; //scale for display

    rectMode(CORNER);
    // A negative height draws the bar upward from the bottom edge.
    rect(0,height,width/2,-1*leftPeakAmp); 
    rect(width/2,height,width,-1*rightPeakAmp); 
}

public void recordModeSelect(){//handles different record modes
    // This runs every frame from draw and recomputes every button state, so enabled flags set in
    // actionPerformed only last until the next frame.
    backButton._disabled = false; //enable back
    // A sample that ended on its own is caught here: the sample is no longer playing, but the
    // button still says "Stop".
    if (trimmedSample[recordMode]!= null && trimmedSample[recordMode].isPlaying()==false && playButton._text.equals("Stop")){ //if the trimmedSample exists, and it's stopped
      playing = false;
      meterColor = backgroundColor;
      playButton._text = "Play";
      recButton._disabled = false;
    }
    // Recording is capped at recTimeSec, measured from startTime. The check runs once per frame,
    // so the stop can land slightly after the cap.
    if (recording ==true && millis()-startTime >= recTimeSec*1000){ //if recording time exceeds max allowed recording length, stop .
      recording = false;
      recButton._text = "Record";
      backButton._disabled = false; //enable back button
      playButton._disabled = false; //enable play button
      nextButton._disabled = false; //enable next button
      stopRecording(); 
    }
    if (trimmedSample[recordMode] == null && recording == false){ //if a trimmedSample doesn't exist, and it's not recording
        backButton._disabled = false;
        nextButton._disabled = true;
        playButton._disabled = true;
        recButton._disabled = false;
    } else if (recording == true){ //if it's recording
        backButton._disabled = true;
        nextButton._disabled = true;
        playButton._disabled = true;
        recButton._disabled = false; //enable record button
    } else if (playing == true){
        backButton._disabled = false;
        nextButton._disabled = false;
        playButton._disabled = false;
        recButton._disabled = true; //disable record button
    } else{//general case
        backButton._disabled = false;
        nextButton._disabled = false;
        playButton._disabled = false;
        recButton._disabled = false;
    }
    switch (modeList[recordMode]){
       case 'C': //click to record
         message = "Click to Begin";
         showButtons(false); //hide buttons
         recButton._text = "Record";
         playButton._text = "Play";
         backButton._text = "Back";
         nextButton._text = "Next";
         break;
       case 'N': //netID
         message = "1. Type your Net ID";
         fill(dataBoxColor);
         stroke(dataBoxColor);
         line(width/3,(height/12)*7,(width/3)*2,(height/12)*7);
         fill(textColor);
         textSize(30);
         text(keyboardInput, width/2,((height/12)*7)-3); //shows input at recordMode
         showButtons(false); //hide buttons
         clearButton._visible = true; //show clear input button
         clearButton._disabled = false;
         nextButton._visible = true; //show next button
         nextButton._disabled = true;
         if (keyboardInput.length() >= 3){
           nextButton._disabled = false;
         }
         nextButton._text = "Next";
         break;
       case 'F':
         message = "2. Record your first name";
         showButtons(true);
         nextButton._text = "Next";
         backButton._text = "Back";
         break;
       case 'L':
         message = "3. Record your last name";
         showButtons(true);
         nextButton._text = "Next";
         break;
       case 'P': //place
         message = "4. Record where you are from\n(a geographic place name)";
         showButtons(true); //show buttons
         nextButton._text = "Finish";
         break;
       case 'D': //done
         nextButton._disabled = true;
         if (saving){ //display "save files" message while saving
           message = "Saving Files...";
           backButton._disabled = true;
           playButton._disabled = true;
           recButton._disabled = true;
           nextButton._disabled = true;
         } else{ //enable all buttons, except playing and recording
           nextButton._text = "Restart";
           playButton._disabled = true;
           recButton._disabled = true;
           backButton._disabled = false;
           nextButton._disabled = false;
           // The D screen only shows the thank-you text when filesSent is true. Otherwise Back and
           // Next stay disabled.
           if (filesSent == true){
              message = "Thanks. You're Done!"; //prompt
           } else{
              message = "Couldn't Save Files. Please Try Again Later";
              backButton._disabled = true; //disable back until the files are sent
              nextButton._disabled = true; //disable next button
           }
         }
         showButtons(true); //show buttons
         break;
    }
    // Saving is deferred so that "Saving Files..." is drawn first. The frame that sees saving set
    // makes counter 1, and the next frame makes it 2, which passes the check and saves.
    if (saving){
      counter++;
      if (counter > 1){ //wait a couple of frames to let the display message update
        saving = false;
        saveFiles();
        sendFiles();
        counter = 0;
      }
    }
}

public void sendFiles(){
  // Each recording is read out in full and sent over its own connection.
  filesSent = true; //stays true only if every recording is sent
  for (int i = 2; i<trimmedSample.length-1;i++){
    float[] temp = new float[trimmedSample[i].getNumFrames()];
    trimmedSample[i].read(temp);
    //send trimmedSample
    try(Socket socket = new Socket(host,port); //socket, closed on errors too
      //setup socket stream to write data to server
      ObjectOutputStream streamOut = new ObjectOutputStream(socket.getOutputStream())){
      //send out data. (filename first, then amplitude data)
      streamOut.writeObject(netID+filename[i-2]);
      // The length is written before the array, so the data can be sized before it is read.
      streamOut.writeInt(temp.length);
      streamOut.writeObject(temp);
      println("Client: sent data for " + netID + '-' + filename[i-2] + " to the server");
      //clean up socket stuff
      streamOut.close();
      socket.close();
    } catch (Exception e){ //oops
      e.printStackTrace();
      filesSent = false;
      println("Unable to send: "+netID+'-'+filename[i-2]+" to the server");
    }
  }
}

  static public void main(String args[]) {
    PApplet.main(new String[] { "VoiceRecorder" });
  }

private void initConfig() { //sets the server connection settings
  port = 8189;
  host = System.getProperty("recorder.host", "recorder-server.example");
}

public VoiceRecorder() {
  super();
  // The connection settings are set here, in the constructor, so they are in place before setup
  // runs.
  initConfig();
}
}
