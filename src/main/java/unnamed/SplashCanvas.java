package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Show splash screen
 */
public class SplashCanvas extends FullCanvas {
    /**
     * Splash screen image
     */
    private Image splashImage;
    /**
     * Background color
     */
    private int bgColor;
    /**
     * Number of ms before splash screen disappears
     */
    private int displayTime;
    /**
     * Display handle
     */
    private Display display;
    /**
     * Task timer
     */
    private Timer timer;
    /**
     * Task to be performed
     */
    private TimerTask finishTask;
    /**
     * Title screen
     */
    private TitleCanvas titleScreen;
    /**
     * Next canvas in the chain
     */
    private SplashCanvas nextScreen;

    /**
     * Show splash screen and then the next splash screen or the title
     * @param app the MIDlet
     * @param filename image file under the resource path
     * @param ms time to show the screen
     * @param color background color
     * @param nextSpl next splash screen, or null
     * @param title title screen
     */
    public SplashCanvas( final MIDlet app, final String filename,
                         final int ms, final int color,
                         final SplashCanvas nextSpl,
                         final TitleCanvas title ) {

        // set fields
        bgColor = color;
        nextScreen = nextSpl;
        titleScreen = title;
        displayTime = ms;

        // create the task
        finishTask = new TimerTask() {
            // Runs on the Timer thread, or directly from the constructor when the image fails to
            // load.
            public void run() {
                // finish the task
                if( nextScreen != null ) {
                    // The next screen's timer starts here, so its display time counts from when
                    // this screen ends.
                    nextScreen.start();
                    display.setCurrent( nextScreen );
                    clear();
                }
                else {
                    display.setCurrent( titleScreen );
                    clear();
                }
                System.gc();
            }
        };

        // load the image
        display = Display.getDisplay(app);
        // display, nextScreen and titleScreen are set before loading because a failed load runs
        // finishTask immediately.
        try {
            splashImage = Image.createImage(GameContext.RES_PATH + filename);
        }
        catch( Exception e ) {
            // if we can't load it don't show it
            finishTask.run();
        }
    }

    /**
     * Start the timer for this screen
     */
    public void start() {
        // start the timer
        timer = new Timer();
        // start() is meant to be called once per screen, because scheduling the same task again
        // throws.
        timer.schedule( finishTask, displayTime );
    }

    /**
     * Draw the splash screen
     *
     * @param g graphics to draw with
     */
    public void paint( final Graphics g ) {
        // set color
        g.setColor(bgColor);
        g.fillRect(0, 0, GameContext.WIDTH, GameContext.HEIGHT);

        // draw the image
        g.drawImage(splashImage, GameContext.WIDTH / 2,
                    GameContext.HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Drop the image, timer and task
     */
    public void clear() {
        // After this, isImageLoaded reports false.
        splashImage = null;
        // The timer's thread ends only when it is cancelled. A screen that never started has none.
        if( timer != null ) {
            timer.cancel();
        }
        timer = null;
        finishTask = null;
    }

    /**
     * Did image load
     * @return true if loaded
     */
    public boolean isImageLoaded() {
        if( splashImage == null ) {
            return false;
        }
        else {
            return true;
        }
    }
}
