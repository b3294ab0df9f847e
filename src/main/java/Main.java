import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point; each start builds a new canvas, which starts its own music and render
 * thread.
 */
public class Main extends MIDlet {

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        
    }

    protected void pauseApp() {
        
    }

    protected void startApp() throws MIDletStateChangeException {
        System.out.println("ALOHA, OH, ALOHA, OH!");
        Outdoors o = new Outdoors();
        Display.getDisplay(this).setCurrent(o);
    }
    
}
