import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Shows MainGame, whose BaseCanvas runs it.
 */
public class GameMIDlet extends MIDlet
{
    private MainGame game;

    protected void startApp() {
        // startApp runs again after a pause. The same game is kept and only shown again.
        if (game == null) {
            game = new MainGame(this);
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
    }

    /**
     * The host closes the program: progress is saved.
     */
    protected void destroyApp(boolean unconditional) {
        game.onStateEvent(3);
    }
}
