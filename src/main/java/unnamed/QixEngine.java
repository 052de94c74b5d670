package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class for Qix engine
 */
public class QixEngine {

    private static final int MARGIN = 2;
    private static final int TICK_MS = 70;
    /**
     * The number of segments defining the Qix
     */
    private static final byte SEGMENT_COUNT = 45;
    /**
     * Whether a segment touched a stix line since the last check
     */
    private boolean hitDetected;
    /**
     * The segments defining the Qix
     */
    private FixedVector[] segments;
    /**
     * X direction
     */
    private int dirX;
    /**
     * Y direction
     */
    private int dirY;
    /**
     * Tile images
     */
    private Image[] tileImages;
    /**
     * The X rotation angle. In the range [0,1024).  To normalize to [0,2*PI),
     * divide by 1024.0 and multiply by 2*PI
     */
    private int angleX;
    /**
     * The Y rotation angle. In the range [0,1024).  To normalize to [0,2*PI),
     * divide by 1024.0 and multiply by 2*PI
     */
    private int angleY;
    /**
     * The Z rotation angle. In the range [0,1024).  To normalize to [0,2*PI),
     * divide by 1024.0 and multiply by 2*PI
     */
    private int angleZ;
    /**
     * The angle increment for the X rotation
     */
    private int deltaX;
    /**
     * The angle increment for the Y rotation
     */
    private int deltaY;
    /**
     * The angle increment for the Z rotation
     */
    private int deltaZ;
    /**
     * Minimum X location
     */
    public int minX;
    /**
     * Minimum Y location
     */
    public int minY;
    /**
     * Maximum X location
     */
    public int maxX;
    /**
     * Maximum Y location
     */
    public int maxY;
    /**
     * Scale factor of the Qix (fixed point)
     */
    private long scale;
    /**
     * The random number generator
     */
    private Random rng;
    /**
     * The combined rotation and scale matrix
     */
    private long[][] rotationMatrix;
    /**
     * Scratch matrix
     */
    private long[][] scratchMatrix;
    /**
     * Scratch matrix
     */
    private long[][] intermediateMatrix;

    // position of the Qix
    /**
     * The x position of the Qix on the map
     */
    private int posX;
    /**
     * The y position of the Qix on the map
     */
    private int posY;

    /**
     * Quarter-wave sine table in 16.16 fixed point, indexed by angle in
     * 1024ths of a full circle
     */
    private int[] sineTable = {0, 401, 804, 1205, 1608, 2009, 2411, 2813,
                               3215, 3616, 4018, 4419, 4820, 5221,
                               5622, 6022, 6423, 6823, 7223, 7622,
                               8022, 8420, 8819, 9217, 9615, 10013,
                               10410, 10807, 11203, 11599, 11994, 12390,
                               12785, 13179, 13572, 13966, 14358, 14750,
                               15141, 15533, 15923, 16312, 16702, 17090,
                               17478, 17866, 18252, 18638, 19023, 19408,
                               19791, 20174, 20557, 20938, 21319, 21698,
                               22077, 22456, 22833, 23209, 23585, 23960,
                               24333, 24706, 25078, 25449, 25820, 26189,
                               26557, 26924, 27290, 27655, 28019, 28382,
                               28744, 29105, 29465, 29823, 30180, 30537,
                               30892, 31246, 31599, 31951, 32301, 32650,
                               32998, 33346, 33691, 34035, 34378, 34720,
                               35060, 35400, 35737, 36073, 36409, 36742,
                               37075, 37406, 37735, 38063, 38389, 38714,
                               39038, 39360, 39682, 40001, 40319, 40634,
                               40949, 41262, 41574, 41884, 42193, 42500,
                               42805, 43108, 43411, 43711, 44010, 44307,
                               44603, 44896, 45189, 45479, 45767, 46054,
                               46339, 46623, 46905, 47185, 47463, 47739,
                               48014, 48286, 48558, 48826, 49094, 49359,
                               49623, 49885, 50144, 50402, 50659, 50912,
                               51165, 51415, 51663, 51910, 52154, 52397,
                               52637, 52876, 53112, 53347, 53580, 53810,
                               54038, 54265, 54489, 54712, 54932, 55150,
                               55367, 55581, 55793, 56002, 56210, 56416,
                               56620, 56821, 57020, 57217, 57413, 57605,
                               57796, 57984, 58170, 58354, 58537, 58716,
                               58894, 59069, 59242, 59413, 59581, 59748,
                               59912, 60073, 60233, 60391, 60545, 60699,
                               60849, 60997, 61143, 61287, 61427, 61566,
                               61703, 61838, 61969, 62099, 62226, 62351,
                               62474, 62595, 62713, 62828, 62941, 63052,
                               63160, 63266, 63370, 63471, 63570, 63667,
                               63760, 63852, 63942, 64029, 64113, 64195,
                               64275, 64352, 64427, 64500, 64569, 64637,
                               64702, 64764, 64825, 64882, 64938, 64991,
                               65041, 65090, 65135, 65178, 65219, 65257,
                               65293, 65326, 65357, 65385, 65411, 65434,
                               65455, 65474, 65490, 65503, 65514, 65523,
                               65529, 65533, 65536};

