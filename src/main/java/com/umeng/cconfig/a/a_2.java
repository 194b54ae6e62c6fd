package com.umeng.cconfig.a;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.huawei.agconnect.apms.instrument.SQLiteInstrumentation;

public final class a_2 extends SQLiteOpenHelper {
    private String a = null;

    private static Context b;

    // lazily created singleton holder
    static final class a_3 {
        private static final a_2 a = new a_2(a_2.b, (byte) 0);
    }

    private a_2(Context context) {
        // Database "cc.db" at schema version 1.
        super(context, "cc.db", (SQLiteDatabase.CursorFactory) null, 1);
    }

    a_2(Context context, byte b) {
        this(context);
    }

    public static a_2 a(Context context) {
        // Only the first context is kept. Later calls reuse the singleton built from it.
        if (b == null) {
            b = context.getApplicationContext();
        }
        return a_3.a;
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        // An SQLException is swallowed, so the __cc table may be missing afterwards.
        try {
            a = "create table if not exists __cc(id INTEGER primary key autoincrement, __ts TEXT, __c TEXT, __a TEXT)";
            if (!(database instanceof SQLiteDatabase)) {
                database.execSQL("create table if not exists __cc(id INTEGER primary key autoincrement, __ts TEXT, __c TEXT, __a TEXT)");
            } else {
                // Runs the same statement through the instrumentation wrapper.
                SQLiteInstrumentation.execSQL(database,
                        "create table if not exists __cc(id INTEGER primary key autoincrement, __ts TEXT, __c TEXT, __a TEXT)");
            }
        } catch (SQLException e) {
        }
    }

    /**
     * Empty, so a version change keeps the existing table as it is.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
