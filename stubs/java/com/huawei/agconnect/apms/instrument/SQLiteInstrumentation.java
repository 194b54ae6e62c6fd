// Stand-in for Huawei APM's SQLite monitoring (a host service, not served).
// Monitoring only: the statement runs on the database as it is.
package com.huawei.agconnect.apms.instrument;

import android.database.sqlite.SQLiteDatabase;

public class SQLiteInstrumentation {
    public static void execSQL(SQLiteDatabase database, String sql) {
        database.execSQL(sql);
    }
}
