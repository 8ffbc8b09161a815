/*
 * MIDlet lifecycle entry point that creates the shared Display and starts one GameEngine thread on
 * first start. Pausing forwards to the engine's onBack, destroying forwards to its requestExit,
 * and shutdown runs the destroy path before telling the platform the MIDlet has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class sMIDlet extends MIDlet {
    private static GameEngine worker;
    public static Display display;
    
    public sMIDlet() {
        super();
    }
    
    public void startApp() {
        try {
            // Initialisiere Display
            if (display == null) {
                display = Display.getDisplay(this);
            }
            
            // Initialisiere und starte GameEngine - NUR EINMAL
            if (worker == null) {
                worker = new GameEngine(this);
                new Thread(worker).start();
            }
        } catch (Throwable t) {
            // Any failure during startup ends the MIDlet.
            shutdown();
        }
    }
    
    public void pauseApp() {
        if (worker != null) {
            worker.onBack();
        }
    }
    
    public void destroyApp(boolean bl) {
        if (worker != null) {
            worker.requestExit();
        }
    }
    
    public void shutdown() {
        destroyApp(true);
        this.notifyDestroyed();
        // Once cleared, a later destroyApp call skips requestExit.
        this.worker = null;
    }
}
