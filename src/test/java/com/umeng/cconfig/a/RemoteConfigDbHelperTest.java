/*
 * Opens the remote-config helper's writable database through its singleton under Robolectric. It
 * checks that the file is named cc.db and that table __cc accepts a row with __ts, __c and __a.
 * The row is then read back by its id.
 */
package com.umeng.cconfig.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigDbHelperTest {

    @Test
    public void createsItsDatabaseWithItsTable() {
        SQLiteDatabase db = RemoteConfigDbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertEquals("cc.db", new java.io.File(db.getPath()).getName());

        ContentValues values = new ContentValues();
        values.put("__ts", "1700000000");
        values.put("__c", "{}");
        values.put("__a", "1");
        // insert returns the new row ID, 1 in the fresh app data each Robolectric test starts
        // with; the query by id 1 then finds that same row.
        assertEquals(1, db.insert("__cc", null, values));
        // try-with-resources closes the cursor even when an assertion inside fails.
        try (Cursor c = db.rawQuery("select __c from __cc where id = ?", new String[] {"1"})) {
            assertTrue(c.moveToFirst());
            assertEquals("{}", c.getString(0));
        }
    }
}
