/*
 * Ties the MIDlet lifecycle to one game screen: the first start creates and displays it, while
 * later starts, pauses and destruction are passed on to that same screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet.
 */
public class JeopardyMIDlet extends MIDlet
{
    private GameCanvas screen;
    
    public final void startApp() 
    {
        if (screen == null)
        {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
        }
        else screen.showNotify();
    }
    
    public void destroyApp(boolean unconditional) 
    {
        screen.requestState(3);    
    }
    
    public void pauseApp() 
    {        
        screen.hideNotify();
    }    
}
