package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for title screen
 */
public class TitleCanvas extends FullCanvas {
    /**
     * Title screen image
     */
    private Image titleImage;

    /**
     * Construct title screen
     */
    public TitleCanvas() {
        try {
            titleImage = Image.createImage(GameContext.RES_PATH + "title.jpg");
        }
        catch( Exception e ) {
            System.out.println("Can't load menu");
        }
    }

    /**
     * Draw the title image
     *
     * @param g graphics to draw with
     */
    public void paint( final Graphics g ) {
        // MIDP treats anchor 0 as TOP|LEFT.
        g.drawImage(titleImage, 0, 0, 0);
    }

    /**
     * Repaint when hidden
     */
    public void hideNotify() {
        super.hideNotify();
        repaint();
    }

    /**
     * Drop the title image
     */
    public void releaseImage() {
        titleImage = null;
    }

    /* Show the menu on any keypress
       */
    public void keyPressed(int keyCode) {
        // Any key leaves the title. GameContext.init must have run, or getInstance returns null
        // here.
        GameContext.getInstance().app.showMenu();
    }
}
