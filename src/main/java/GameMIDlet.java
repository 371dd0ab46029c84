/*
 * MIDlet lifecycle entry point: the constructor publishes itself, a new GameCanvas and the Display
 * through static fields, startApp resumes that canvas, pauseApp raises the pause flag, and
 * destroyApp closes the canvas's record store before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
    public static GameMIDlet midlet;
    public static GameCanvas canvas;
    public static Display display;
    public static volatile boolean enPausa = true;

    public GameMIDlet()
    {
        midlet = this;
        canvas = new GameCanvas();
        display=Display.getDisplay( this );
    }

    public void startApp()
    {
        if(canvas!=null)
            canvas.resumeGame();
    }
    public void pauseApp()
    {
        enPausa =true;
        notifyPaused();
    }
    public void destroyApp(boolean unconditional)
    {
        if(GameCanvas.saveStore!=null){
            // A failure while closing is swallowed so that notifyDestroyed is still reached.
            try{
                GameCanvas.saveStore.closeRecordStore();
            }catch(Exception pe){
            }
        }
        notifyDestroyed();
    }

}
