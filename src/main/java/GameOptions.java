import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's settings, and the saved record: one record in one record store.
 */
final class GameOptions {
    static byte[] saveData;
    static boolean soundOn = true;
    static boolean shortMatches;
    static boolean inMatch;

    /**
     * true writes saveData as the record, adding it the first time; false reads the record into
     * saveData. Returns whether the record was written or read: false where there is none yet.
     */
    static boolean writeRecord(boolean save) {
        RecordStore store = null;
        try {
            // true creates the store if it does not exist.
            store = RecordStore.openRecordStore("USoccer", true);
            if (save) {
                // In a new store the first added record gets id 1, which setRecord and getRecord
                // use.
                if (store.getNumRecords() == 0) {
                    // saveData must be set before saving.
                    store.addRecord(saveData, 0, saveData.length);
                } else {
                    store.setRecord(1, saveData, 0, saveData.length);
                }
                return true;
            }
            if (store.getNumRecords() == 0) {
                return false;
            }
            saveData = store.getRecord(1);
            return true;
        } catch (RecordStoreException e) {
            // A store error reads as false, the same as no record.
            return false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }
}
