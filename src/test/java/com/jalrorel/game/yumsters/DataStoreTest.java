/*
 * Exercises DataStore's numbered records under Robolectric, with setUp pointing the static
 * AppCtrl.context at a fresh activity before any store is opened. Records are numbered from 1.
 * addRecord takes an offset and a length into the given array. The boolean passed to open decides
 * whether a missing store is created: opening with false after delete throws StoreException.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    @Before
    public void setUp() {
        AppCtrl.context = Robolectric.buildActivity(Activity.class).get();
    }

    @Test
    public void recordsSurviveClosingAndOpeningAgain() throws Exception {
        DataStore store = DataStore.open("profiles", true);
        // Offset 1 and length 3 store only {1, 2, 3}; the leading 9 is skipped, as the read-back
        // of record 1 shows.
        store.addRecord(new byte[]{9, 1, 2, 3}, 1, 3);
        store.addRecord(new byte[]{4}, 0, 1);
        store.close();
        // Opening with false after close finds the same two records, so they outlive the closed
        // store object.
        DataStore again = DataStore.open("profiles", false);
        assertEquals(2, again.getRecordCount());
        assertArrayEquals(new byte[]{1, 2, 3}, again.getRecord(1));
        assertArrayEquals(new byte[]{4}, again.getRecord(2));
    }

    // Delete, create, add one record, which is read back as record 1.
    @Test
    public void aDeletedStoreStartsAgainFromRecordOne() throws Exception {
        DataStore.open("profiles", true).addRecord(new byte[]{1}, 0, 1);
        DataStore.delete("profiles");
        try {
            // Without create, opening a deleted store must throw StoreException; fail() is reached
            // only if it doesn't.
            DataStore.open("profiles", false);
            fail();
        } catch (StoreException expected) {
        }
        // After delete and create the ids restart, so the first new record is 1 and not 3.
        assertEquals(1, DataStore.open("profiles", true).addRecord(new byte[]{2}, 0, 1));
        assertArrayEquals(new byte[]{2}, DataStore.open("profiles", true).getRecord(1));
    }
}