    /**
     * Construct the Qix
     */
    public QixEngine() {

        posY = 24;
        posX = 24;

        // field for matrix rotation
        rotationMatrix = new long[3][3];

        // scratch matrix
        scratchMatrix = new long[3][3];

        // scratch matrix2
        intermediateMatrix = new long[3][3];

        // create rng
        rng = new Random();

        // load up resources
        tileImages = new Image[2];
        try {
            // A failed load leaves that slot null. Drawing uses slot 0 for the edge points and
            // slot 1 for the center point.
            tileImages[0] = Image.createImage(GameContext.RES_PATH + "metal.png");
            tileImages[1] = Image.createImage(GameContext.RES_PATH + "green.png");
        }
        catch( Exception e ) {
        }

        // the segments of the qix
        segments = new FixedVector[SEGMENT_COUNT];

        // seed the segments
        int nextInc = 0;

        // left side
        for( int y = -2; y <= 2; y++ ) {
            // Twelve loops place 44 points on the edges of a cube with corners at ±2, each corner
            // once, plus the center as the 45th. The total must equal SEGMENT_COUNT, or the array
            // overflows or keeps a null slot.
            segments[nextInc++] = new FixedVector(y, -2, -2, (byte) 0);
        }

        // right side
        for( int y = -2; y <= 2; y++ ) {
            segments[nextInc++] = new FixedVector(y, 2, -2, (byte) 0);
        }

        // bottom side
        for( int x = -1; x <= 1; x++ ) {
            segments[nextInc++] = new FixedVector(-2, x, -2, (byte) 0);
        }

        // top side
        for( int x = -1; x <= 1; x++ ) {
            segments[nextInc++] = new FixedVector(2, x, -2, (byte) 0);
        }

        // left side
        for( int y = -2; y <= 2; y++ ) {
            segments[nextInc++] = new FixedVector(y, -2, 2, (byte) 0);
        }

        // right side
        for( int y = -2; y <= 2; y++ ) {
            segments[nextInc++] = new FixedVector(y, 2, 2, (byte) 0);
        }

        // bottom side
        for( int x = -1; x <= 1; x++ ) {
            segments[nextInc++] = new FixedVector(-2, x, 2, (byte) 0);
        }

        // top side
        for( int x = -1; x <= 1; x++ ) {
            segments[nextInc++] = new FixedVector(2, x, 2, (byte) 0);
        }

        // left back
        for( int x = -1; x <= 1; x++ ) {
            segments[nextInc++] = new FixedVector(-2, -2, x, (byte) 0);
        }

        // right back
        for( int x = -1; x <= 1; x++ ) {
            segments[nextInc++] = new FixedVector(-2, 2, x, (byte) 0);
        }

        // left front
        for( int x = -1; x <= 1; x++ ) {
            segments[nextInc++] = new FixedVector(2, -2, x, (byte) 0);
        }

        // right front
        for( int x = -1; x <= 1; x++ ) {
            segments[nextInc++] = new FixedVector(2, 2, x, (byte) 0);
        }

        // center
        segments[nextInc] = new FixedVector(0, 0, 0, (byte) 1);

        // initial scale
        scale = FixedMath.makeFixed(1, 0, 5000);

        // the deltas for rotation
        deltaX = randomStep();
        deltaY = randomStep();
        deltaZ = randomStep();

        // rotation angles
        angleX = angleY = angleZ = 0;
    }

