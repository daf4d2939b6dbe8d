import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the game's .tmr files. A .tmr file is a DataOutputStream stream read in order: a table is
 * an int count and then that many values; an image or music chunk is an int length and then its
 * bytes. A read error is thrown as a RuntimeException.
 */
final class GameResources {
    /** The pitch map's size in pixels, set by GameCanvasBase.initLayout. */
    int mapWidth;
    int mapHeight;
    private DataInputStream input;

    /**
     * Closes any open file and opens name from the root of the classpath.
     */
    void open(String name) {
        release();
        // A missing name is not caught here; the first read then fails on the null stream.
        input = new DataInputStream(getClass().getResourceAsStream(name));
    }

    byte[] readImageBytes() {
        try {
            // A short file makes readFully throw EOFException, which is rethrown as a
            // RuntimeException.
            byte[] data = new byte[input.readInt()];
            input.readFully(data);
            return data;
        } catch (IOException e) {
            // Only the message is kept, not the cause.
            throw new RuntimeException(e.toString());
        }
    }

    int[] readInts() {
        try {
            int[] table = new int[input.readInt()];
            for (int n = 0; n < table.length; n++) {
                table[n] = input.readInt();
            }
            return table;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    short[] readShorts() {
        try {
            short[] table = new short[input.readInt()];
            for (int n = 0; n < table.length; n++) {
                table[n] = input.readShort();
            }
            return table;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    byte[] readByteTable() {
        try {
            byte[] table = new byte[input.readInt()];
            input.readFully(table);
            return table;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    String[] readStrings() {
        try {
            String[] table = new String[input.readInt()];
            for (int n = 0; n < table.length; n++) {
                table[n] = input.readUTF();
            }
            return table;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * This is the same stream the read methods use, so reading through it moves their position
     * too.
     */
    DataInputStream openStream() {
        return input;
    }

    void closeStream(DataInputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Closes the open file.
     */
    void release() {
        if (input != null) {
            closeStream(input);
            input = null;
        }
    }

    /**
     * Sleeps the game thread ms milliseconds; 0 only yields.
     */
    void pause(long ms) {
        if (ms == 0L) {
            Thread.yield();
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
