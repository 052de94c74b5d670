package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * A class that provides easy access to the game's high scores.  It provides
 * a 10 score list of names and their scores which are stored in a record
 * store.
 */
public class HighScores {
    /**
     * The name of the RecordStore
     */
    private static final String STORE_NAME = "Chix";
    /**
     * This is the number of entries to maintain in the table
     */
    private static final int MAX_ENTRIES = 10;
    /**
     * A handle to the record store
     */
    private RecordStore store = null;

    /**
     * Open the highscores
     */
    public HighScores() {
        try {
            // open the store
            store = RecordStore.openRecordStore(STORE_NAME, true);

            // if no records, insert empties
            if( store.getNumRecords() == 0 ) {
                // Record IDs follow insertion order, starting at 1. Score i sits at ID 2i+1 and
                // name i at ID 2i+2 (IDs 1..20), so these calls must stay paired, score first.
                addRecord("0");
                addRecord("No one");
                addRecord("0");
                addRecord("No one");
                addRecord("0");
                addRecord("No one");
                addRecord("0");
                addRecord("No one");
                addRecord("0");
                addRecord("No one");
                addRecord("0");
                addRecord("No one");
                addRecord("0");
                addRecord("No one");
                addRecord("0");
                addRecord("No one");
                addRecord("0");
                addRecord("No one");
                addRecord("0");
                addRecord("No one");

                // records 21 and 22: stored level and one more value
                addRecord("0");
                // ID 21 holds the stored level read by getStoredLevel. ID 22 is not read by this
                // class.
                addRecord("0");

                // records 23 and 24: flags for sound and vibration
                addRecord("1");
                // IDs 23 and 24, which GameContext reads as the sound and vibration flags. Both
                // default to on.
                addRecord("1");

            }

        }
        catch( Exception ex ) {
            System.out.println( ex.toString() );
        }
    }

    /**
     * Adds a record -- used by the constructor only.
     */
    private void addRecord( final String s ) {
        final byte[] b = s.getBytes();
        try {
            store.addRecord(b, 0, b.length);
        }
        catch( Exception ex ) {
            System.err.println(ex.toString());
        }
    }

    /**
     * Modify a record
     *
     * @param i the record number
     * @param s the new value
     */
    public void setRecord( final int i, final String s ) {
        final byte[] b = s.getBytes();
        try {
            store.setRecord(i, b, 0, b.length);
        }
        catch( Exception ex ) {
            System.err.println(ex.toString());
        }
    }

    /**
     * Fetches a record
     *
     * @param i the index of the item to fetch
     * @return the content of the record as a string
     */
    public String readRecord( final int i ) {
        // A record longer than 30 bytes, or any read error, gives an empty string here. Callers
        // that parse it as a number then throw NumberFormatException.
        final byte[] b = new byte[ 30 ];
        int l = 0;
        try {
            l = store.getRecord(i, b, 0);
        }
        catch( Exception ex ) {
            System.err.println("read record " + i + " " + ex.toString());
        }
        return new String(b, 0, l);
    }

    /**
     * Close the record store
     */
    public void close() {
        try {
            store.closeRecordStore();
        }
        catch( Exception ex ) {
            System.err.println(ex.toString());
        }
    }

    /**
     * See if the current score is eligible to be on the high score list
     * @return true if the score qualifies
     */
    public boolean qualifies( final int score ) {

        // determine position
        if( findRank(score) != -1 ) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * See where the current score lands on the hiscores
     * @return the index (0 to 9) where the new score would go.  -1 if it
     * doesn't qualify
     */
    public int findRank( final int score ) {
        for( int i = 0; i < MAX_ENTRIES; i++ ) {
            // check score
            final int scoreTmp = Integer.valueOf( getScore(i) ).intValue();

            // if better score is found
            if( score > scoreTmp ) {
                // Strict comparison: a score equal to an entry ranks below it, and one tying the
                // last entry does not qualify.
                return i;
            }
        }

        // no match
        return -1;
    }

    /**
     * Insert a new record into the high score table
     */
    public void insert( final String name, final int score ) {

        // determine position
        int insertPos = findRank(score);
        if( insertPos == -1 ) {
            return;
        }

        // percolate the scores down
        for( int i = MAX_ENTRIES - 1; i > insertPos; i-- ) {
            // Copies from the bottom up, so each entry is moved before it is overwritten. The last
            // entry falls off.
            setScore(i, Integer.valueOf( getScore(i - 1) ).intValue());
            setName(i, getName(i - 1));
        }

        // now insert new record
        setScore(insertPos, score);
        setName(insertPos, name);
    }

    /**
     * Get high level
     * @return the highest level obtained
     */
    public byte getStoredLevel() {
        return Integer.valueOf( readRecord(MAX_ENTRIES*2 + 1) ).byteValue();
    }

    /**
     * Get a score
     * @param index index of the element
     * @return the score as a string
     */
    public String getScore( final int index ) {
        return readRecord(index*2 + 1);
    }

    /**
     * Get a name
     * @param index index of the element
     * @return the name
     */
    public String getName( final int index ) {
        return readRecord(index*2 + 2);
    }

    /**
     * Set the highest level obtained
     * @param newLevel new high level
     */
    public void setStoredLevel( final byte newLevel ) {
        // This only ever raises the stored level.
        if( newLevel > getStoredLevel() ) {
            setRecord(MAX_ENTRIES * 2 + 1, String.valueOf(newLevel));
        }
    }

    /**
     * Set the score
     * @param index index of the element
     * @param value score
     */
    public void setScore( final int index, final int value ) {
        setRecord(1+index*2, String.valueOf(value));
    }

    /**
     * Set the name
     * @param index index of the element
     * @param value name
     */
    public void setName( final int index, final String value ) {
        setRecord(2+index*2, value);
    }

    /**
     * Read a flag record
     * @param index record number
     * @return true if the record holds 1
     */
    public boolean isFlagSet( final int index ) {
        final String content = readRecord(index);
        // Any value other than "1" is false, and non-numeric content throws NumberFormatException.
        if( Integer.valueOf(content).intValue() == 1 ) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Set the flag
     * @param index index
     * @param flag value
     */
    public void setFlag( final int index, final boolean flag ) {
        if( flag ) {
            setRecord(index, "1");
        }
        else {
            setRecord(index, "0");
        }
    }
}
