/*
 * Checks QixEngine's integer sine, where 1024 is a full turn and 65536 is one, and its search for
 * a free start cell.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QixEngineTest {

    @Test
    public void sineMirrorsTheQuarterTableOverTheFourQuadrants() {
        QixEngine qix = new QixEngine();
        // A quarter turn, 256, gives exactly 65536. The loop checks that the second quadrant
        // mirrors the first and the other half mirrors it with the sign turned.
        assertEquals(65536, qix.sine(256));
        assertEquals(63160, qix.sine(300));
        assertEquals(401, qix.sine(511));
        for (int angle = 0; angle <= 256; angle++) {
            assertEquals(qix.sine(angle), qix.sine(512 - angle));
            assertEquals(-qix.sine(angle), qix.sine((512 + angle) % 1024));
            assertEquals(-qix.sine(angle), qix.sine((1024 - angle) % 1024));
        }
    }

    @Test
    public void seedPositionMovesTheCubeOffAnOccupiedCell() {
        QixEngine qix = new QixEngine();
        // The map is 66 cells wide and 67 rows high.
        byte[] map = new byte[66 * 67];
        // the cube starts at (24, 24); every other cell, (0, 0) too, is free
        map[24 + 24 * 66] = 1;
        qix.seedPosition(map);
        assertEquals(0, map[qix.getPosX() + qix.getPosY() * 66]);
    }
}
