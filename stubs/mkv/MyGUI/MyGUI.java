// Stand-in for the MyGUI library's MyGUI, which no registry serves: it draws its visible buttons
// after the sketch's draw(), and calls the sketch's actionPerformed(ActionEvent) with a button's
// action command when the mouse is released over it.
package mkv.MyGUI;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class MyGUI {
  PApplet parent;
  MyGUIStyle style;
  ArrayList<MyGUIButton> buttons = new ArrayList<MyGUIButton>();

  public MyGUI(PApplet parent, MyGUIStyle style) {
    this.parent = parent;
    this.style = style;
    parent.registerMethod("draw", this);
    parent.registerMethod("mouseEvent", this);
  }

  public void add(MyGUIButton button) {
    buttons.add(button);
  }

  public void draw() {
    parent.pushStyle();
    parent.rectMode(PApplet.CENTER);
    parent.textFont(style.font, style.fontSize);
    parent.textAlign(PApplet.CENTER, PApplet.CENTER);
    for (MyGUIButton b : buttons) {
      if (b._visible) {
        parent.stroke(style.buttonText);
        parent.fill(style.buttonFace);
        parent.rect(b.x, b.y, b.w, b.h);
        parent.fill(style.buttonText);
        parent.text(b._text, b.x, b.y);
        if (b._disabled) { //dim the button
          parent.fill(style.disabled, 128);
          parent.rect(b.x, b.y, b.w, b.h);
        }
      }
    }
    parent.popStyle();
  }

  public void mouseEvent(MouseEvent e) {
    if (e.getAction() != MouseEvent.RELEASE) {
      return;
    }
    for (MyGUIButton b : buttons) {
      if (b.isClickedAt(e.getX(), e.getY())) {
        try {
          parent.getClass().getMethod("actionPerformed", ActionEvent.class)
            .invoke(parent, new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.actionCommand));
        } catch (ReflectiveOperationException ex) {
          throw new RuntimeException(ex);
        }
        return;
      }
    }
  }
}
