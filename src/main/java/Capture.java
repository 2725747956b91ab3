import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It creates the one GameScreen and holds the menu that the right
 * soft key opens.
 */
public class Capture extends MIDlet
  implements CommandListener
{
  private GameScreen gameScreen = null;
  private List menu = null;

  protected void startApp()
  {
    // A resume after a pause keeps the screen and game it already has.
    if (gameScreen == null) {
      gameScreen = new GameScreen(this);
      Display.getDisplay(this).setCurrent(gameScreen);
    }
  }

  protected void pauseApp()
  {
    gameScreen.onPause();
  }

  protected void destroyApp(boolean unconditional)
  {
    // GameScreen.run loops while its thread field holds the loop's own thread.
    gameScreen.thread = null;
  }

  /**
   * Stops the game loop so nothing moves behind the menu. Continue is offered only while a game
   * runs.
   */
  void showMenu()
  {
    gameScreen.thread = null;
    menu = new List("Capture", List.IMPLICIT);
    if (!gameScreen.isGameOver()) {
      menu.append("Continue", null);
    }
    menu.append("New game", null);
    menu.append("Top score", null);
    menu.append("Exit", null);
    menu.setCommandListener(this);
    Display.getDisplay(this).setCurrent(menu);
  }

  public void commandAction(Command c, Displayable d)
  {
    String item = menu.getString(menu.getSelectedIndex());
    if (item.equals("Top score")) {
      Alert alert = new Alert("Top score", "" + GameScreen.loadTopScore(), null, AlertType.INFO);
      Display.getDisplay(this).setCurrent(alert, menu);
    } else if (item.equals("Exit")) {
      destroyApp(true);
      notifyDestroyed();
    } else {
      if (item.equals("New game")) {
        gameScreen.restartGame();
      }
      gameScreen.thread = new Thread(gameScreen);
      gameScreen.thread.start();
      Display.getDisplay(this).setCurrent(gameScreen);
    }
  }
}
