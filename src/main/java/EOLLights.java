import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * EOL Lights.
 *
 * Sets the backlight level through the Nokia DeviceControl API.
 * When the app pauses or exits, the backlight is set back to full.
 */
public class EOLLights extends MIDlet implements CommandListener {

    private Screen scr;
    private final Command cExit = new Command("Exit", Command.EXIT, 1);

    protected void startApp() {
        // startApp runs again after every pause, so the screen and its command are built only once
        // and reused.
        if (scr == null) {
            scr = new Screen(this);
            scr.addCommand(cExit);
            scr.setCommandListener(this);
        }
        Display.getDisplay(this).setCurrent(scr);
        // Restarts the refresh thread that pauseApp stopped and applies the saved level again.
        scr.start();
    }

    /**
     * Stop the refresh loop before restoring full light, so the loop cannot dim the phone again
     * while paused.
     */
    protected void pauseApp()  { if (scr != null) scr.stop(); light(100); }
    protected void destroyApp(boolean unconditional) {
        if (scr != null) scr.stop();
        light(100);
    }
    public void commandAction(Command c, Displayable d) {
        if (c == cExit) { destroyApp(true); notifyDestroyed(); }
    }

    /**
     * Used by Screen for the star and pound keys, with the same shutdown as the Exit command.
     */
    void quit() { destroyApp(true); notifyDestroyed(); }

    /** Set display/keypad backlight level 0..100 via Nokia DeviceControl. */
    static boolean light(int level) {
        try {
            DeviceControl.setLights(0, level);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
