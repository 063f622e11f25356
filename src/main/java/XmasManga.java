/*
 * Builds the effects canvas with an exit command, stops the canvas and ends the MIDlet when that
 * command is chosen, and passes start and pause calls on to the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet that shows the effects canvas and exits through its "Fine" command.
 */
public class XmasManga extends MIDlet implements CommandListener {

    Display display;
    /** Effects canvas shown by this MIDlet */
    DS_Effects effects;

    public XmasManga() {
        display = Display.getDisplay(this);
        effects = new DS_Effects(display);
        // exitCommand is already set here, because field initializers run before the constructor
        // body even though its declaration comes later.
        effects.addCommand(exitCommand);
        effects.setCommandListener(this);
    }

    private Command exitCommand = new Command("Fine", Command.SCREEN, 0);
    
    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            // notifyDestroyed does not make the platform call destroyApp, so the cleanup runs here
            // first.
            destroyApp(false);
            notifyDestroyed();
        }
    }

    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        effects.stop();
    }

    public void pauseApp() {
        effects.pause();
    }

    public void startApp() throws MIDletStateChangeException {
        effects.resume();
    }
}