    /**
     * Release any internal system resources
     */
    public void release() {
        // After release the engine holds no segments, table or images, so a later draw, advance or
        // sine call on it fails.
        for( int x = 0; x < SEGMENT_COUNT; x++ ) {
            segments[x] = null;
        }
        segments = null;
        rng = null;
        sineTable = null;
        tileImages[1] = tileImages[0] = null;

        rotationMatrix = scratchMatrix = intermediateMatrix = null;
        System.gc();
    }

    /**
     * Get a random step increment
     */
    private int randomStep() {
        // random small angle change
        return (Math.abs(rng.nextInt()) % 100) / 20;
    }

    /**
     * Random change in direction
     *
     * @param gen Random number generator
     * @return next direction
     */
    private int randomDirection(final Random gen) {
        // random part from -2 to 2, excluding 0
        int direction = 1;
        // The remainder can be -1, 0 or 1, hence the abs before comparing. This only picks the
        // sign.
        if( Math.abs(gen.nextInt() % 2) == 0 ) {
            direction = 1;
        }
        else {
            direction = -1;
        }

        // (nextInt() % 2) + 1 is 0, 1 or 2, so the product lies in -2..2. The zero case is bumped
        // to +1 below, which makes +1 the most frequent step.
        direction = direction * Math.abs((gen.nextInt() % 2) + 1);
        if( direction == 0 ) {
            direction++;
        }

        return direction;
    }

    /**
     * Place the Qix on a free map cell and choose a new direction
     *
     * @param block Map area
     */
    public void seedPosition(final byte[] block) {
        // get new position
        int x = 0;
        // The Qix is always moved, and moved again while it lands on an occupied cell.
        int y = 0;

        // pick a random location to put the thing
        do {
            // The map is 66 columns by 67 rows, indexed x + y*66. The remainders keep x in 0..65
            // and y in 0..66.
            x = posX = Math.abs(rng.nextInt() % QixCanvas.GRID_WIDTH);
            y = posY = Math.abs(rng.nextInt() % QixCanvas.GRID_HEIGHT);
        } while( block[x + (y * QixCanvas.GRID_WIDTH)] != 0 );

        // choose a direction
        dirX = randomDirection(rng);
        dirY = randomDirection(rng);
    }

    /**
     * Move the Qix across the map and advance its rotation
     *
     * @param block    Map area, or null to only keep within the map bounds
     * @param skipTurn Do not move this turn
     */
    public void advance(final byte[] block, final boolean skipTurn) {
        if( !skipTurn ) {
            if( block == null ) {
                // Reroll until the next step stays inside the 66 by 67 map. Each reroll also picks
                // new spin rates from randomStep.
                while( (posX + dirX < 0) || (posX + dirX >= QixCanvas.GRID_WIDTH) ||
                       (posY + dirY < 0) || (posY + dirY >= QixCanvas.GRID_HEIGHT) ) {
                    // choose a new direction
                    dirX = randomDirection(rng);
                    dirY = randomDirection(rng);
                    deltaX = randomStep();
                    deltaY = randomStep();
                    deltaZ = randomStep();
                }
                posX += dirX;
                posY += dirY;
            }
            else {
                // count the seed tries
                int tries = 10000;
                // Same rule as the null case, but the target cell must also hold 0. The bounds
                // tests come first, so the array index is only computed for cells inside the map.
                while( (posX + dirX < 0) || (posX + dirX >= QixCanvas.GRID_WIDTH) ||
                       (posY + dirY < 0) || (posY + dirY >= QixCanvas.GRID_HEIGHT) ||
                       block[(posX + dirX) + ((posY + dirY) * QixCanvas.GRID_WIDTH)] !=
                       0 ) {
                    // choose a new direction
                    dirX = randomDirection(rng);
                    dirY = randomDirection(rng);
                    deltaX = randomStep();
                    deltaY = randomStep();
                    deltaZ = randomStep();

                    // After 10000 rejected directions the Qix is relocated by seedPosition. The
                    // counter is not reset, so every later rejection in this call relocates again.
                    tries--;
                    if( tries < 0 ) {
                        seedPosition(block);
                    }
                }
                posX += dirX;
                posY += dirY;
            }
        }

        // advance the object
        angleX = (angleX + deltaX) % 1024;
        angleY = (angleY + deltaY) % 1024;
        angleZ = (angleZ + deltaZ) % 1024;
    }

