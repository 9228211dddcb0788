// Stand-in for the MyGUI library's MyGUIStyle, which no registry serves: the font and the colours
// that a MyGUI draws its buttons with.
package mkv.MyGUI;

import processing.core.PApplet;
import processing.core.PFont;

public class MyGUIStyle {
  PFont font;
  int fontSize;
  int buttonFace;
  int buttonText;
  int disabled;

  public MyGUIStyle(PApplet parent, PFont font, int fontSize, int background, int buttonFace, int buttonHighlight,
      int buttonShadow, int buttonText, int icon, int face, int highlight, int shadow, int disabled,
      int highlightText, int scrollBar) {
    this.font = font;
    this.fontSize = fontSize;
    this.buttonFace = buttonFace;
    this.buttonText = buttonText;
    this.disabled = disabled;
  }
}
