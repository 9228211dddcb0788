// Stand-in for the MyGUI library's MyGUIButton, which no registry serves: a w x h button centred
// on (x, y), drawn and clicked through the MyGUI it is added to.
package mkv.MyGUI;

import processing.core.PApplet;

public class MyGUIButton {
  public String _text;
  public boolean _disabled;
  public boolean _visible = true;
  int x, y, w, h;
  String actionCommand;

  public MyGUIButton(PApplet parent, int x, int y, String text, int w, int h) {
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
    _text = text;
    actionCommand = text;
  }

  public void setActionCommand(String command) {
    actionCommand = command;
  }

  boolean isClickedAt(int mx, int my) { //visible, enabled and under the mouse
    return _visible && !_disabled && Math.abs(mx - x) <= w/2 && Math.abs(my - y) <= h/2;
  }
}
