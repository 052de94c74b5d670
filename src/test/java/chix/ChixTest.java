/*
 * Drives the game MIDlet in the headless emulator through Phone, the way a player would, and
 * checks its menus, forms and record store. Each test starts the MIDlet with Phone.start, usually
 * on an emptied store, and the @After method stops any game canvas still running. Scores and names
 * sit in the "Chix" store as pairs: odd ids 1 to 19 hold the scores and even ids 2 to 20 hold the
 * names. Ids 21 and 22 hold level values, and ids 23 and 24 hold the two options.
 */
package chix;

import static chix.Phone.get;
import static chix.Phone.record;
import static chix.Phone.set;
import static chix.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The MIDlet's screens: start, menu, level choice, options, scores, help, about, exit, progress
 * and the end of a game.
 */
public class ChixTest {

    /**
     * The phone of the running test; tests that restart the MIDlet replace it, so stopGame acts on
     * the last start.
     */
    private Phone phone;

    @After
    public void stopGame() throws Exception {
        // Clears the canvas's running flag only when the MIDlet still has a context and the game
        // canvas is shown, so its thread ends with the test.
        phone.stop();
    }

    @Test
    public void startShowsSplashThenTitleAndAKeyOpensTheMenu() throws Exception {
        phone = Phone.start(false);
        phone.waitFor("SplashCanvas");
        phone.waitFor("TitleCanvas");
        // key sends a press and a release, then waits until the display has handled both.
        phone.key(Phone.KEY_ANY);
        List menu = (List) phone.waitFor("List");
        // menu(int) picks by index, so the other tests rely on this order: 1 Level, 2 Options, 4
        // Help, 5 About, 6 Exit.
        String[] entries = {"New Game", "Level", "Options", "Scores", "Help", "About", "Exit"};
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], menu.getString(i));
        }
    }

    @Test
    public void gameEndedByTheRightSoftKeyEntersAQualifyingScoreAndKeepsTheLevel()
            throws Exception {
        phone = Phone.start(false);
        Object game = phone.newGame();
        // play moves the phase clock back 3100 ms, which ends the 3-second start phase at once.
        Phone.play(game);
        set(game, "score", Integer.valueOf(500));
        set(game, "level", Byte.valueOf((byte) 5));

        phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(game, Phone.ABORTED);
        // The abort phase is timed from when ABORTED is seen; it is not skipped here, so the Game
        // Over form must take more than 2.5 s to appear.
        long aborted = System.currentTimeMillis();
        Form over = phone.waitForForm("ChristmasChix");
        assertTrue(System.currentTimeMillis() - aborted > 2500);
        assertTrue(text(over).contains("Game Over"));
        // The level reached, 5, is written to both level records and to the MIDlet, so the next
        // New Game starts there.
        assertEquals("5", record(21));
        assertEquals("5", record(22));
        assertEquals(Byte.valueOf((byte) 5), get(phone.midlet, "level"));

        phone.command("Ok");
        // The name-entry form's title is not known, so the test waits for any change of screen;
        // its item 1 is the name field.
        Phone.until("name entry", () -> phone.current() != over);
        TextField name = (TextField) ((Form) phone.current()).get(1);
        name.setString("anna");
        phone.command("Ok");
        Form scores = phone.waitForForm("High Scores");
        // Each line starts with a four-character rank such as " 1. ", so characters 4 to 12 are
        // "anna-500\n".
        assertEquals("anna-500\n", text(scores).substring(4, 13));
        assertEquals("anna", record(2));
        phone.command("Back");
        phone.waitFor("TitleCanvas");
    }

    @Test
    public void scoresListsTenEntriesAndAScoreEqualToTheLastDoesNotQualify() throws Exception {
        phone = Phone.start(false);
        Object game = phone.newGame();
        for (int i = 0; i < 10; i++) {
            // Ten scores from 100 down to 10; a new score of 10 only ties the last, so Ok on Game
            // Over leads straight to the table with no name entry.
            record(2 * i + 1, String.valueOf(100 - 10 * i));
            record(2 * i + 2, "p" + i);
        }
        Phone.play(game);
        set(game, "score", Integer.valueOf(10));
        phone.key(Phone.SOFT_RIGHT);
        phone.waitForForm("ChristmasChix");
        phone.command("Ok");
        Form scores = phone.waitForForm("High Scores");
        // Ranks below ten are padded to four characters, while "10." is followed directly by the
        // name.
        assertEquals(" 1. p0-100\n 2. p1-90\n 3. p2-80\n 4. p3-70\n 5. p4-60\n 6. p5-50\n"
                + " 7. p6-40\n 8. p7-30\n 9. p8-20\n10.p9-10\n", text(scores));
    }

    @Test
    public void levelShowsANoticeUntilALevelIsReachedThenAGaugeThatSetsNewGamesLevel()
            throws Exception {
        phone = Phone.start(false);
        phone.menu(1);
        Form notice = phone.waitForForm("ChristmasChix");
        // With an empty store the Level entry shows a notice and not a gauge.
        assertTrue(text(notice).contains("first level"));
        phone.command("Back");

        record(21, "15");
        record(22, "12");
        // Keeping the store lets the new start read the two level records written just before.
        phone = Phone.start(true);
        phone.menu(1);
        Form choice = phone.waitForForm("ChristmasChix");
        Gauge gauge = (Gauge) choice.get(1);
        // The gauge's maximum comes from record 21 and its value from record 22; choosing 14 and
        // pressing Ok sets the level of the next game.
        assertEquals(15, gauge.getMaxValue());
        assertEquals(12, gauge.getValue());
        gauge.setValue(14);
        phone.command("Ok");
        Object game = phone.newGame();
        assertEquals(Byte.valueOf((byte) 14), get(game, "level"));
    }

    @Test
    public void optionsOffSilenceSoundAndVibraAndAreReadAtTheNextStart() throws Exception {
        phone = Phone.start(false);
        phone.menu(2);
        // Index 1 in each choice group turns that option off, and Ok stores "0" in records 23 and
        // 24.
        Form options = phone.waitForForm("Options");
        ((ChoiceGroup) options.get(0)).setSelectedIndex(1, true);
        ((ChoiceGroup) options.get(1)).setSelectedIndex(1, true);
        phone.command("Ok");
        assertEquals("0", record(23));
        assertEquals("0", record(24));

        Object game = phone.newGame();
        Phone.play(game);
        // A walker hit would play a sound and vibrate; the printed log, cleared at each start,
        // shows neither.
        Phone.walkerMeets(game);
        Phone.skipWait(game, 3100);
        Phone.waitState(game, Phone.PLAYING);
        assertFalse(Phone.printedLine("Sound.play"));
        assertFalse(Phone.printedLine("DeviceControl.startVibra"));

        phone.stop();
        // The options form shows index 1 again after a restart, so it was filled from the stored
        // records.
        phone = Phone.start(true);
        phone.menu(2);
        options = phone.waitForForm("Options");
        assertEquals(1, ((ChoiceGroup) options.get(0)).getSelectedIndex());
        assertEquals(1, ((ChoiceGroup) options.get(1)).getSelectedIndex());
    }

    @Test
    public void helpAndAboutShowTheirTextsAndBackReturnsToTheTitle() throws Exception {
        phone = Phone.start(false);
        phone.menu(4);
        assertTrue(text(phone.waitForForm("Help")).contains("reveal the hidden pictures"));
        phone.command("Back");
        phone.menu(5);
        // Back leads to the title each time, which menu needs because it first waits for
        // TitleCanvas.
        assertTrue(text(phone.waitForForm("About")).contains("Coding"));
        phone.command("Back");
        phone.waitFor("TitleCanvas");
    }

    @Test
    public void exitReleasesTheSoundsAndDestroysTheMidlet() throws Exception {
        phone = Phone.start(false);
        // The class is looked up through the MIDlet's class loader, so the singleton read is the
        // one the running game uses.
        Object context = Class.forName("unnamed.GameContext", true,
                phone.midlet.getClass().getClassLoader()).getMethod("getInstance").invoke(null);
        phone.menu(6);
        // The MIDlet's context is gone once Exit has destroyed it; only then is the sound field
        // checked.
        Phone.until("destroyed", () -> MIDletBridge.getMIDletContext(phone.midlet) == null);
        assertNull(get(context, "hitSound"));
    }

    @Test
    public void aNewStartBeginsAtTheLevelReached() throws Exception {
        phone = Phone.start(false);
        record(21, "7");
        record(22, "7");
        // The values written before this restart act as the level reached and chosen, so New Game
        // begins at 7.
        phone = Phone.start(true);
        Object game = phone.newGame();
        assertEquals(Byte.valueOf((byte) 7), get(game, "level"));
    }
}
