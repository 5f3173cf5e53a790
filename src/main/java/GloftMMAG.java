/*
 * MIDlet entry point that keeps itself and one GameCanvas in statics; the first startApp shows the
 * canvas and runs it on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftMMAG extends MIDlet {

    static GloftMMAG midlet;
    static GameCanvas game;

    public GloftMMAG() {
        midlet = this;
    }

    protected void startApp() {
        if (game == null) {
            game = new GameCanvas();
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
