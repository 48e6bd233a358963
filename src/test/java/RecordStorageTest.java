/*
 * Checks RecordStorage on MicroEmulator's file-backed record store: a record written past the end,
 * the padding that creates, rewrites, an oversized write, and a store that was never written.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordStorageTest {

    @BeforeClass
    public static void start() throws Exception {
        // kept in files, where the phone's store holds a record of at most 1 MiB
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        // With "--rms file" the stores live as files under the fresh temporary user.home set
        // above.
        Phone.arguments.add("--rms");
        Phone.arguments.add("file");
        Phone.start();
    }

    @Test
    public void aRecordPastTheEndPadsTheStoreAndReadsBack() {
        RecordStorage storage = new RecordStorage("test");
        // Writing record 3 into an empty store succeeds, and records 1 and 2 then read back as
        // null or empty padding.
        assertTrue(storage.writeRecord("test", 3, new byte[] { 7, 8 }));
        assertArrayEquals(new byte[] { 7, 8 }, storage.readRecord("test", 3));
        byte[] padding = storage.readRecord("test", 1);
        assertTrue(padding == null || padding.length == 0);
        storage.writeRecord("test", 1, new byte[] { 1 });
        assertArrayEquals(new byte[] { 1 }, storage.readRecord("test", 1));
        assertArrayEquals(new byte[] { 7, 8 }, storage.readRecord("test", 3));
        assertNull("no record 4", storage.readRecord("test", 4));
        // The data is 1 MiB plus one byte, one byte over the store's limit; the write returns
        // false and record 1 keeps its old byte.
        assertFalse("a record larger than the phone's store is not saved", storage.writeRecord("test", 1, new byte[1 << 20 | 1]));
        assertArrayEquals(new byte[] { 1 }, storage.readRecord("test", 1));
    }

    @Test
    public void aStoreThatWasNeverWrittenReadsAsNothing() {
        // A store that was never created reads as null rather than throwing.
        assertNull(new RecordStorage("none").readRecord("none", 1));
    }
}
