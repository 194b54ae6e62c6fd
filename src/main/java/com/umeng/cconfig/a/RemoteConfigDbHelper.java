/*
 * SQLiteOpenHelper singleton for database "cc.db" at version 1, holding table __cc, which has an
 * autoincrement id and the text columns __ts, __c and __a. onCreate creates the table through
 * SQLiteInstrumentation and ignores any SQLException. onUpgrade does nothing, so the schema never
 * migrates.
 */
package com.umeng.cconfig.a;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.huawei.agconnect.apms.instrument.SQLiteInstrumentation;

public final class RemoteConfigDbHelper extends SQLiteOpenHelper {
    private String createTableSql = null;

    private static Context appContext;

    // lazily created singleton holder
    static final class Holder {
        /**
         * Holder's static initializer runs on first access, so it reads whatever appContext was
         * set before that access.
         */
        private static final RemoteConfigDbHelper instance = new RemoteConfigDbHelper(appContext);
    }

    private RemoteConfigDbHelper(Context context) {
        super(context, "cc.db", null, 1);
    }

    public static RemoteConfigDbHelper getInstance(Context context) {
        if (appContext == null) {
            // appContext must be set before Holder is touched on the next line, because later
            // contexts are ignored. Storing the application context keeps an activity from being
            // held.
            appContext = context.getApplicationContext();
        }
        return Holder.instance;
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        try {
            createTableSql = "create table if not exists __cc(id INTEGER primary key autoincrement, __ts TEXT, __c TEXT, __a TEXT)";
            // A non-null database is always a SQLiteDatabase, so it always takes the instrumented
            // branch.
            if (!(database instanceof SQLiteDatabase)) {
                database.execSQL("create table if not exists __cc(id INTEGER primary key autoincrement, __ts TEXT, __c TEXT, __a TEXT)");
            } else {
                SQLiteInstrumentation.execSQL(database,
                        "create table if not exists __cc(id INTEGER primary key autoincrement, __ts TEXT, __c TEXT, __a TEXT)");
            }
        } catch (SQLException e) {
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