    /**
     * Calculate the sine of the integer angle (fixed point), using precomputed
     * sine table
     *
     * @param angle angle to get the sine of (0-1023)
     */
    public long sine(final int angle) {
        // Angle is in 1024ths of a turn and must be 0..1023. The 257-entry table covers a quarter
        // turn, and entry 256 is 65536 (1.0). Other quadrants mirror or negate it, e.g. sine(768)
        // = -sineTable[256] = -1.0.
        if( angle < 256 ) {
            return sineTable[angle];
        }
        else if( angle < 512 ) {
            // Mirrors about index 256: angle 256 reads entry 256, and angle 511 reads entry 1.
            return sineTable[512 - angle];
        }
        else if( angle < 768 ) {
            return -sineTable[angle - 512];
        }
        else {
            return -sineTable[1024 - angle];
        }
    }

    /**
     * Draw the Qix and check whether it touches a stix line
     *
     * @param gc    The Graphics object to draw with
     * @param block Map area
     */
    public void draw(final Graphics gc, final byte[] block) {
        /**
         * One in fixed point
         */
        long one = FixedMath.makeFixed(1, 1, 0);

        // did we hit
        hitDetected = false;

        // the rotation angles
        long sx = sine(angleX);
        long sy = sine(angleY);
        long sz = sine(angleZ);
        // Cosine is the sine a quarter turn (256 units) ahead. The modulo keeps the index inside
        // 0..1023.
        long cx = sine((angleX + 256) % 1024);
        long cy = sine((angleY + 256) % 1024);
        long cz = sine((angleZ + 256) % 1024);

        // reset min/max
        maxY = 0;
        // Start inverted, with min at the map size and max at 0, so the drawn tile positions pull
        // them in. The public bounds are rebuilt on every draw.
        minY = QixCanvas.GRID_HEIGHT;
        maxX = 0;
        minX = QixCanvas.GRID_WIDTH;

        // the rotation matrices
        long[][] rx = {{one, 0, 0}, {0, cx, -sx}, {0, sx, cx}};
        long[][] ry = {{cy, 0, -sy}, {0, one, 0}, {sy, 0, cy}};
        long[][] rz = {{cz, -sz, 0}, {sz, cz, 0}, {0, 0, one}};

        /*************************************************
         * Scale the segments
         *************************************************/
        // the scale matrix
        long[][] sm = {{scale, 0, 0}, {0, scale, 0}, {0, 0, scale}};

        /*************************************************
         * Rotate segments
         *************************************************/

        // z*y rotation matrices
        for( int r = 0; r < 3; r++ ) {
            for( int c = 0; c < 3; c++ ) {
                // This builds rotationMatrix = Rz*Ry*Rx*S. S is uniform, so the scale could sit
                // anywhere in the product. The three member result arrays are reused every frame.
                scratchMatrix[r][c] =
                    FixedMath.fixedMul(rz[r][0], ry[0][c]) +
                    FixedMath.fixedMul(rz[r][1], ry[1][c]) +
                    FixedMath.fixedMul(rz[r][2], ry[2][c]);
            }
        }

        // (z*y)*x rotation matrices
        for( int r = 0; r < 3; r++ ) {
            for( int c = 0; c < 3; c++ ) {
                intermediateMatrix[r][c] =
                    FixedMath.fixedMul(scratchMatrix[r][0], rx[0][c]) +
                    FixedMath.fixedMul(scratchMatrix[r][1], rx[1][c]) +
                    FixedMath.fixedMul(scratchMatrix[r][2], rx[2][c]);
            }
        }

        // ((z*y)*x)*scale matrices
        for( int r = 0; r < 3; r++ ) {
            for( int c = 0; c < 3; c++ ) {
                rotationMatrix[r][c] =
                    FixedMath.fixedMul(intermediateMatrix[r][0], sm[0][c]) +
                    FixedMath.fixedMul(intermediateMatrix[r][1], sm[1][c]) +
                    FixedMath.fixedMul(intermediateMatrix[r][2], sm[2][c]);
            }
        }

        // transform all the vectors by the rotation matrix
        for( int a = 0; a < SEGMENT_COUNT; a++ ) {
            // calculate the rotated x,y,z
            FixedVector v = segments[a];
            // Column-vector product: the rotated x is row 0 of the matrix dotted with (x, y, z).
            v.dxFixed = FixedMath.fixedMul(v.xFixed, rotationMatrix[0][0]) +
                        FixedMath.fixedMul(v.yFixed, rotationMatrix[0][1]) +
                        FixedMath.fixedMul(v.zFixed, rotationMatrix[0][2]);
            v.dyFixed = FixedMath.fixedMul(v.xFixed, rotationMatrix[1][0]) +
                        FixedMath.fixedMul(v.yFixed, rotationMatrix[1][1]) +
                        FixedMath.fixedMul(v.zFixed, rotationMatrix[1][2]);
            v.dzFixed = FixedMath.fixedMul(v.xFixed, rotationMatrix[2][0]) +
                        FixedMath.fixedMul(v.yFixed, rotationMatrix[2][1]) +
                        FixedMath.fixedMul(v.zFixed, rotationMatrix[2][2]);
        }

        // sort the blocks
        sortSegments();

        // now draw the segments
        for( int i = 0; i < SEGMENT_COUNT; i++ ) {
            // After sortSegments the array is in depth order, so an index does not identify a
            // point. Later tiles overdraw earlier ones. flags selects the entry of tileImages, so
            // it must be 0 or 1.
            FixedVector v = segments[i];

            // adjust for viewing angle
            long newZ = v.dzFixed + FixedMath.makeFixed(1, 2, 0);

            // the perspective scaling
            long fixp = FixedMath.makeFixed(1, 0, 5500) +
                        FixedMath.fixedDiv(newZ, FixedMath.makeFixed(1, 4, 0));
            // This gives fixp = 4*(0.55 + (dz+2)/4) = dz + 4.2. At dz = 0, a point at dx = 1.0
            // lands about 4 pixels from the position. Points with larger z spread wider, so larger
            // z reads as nearer.
            fixp = FixedMath.fixedMul(fixp, FixedMath.makeFixed(1, 4, 0));

            // scale and shift
            int x = FixedMath.fixedToInt(FixedMath.fixedMul(v.dxFixed, fixp)) +
                    posX;
            int y = FixedMath.fixedToInt(FixedMath.fixedMul(v.dyFixed, fixp)) +
                    posY;

            // checkCollision undoes this +4/-1 shift to get back to the projected cell.
            x += 4;
            y -= 1;

            // minx
            if( x < minX ) {
                minX = x;
            }
            // maxX
            if( x > maxX ) {
                maxX = x;
            }

            // minY
            if( y < minY ) {
                minY = y;
            }
            // maxY
            if( y > maxY ) {
                maxY = y;
            }

            // get the image and draw it
            gc.drawImage(tileImages[v.flags], x, y, Graphics.TOP |
                                                    Graphics.LEFT);

            // check hit
            checkCollision(x, y, block);
        }
    }

