/*
 * Entry point for the application. The constructor stores the instance and its Display in static
 * fields for Draw to use, then startApp builds the Draw screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
    {
        public static Main midlet;
        public static Display dsp;
        
        public void startApp()
            {
                new Draw();
            }
        public void pauseApp()
            {
                
            }
        public void destroyApp(boolean b)
            {
                
            }
        public Main()
            {
                midlet = this;
                dsp = Display.getDisplay(this);
            }
    }
