package unnamed;

import chix.Chix;

import com.nokia.mid.sound.Sound;

import java.io.InputStream;

import javax.microedition.lcdui.Font;

/**
 * The overall game context, stores instance information such as fonts,
 * sounds and settings.
 */
public class GameContext {
    public Chix app = null;
    public boolean soundOn;
    public boolean vibrationOn;

    // this is a singleton
    private static GameContext instance = null;

    // the only game level fonts allowed
    public Font smallFont;
    public Font boldFont;

    // sounds
    public Sound hitSound;

    public Sound loseSound;

    public Sound winSound;

    // game drawing
    public static final int WIDTH = 96;
    public static final int HEIGHT = 65;
    // resource path
    public static final String RES_PATH = "/chix/res/";

    // image resources
    public int imageCount = 0;

    // the game sound effects to be played
    public static final int SOUND_HIT = 0;
    public static final int SOUND_WIN = 1;
    public static final int SOUND_LOSE = 2;

    /**
     * Creates a new instance of GameContext
     * private constructor means this must be a singleton
     */
    private GameContext( final Chix a ) {
        app = a;
        soundOn = true;

        // set default fonts
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                 Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                                Font.SIZE_SMALL);

        // open the high scores for sound setting
        HighScores scores = new HighScores();
        // Record IDs 23 and 24 must match the defaults HighScores writes.
        soundOn = scores.isFlagSet(23);
        vibrationOn = scores.isFlagSet(24);
        scores.close();
        scores = null;

        // build the sounds
        byte[] explodeSound = new byte[] {2, 0x4a, 0x3a, (byte) 0x80, 0x40, // header
                                          1, 0x35, 0x50, (byte) 0xc2, 0x34, 0x27, 0x42, 0x34, 0x27, 0x42,
                                          0x34, 0x27, 0x40, 0};

        byte[] coolSound = new byte[] {2, 0x4a, 0x3a, (byte) 0x80, 0x40,
                                       1, 0x35, 0x5c, 0x5a, 5, 0x60, 0x4e, 4, 0x60, 0x5a, 6, 0x20, 0x6a, 0,
                                       0};
        byte[] deadSound = new byte[] {2, 0x4a, 0x3a, (byte) 0x80, 0x40,
                                       0, (byte) 0x95, 0x5c, 0x62, 6, (byte) 0xa0, 0};

        // create the sounds
        hitSound = GameUtil.createSound(explodeSound);
        winSound = GameUtil.createSound(coolSound);
        loseSound = GameUtil.createSound(deadSound);

        // see how many images there are
        imageCount = 0;
        // Counts 0.jpg, 1.jpg and so on, stopping at the first missing number, so a gap hides
        // every later image.
        while( resourceExists(imageCount + ".jpg") ) {
            imageCount++;
        }
    }

    /**
     * create the instance
     * @param a the MIDlet
     */
    public static void init( final Chix a ) {
        // Only the first init builds the instance, and later calls with any MIDlet are ignored.
        // getInstance returns null until init runs.
        if( instance == null ) {
            instance = new GameContext(a);
        }
    }

    /**
     * Get the singleton instance
     */
    public static GameContext getInstance() {
        return instance;
    }

    /**
     * Play a sound if sound is on
     */
    public void playSound( final int sound ) {
        if( !soundOn ) {
            return;
        }

        // Unknown sound ids are ignored.
        switch( sound ) {
        case( SOUND_HIT ):
            hitSound.play(1);
            break;
        case( SOUND_WIN ):
            winSound.play(1);
            break;
        case( SOUND_LOSE ):
            loseSound.play(1);
            break;
        }
    }

    /**
     * Does a resource exist?
     *
     * @param resource resource file name under the resource path
     * @return if the resource exists
     */
    public boolean resourceExists( final String resource ) {
        // Any class serves for the lookup, since RES_PATH starts with '/' and makes the name
        // absolute.
        final Class resourceClass = (new byte[1]).getClass();
        InputStream inputStream =
            resourceClass.getResourceAsStream(RES_PATH + resource);
        if( inputStream == null ) {
            return false;
        }

        // otherwise close it
        try {
            inputStream.close();
            inputStream = null;
        }
        catch( Exception e ) {
        }
        return true;
    }

    /**
     * Free up fonts and stuff
     */
    public void release() {
        smallFont = null;
        boldFont = null;
        // The sounds are released and dropped, so playSound fails after this.
        winSound.release();
        loseSound.release();
        hitSound.release();

        hitSound = loseSound = winSound = null;
        System.gc();
    }

}