    /**
     * Check relative to top left corner of tile
     *
     * @param x     X
     * @param y     Y
     * @param block Map area
     */
    private void checkCollision(final int x, final int y,
                                final byte[] block) {
        try {
            // Rebuilds the unshifted projected cell and tests the outline of a box four cells on a
            // side starting there. A cell holding 2 counts as a hit, and the first one found ends
            // the check.
            int minX = x - 4;
            int minY = y + 1;
            int maxX = minX + 4;
            int maxY = minY + 4;

            // check horizontal
            if( minX < 0 ) {
                // A negative left edge is moved to column 1, not 0. The right edge is capped at
                // 64, and columns up to maxX - 1 are scanned.
                minX = 1;
            }
            if( maxX >= 65 ) {
                maxX = 64;
            }
            // A row is scanned only when it is in 1..66, so row 0 is never tested.
            if( (minY > 0) && (minY < QixCanvas.GRID_HEIGHT) ) {
                int offset = minY * QixCanvas.GRID_WIDTH;
                for( int a = minX; a < maxX; a++ ) {
                    if( (a + offset < QixCanvas.GRID_WIDTH * QixCanvas.GRID_HEIGHT) &&
                        block[a + offset] == 2 ) {
                        hitDetected = true;
                        return;
                    }
                }
            }
            if( (maxY > 0) && (maxY < QixCanvas.GRID_HEIGHT) ) {
                int offset = maxY * QixCanvas.GRID_WIDTH;
                for( int a = minX; a < maxX; a++ ) {
                    if( (a + offset < QixCanvas.GRID_WIDTH * QixCanvas.GRID_HEIGHT) &&
                        block[a + offset] == 2 ) {
                        hitDetected = true;
                        return;
                    }
                }
            }

            // check vertical
            minX = x - 4;
            // The vertical edges use columns x-4 and x+1, one column wider than the horizontal
            // scan, over rows minY..maxY-1.
            maxX = minX + 4 + 1;
            if( minY < 0 ) {
                minY = 1;
            }
            if( maxY >= 66 ) {
                maxY = 65;
            }
            if( (minX > 0) && (minX < QixCanvas.GRID_WIDTH) ) {
                int offset = (minY * QixCanvas.GRID_WIDTH) + minX;
                for( int a = minY; a < maxY; a++ ) {
                    if( (offset < QixCanvas.GRID_WIDTH * QixCanvas.GRID_HEIGHT) &&
                        block[offset] == 2 ) {
                        hitDetected = true;
                        return;
                    }

                    // next position
                    offset += QixCanvas.GRID_WIDTH;
                }
            }
            if( (maxX > 0) && (maxX < QixCanvas.GRID_WIDTH) ) {
                int offset = (minY * QixCanvas.GRID_WIDTH) + maxX;
                for( int a = minY; a < maxY; a++ ) {
                    if( (offset < QixCanvas.GRID_WIDTH * QixCanvas.GRID_HEIGHT) &&
                        block[offset] == 2 ) {
                        hitDetected = true;
                        return;
                    }

                    // next position
                    offset += QixCanvas.GRID_WIDTH;
                }
            }
        }
        catch( Exception e ) {
            System.out.println("qix hit error: " + e.toString());
        }
    }

