/*
 * Leaves through Exit and checks that the game wrote its settings and unlock masks to the WACKY
 * record store before the game loop ended.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest extends GameHarness
{
    @Test
    public void exitSavesTheRecordsAndEndsTheMidlet() throws Exception
    {
        startToMainMenu();
        choose("Exit");
        waitForExit();
        // The false argument opens the store without creating it, so this throws if Exit saved
        // nothing.
        RecordStore store = RecordStore.openRecordStore("WACKY", false);
        // The fields are read in the order record 1 holds them: two booleans followed by two ints.
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals(true, record.readBoolean()); // sound
        assertEquals(true, record.readBoolean()); // vibration
        assertEquals(0x07, record.readInt()); // unlocked cars
        assertEquals(0x01, record.readInt()); // unlocked levels
    }
}
