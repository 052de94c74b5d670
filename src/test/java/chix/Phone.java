package chix;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

import unnamed.QixCanvas;

/**
 * The game started in the headless emulator, used the way a player does: keys on canvases,
 * entries and commands on lists and forms. The game's classes live in the emulator's class
 * loader, so their state is read by reflection.
 */
public class Phone {

    public static final int KEY_ANY = 53;
    public static final int KEY_UP = 50;
    public static final int KEY_LEFT = 52;
    public static final int KEY_DOWN = 56;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    // QixCanvas states (its cells are its public constants)
    public static final int START = 0, PAUSED = 1, PLAYING = 2, LIFE_LOST = 3, ENEMY_HIT = 4,
            ABORTED = 5, LEVEL_WON = 6;

    /** Lines the game and the stand-ins printed since the start. */
    public static final java.util.List<String> printed = new Vector<String>();

    static {
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                printed.add(event.getMessage());
            }
        });
    }

    public final MIDlet midlet;
    public final DisplayAccess access;

    private Phone() {
        midlet = MIDletBridge.getCurrentMIDlet();
        access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * Starts the MIDlet; the record store (kept in files under user.home) is emptied first
     * unless keepStore.
     */
    public static Phone start(boolean keepStore) {
        if (!keepStore) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        printed.clear();
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "relaxed",
                "--appclasspath", "target/classes", "chix.Chix"});
        return new Phone();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /** Ends a game still running, so that its thread does not outlive the test. */
    public void stop() throws Exception {
        if (MIDletBridge.getMIDletContext(midlet) == null) {
            return;
        }
        Displayable current = current();
        if (current != null && current.getClass().getName().equals("unnamed.QixCanvas")) {
            set(current, "running", Boolean.FALSE);
        }
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the screen shown is of the class named (simple name) and returns it. */
    public Displayable waitFor(final String name) throws Exception {
        until("screen " + name, new Callable<Boolean>() {
            public Boolean call() {
                return current() != null && current().getClass().getName().endsWith(name);
            }
        });
        return current();
    }

    /** Waits until the shown Form has this title. */
    public Form waitForForm(final String title) throws Exception {
        until("form " + title, new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof Form && title.equals(current().getTitle());
            }
        });
        return (Form) current();
    }

    public static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    public void key(int code) throws Exception {
        access.keyPressed(code);
        access.keyReleased(code);
        sync();
    }

    /** Waits until the events sent so far have been handled. */
    public void sync() throws Exception {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        assertTrue("events handled", done.await(8, java.util.concurrent.TimeUnit.SECONDS));
    }

    /** From the title, opens the menu and picks its entry. */
    public void menu(int entry) throws Exception {
        waitFor("TitleCanvas");
        key(KEY_ANY);
        List menu = (List) waitFor("List");
        menu.setSelectedIndex(entry, true);
        access.commandAction(List.SELECT_COMMAND, menu);
    }

    /** Presses the command with this label on the screen shown. */
    public void command(String label) throws Exception {
        Displayable screen = current();
        Vector commands = (Vector) invoke(screen, Displayable.class, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                access.commandAction(command, screen);
                return;
            }
        }
        fail("no command " + label + " on " + screen);
    }

    /** The text of the form's items. */
    public static String text(Form form) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    /** New Game from the title: returns the game canvas. */
    public Object newGame() throws Exception {
        menu(0);
        return waitFor("QixCanvas");
    }

    /** Ends the 3 seconds of the start phase now and waits for play. */
    public static void play(Object game) throws Exception {
        skipWait(game, 3100);
        waitState(game, PLAYING);
    }

    /** Moves the game's phase clock back, as if that much time had passed. */
    public static void skipWait(Object game, long ms) throws Exception {
        set(game, "stateStartTime", Long.valueOf(System.currentTimeMillis() - ms));
    }

    public static void waitState(final Object game, final int state) throws Exception {
        until("state " + state, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Number) get(game, "state")).intValue() == state;
            }
        });
    }

    /** Holds the key until the cursor stands at (x, y). */
    public void moveTo(final Object game, int key, final int x, final int y) throws Exception {
        access.keyPressed(key);
        until("cursor at " + x + "," + y, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object cursor = get(game, "cursor");
                return ((Integer) get(cursor, "posX")) == x && ((Integer) get(cursor, "posY")) == y;
            }
        });
        access.keyReleased(key);
        sync();
    }

    /** Keeps the cube at (x, y) until the game's state becomes state. */
    public static void cubeAt(final Object game, final int x, final int y, final int state)
            throws Exception {
        until("cube hit", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                placeCube(game, x, y);
                return ((Number) get(game, "state")).intValue() == state;
            }
        });
    }

    public static void placeCube(Object game, int x, int y) throws Exception {
        Object qix = get(game, "qix");
        set(qix, "posX", Integer.valueOf(x));
        set(qix, "posY", Integer.valueOf(y));
    }

    /**
     * Puts the first walker beside the cursor, one step away on either side in turn, until it
     * meets the cursor and the state becomes ENEMY_HIT.
     */
    public static void walkerMeets(final Object game) throws Exception {
        set(game, "enemyCount", Byte.valueOf((byte) 1));
        final Object walker = ((Object[]) get(game, "enemies"))[0];
        final Object cursor = get(game, "cursor");
        final int[] tries = {0};
        until("walker hit", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int block = ((Integer) get(cursor, "posX")) & ~1;
                set(walker, "posX", Integer.valueOf(tries[0]++ % 2 == 0 ? block - 1 : block + 2));
                set(walker, "posY", get(cursor, "posY"));
                return ((Number) get(game, "state")).intValue() == ENEMY_HIT;
            }
        });
    }

    public static int cell(Object game, int x, int y) throws Exception {
        return ((byte[]) get(game, "grid"))[x + y * QixCanvas.GRID_WIDTH];
    }

    public static int count(Object game, int cell) throws Exception {
        byte[] grid = (byte[]) get(game, "grid");
        int n = 0;
        for (int i = 0; i < grid.length; i++) {
            if (grid[i] == cell) {
                n++;
            }
        }
        return n;
    }

    public static boolean printedLine(String start) {
        for (String line : new ArrayList<String>(printed)) {
            if (line.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    public static String record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("Chix", false);
        String value = new String(store.getRecord(id));
        store.closeRecordStore();
        return value;
    }

    public static void record(int id, String value) throws Exception {
        RecordStore store = RecordStore.openRecordStore("Chix", false);
        store.setRecord(id, value.getBytes(), 0, value.length());
        store.closeRecordStore();
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Field field(Class type, String name) throws Exception {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object invoke(Object target, Class type, String name) throws Exception {
        java.lang.reflect.Method method = type.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    public static void assertState(Object game, int state) throws Exception {
        assertTrue("state " + get(game, "state") + ", expected " + state,
                ((Number) get(game, "state")).intValue() == state);
    }
}