    /**
     * A sort, based on z component going back to front (assuming positive z is
     * forwards)
     */
    private void sortSegments() {
        int i = 0;
        int k = 0;

        try {
            // Selection sort on dzFixed, ascending, so the farthest points are drawn first and
            // nearer ones cover them. An exception leaves the array partly sorted.
            for( i = 0; i < (SEGMENT_COUNT - 1); i++ ) {
                long z = segments[i].dzFixed;
                k = i;

                // check remaining pieces
                for( int j = i + 1; j < SEGMENT_COUNT; j++ ) {
                    if( segments[j].dzFixed < z ) {
                        z = segments[j].dzFixed;
                        k = j;
                    }
                }

                // zap it!
                if( k != i ) {
                    FixedVector w = segments[i];
                    segments[i] = segments[k];
                    segments[k] = w;
                }
            }
        }
        catch( Exception e ) {
        }
    }

    /**
     * Return and clear the hit flag
     *
     * @return true if a hit was detected
     */
    public boolean consumeHit() {
        // draw() also clears the flag at its start, so a hit is only seen if consumed before the
        // next draw.
        final boolean hit = hitDetected;
        hitDetected = false;
        return hit;
    }

    /**
     * @return the x position of the Qix
     */
    public int getPosX() {
        return posX;
    }

    /**
     * @return the y position of the Qix
     */
    public int getPosY() {
        return posY;
    }

    /**
     * Set the scale of the Qix for a level
     *
     * @param level the level
     */
    public void setLevelScale(final int level) {
        // scale = 0.5 * (1 + (level/8)/13), with integer level/8. Levels 0..7 stay at 0.5. Level
        // 16 adds 2/13 * 0.5, giving scale 37807 (about 0.577).
        scale = FixedMath.makeFixed(1, 0, 5000);
        long inc =
            FixedMath.fixedDiv(FixedMath.makeFixed(1, level / 8, 0),
                                       FixedMath.makeFixed(1, 13, 0));
        inc = FixedMath.fixedMul(inc, scale);
        scale += inc;
    }
}
