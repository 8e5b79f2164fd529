/*
 * Shows a subscription check screen and runs the check on a background thread. start2 builds the
 * shared menu, waits half a second and starts run. In state 1, run POSTs the query part of the
 * static url to its base address and treats a 200 reply that is neither "X" nor contains "ERR" as
 * valid. A valid reply moves to state 3, which starts the main MIDlet and ends the loop; otherwise
 * state 2 shows an error until an exit key quits. paint draws the text for the current state over
 * the background image.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SubscriptionCanvas extends Canvas implements Runnable
{
  private static Thread thread;
  private boolean running = false;
  public int width;
  public int height;
  private static Menu menu = null;

  /**
   * 1 validates, 2 shows the invalid message, 3 launches; static, so shared by all instances.
   */
  private static int state = 1;

  static int softKey = -7;

  public static String url;

  private static boolean validated = false;

  private Image background = null;

  /**
   * A failed image load is ignored, and paint then fills the screen with black.
   */
  public SubscriptionCanvas()
  {
    try
    {
      this.background = Image.createImage("/bg_intro.png");
    } catch (IOException e) {
    }
  }

  public final void start2() { if (null == menu) {
      int[][] colors = { { 16777215, 16711680 }, { 16777215, 0 } };

      menu = new Menu("/fmenu", colors);
      menu.setStyle(1);
    }

    try {
      Thread.sleep(500L);
    } catch (Exception localException) {
    }
    this.running = true;

    thread = new Thread(this);
    thread.start();
  }

  public final void run() {
    while (this.running) {
      switch (state) { case 1:
        try {
          String url = SubscriptionCanvas.url;

          // The query part of the URL is sent as the POST body
          StringBuffer data = new StringBuffer();
          int n;
          // 63 is '?': for "path?a=1&b=2" the body is "a=1&b=2", posted to "path".
          if ((n = url.indexOf(63)) > -1) {
            data.append(url.substring(n + 1));
            url = url.substring(0, n);
          }

          HttpConnection connection = null;
          DataOutputStream output = null;

          connection = (HttpConnection)Connector.open(url);

          connection.setRequestMethod("POST");
          connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
          connection.setRequestProperty("Connection", "close");

          output = new DataOutputStream(((OutputConnection)connection).openOutputStream());

          output.write(data.toString().getBytes());

          if (connection.getResponseCode() == 200)
          {
            StringBuffer response = new StringBuffer();
            DataInputStream input = new DataInputStream(((InputConnection)connection).openInputStream());

            long length;
            // Bytes are read only when the server reports a length, each appended as one char.
            if ((length = ((ContentConnection)connection).getLength()) != -1L)
            {
              for (int i = 0; i < length; i++) {
                int read = input.read();
                if (read != -1)
                  response.append((char)read);
                else {
                  while ((read = input.read()) != -1) {
                    response.append((char)read);
                  }
                }
              }
            }
            input.close();
            validated = !(response.toString().equals("X")) && (response.toString() != "X") && (response.toString().indexOf("ERR") < 0);
          }
          else
          {
            validated = false;
          }
        }
        catch (Exception e) {
        }
        if (validated) state = 3; else {
          state = 2;
        }
        break;
      case 3:
        // Hands control to the main MIDlet, then drops the menu and background; running set to
        // false ends the loop after one more repaint.
        mrcMIDlet.instance.startSuper();
        this.running = false;
        menu = null;
        this.background = null;
        break;
      default:
        break;
      }
      repaint();
    }
  }

  public final void paint(Graphics g)
  {
    if (this.background != null) g.drawImage(this.background, 0, 0, 0); 
    else
    {
      g.setColor(0);
      g.fillRect(0, 0, this.width, this.height);

      g.setColor(16777215);
    }

    // Style is reset each paint because state 2 switches to style 2 for its label.
    if (menu != null) menu.setStyle(1);

    switch (state) {
    case 1:
      if (menu != null) {
        menu.drawText(g, "Validating subscription", this.width / 2, this.height / 4, this.width - 10, 3);
      }
      break;
    case 2:
      if (menu != null) {
        menu.drawText(g, "Invalid subscription", this.width / 2, this.height / 4, this.width - 10, 3);

        String msg = 3 == LayoutConfig.layoutIndex ? "Please go to your account to renew" : "Please go to your account to renew subscription";

        // Placed three line heights below the heading; layout 3 gets the shorter wording.
        menu.drawText(g, msg, this.width / 2, this.height / 4 + menu.getLineHeight() * 3, this.width - 10, 3);

        menu.setStyle(2);
        menu.drawLabel(g, "#Exit", this.width - 5, this.height, 40);
      }
      break;
    case 3:
      if (menu != null) {
        menu.drawText(g, "Launching application", this.width / 2, this.height / 4, this.width - 10, 3);
      }
      break;
    }
  }

  public final void keyPressed(int keyCode)
  {
    // Keys act only in state 2, and only the soft key or 35 ('#') quits.
    if ((state != 2) || ((keyCode != softKey) && (keyCode != 35))) return;

    mrcMIDlet.instance.quit();
  }
}
