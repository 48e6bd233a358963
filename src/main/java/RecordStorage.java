/*
 * Saves and loads one byte array per numbered slot in a MIDP record store; each call opens the
 * store by name, works on it and closes it, so the store field holds a store only during a call,
 * and the constructor's name goes unused.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {
    private RecordStore store;

    public RecordStorage(final String name) {
    }

    /**
     * Creates the store if absent and pads it with empty records up to recordId, relying on new
     * records taking the next ids from 1; recordId 0 or below matches nothing and still returns
     * true. data must not be null since its length is read.
     */
    public final boolean writeRecord(final String name, final int recordId, final byte[] data) {
        try {
            this.store = RecordStore.openRecordStore(name, true);
        }
        catch (RecordStoreException ex) {
            this.store = null;
        }
        if (this.store == null) {
            return false;
        }
        boolean saved = true;
        try {
            final int numRecords = this.store.getNumRecords();
            // pad the store with empty records until recordId exists
            if (recordId > numRecords) {
                for (int i = numRecords; i < recordId; ++i) {
                    this.store.addRecord(null, 0, 0);
                }
            }
            for (int j = 1; j <= this.store.getNumRecords(); ++j) {
                if (j == recordId) {
                    this.store.setRecord(j, data, 0, data.length);
                }
            }
        }
        catch (RecordStoreException ex) {
            saved = false;
        }
        try {
            if (this.store != null) {
                this.store.closeRecordStore();
            }
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        return saved;
    }

    /**
     * Returns null when the store is missing, recordId is out of range or reading fails; padding
     * records also come back null, which getRecord gives for a record with no data.
     */
    public final byte[] readRecord(final String name, final int recordId) {
        int found = 0;
        try {
            this.store = RecordStore.openRecordStore(name, false);
        }
        catch (RecordStoreException ex) {
            this.store = null;
        }
        if (this.store == null) {
            return null;
        }
        byte[] record = null;
        try {
            for (int i = 1; i <= this.store.getNumRecords(); ++i) {
                if (i == recordId) {
                    record = this.store.getRecord(i);
                    found = 1;
                }
            }
        }
        catch (RecordStoreException ex) {}
        try {
            if (this.store != null) {
                this.store.closeRecordStore();
            }
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        if (found != 0) {
            return record;
        }
        return null;
    }
}
