import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point; the first start builds the canvas, which starts its own music and render
 * thread. A later start shows the same canvas, and destroy ends the render thread.
 */
public class Main extends MIDlet {

    Outdoors o;

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (o != null) o.isstarted = false;
    }

    protected void pauseApp() {
        
    }

    protected void startApp() throws MIDletStateChangeException {
        System.out.println("ALOHA, OH, ALOHA, OH!");
        if (o == null) o = new Outdoors();
        Display.getDisplay(this).setCurrent(o);
    }
    
}
