/*
 * Keeps locally registered users in one SQLite table through a process-wide helper returned by
 * getInstance. One SQLiteDatabase field serves both reads and writes: openReadLink and
 * openWriteLink open a handle only when none is open, and closeLink closes and clears it. Callers
 * must open a link before calling query, which uses mDB directly, while insert opens a write link
 * itself. Rows come back with the newest first.
 */
package com.example.soundproject.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.example.soundproject.entitys.SoundDevInfo;

import java.util.ArrayList;

/* 本机注册的用户*/
public class SoundDevDBHelper extends SQLiteOpenHelper {

    private static final String TAG = "SoundDevDBHelper";
    /**
     * Created once by getInstance; the Context from that first call is the one the helper keeps.
     */
    private static SoundDevDBHelper mHelper = null;
    // 数据库版本号
    private static final int DB_VERSION = 1;
    // 数据库连接
    private SQLiteDatabase mDB = null;
    // 数据表名称
    public static final String TABLE_NAME = "sound_dev_info";
    // 数据库名称
    private static final String DB_NAME = "SoundDev.db";
    private SoundDevDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }
    private SoundDevDBHelper(Context context, int version) {
        super(context, DB_NAME, null, version);
    }
    /**
     * Only the first call matters. A positive version builds the helper with that version, and
     * zero or less uses DB_VERSION; later calls return the existing instance whatever version they
     * pass.
     */
    public static SoundDevDBHelper getInstance(Context context, int version) {
        // 使用版本号版本控制
        if (version > 0 && mHelper == null) {
            mHelper = new SoundDevDBHelper(context, version);
        } else if (mHelper == null) {
            mHelper = new SoundDevDBHelper(context);
        }
        return mHelper;
    }
    // 读写连接共用mDB
    public SQLiteDatabase openReadLink() {
        // A handle that is already open is returned as it is, whichever of the two methods opened
        // it.
        if (mDB == null || !mDB.isOpen()) {
            // Goes through the mHelper singleton, which is this object whenever it was obtained
            // from getInstance.
            mDB = mHelper.getReadableDatabase();
        }
        return mDB;
    }
    public SQLiteDatabase openWriteLink() {
        if (mDB == null || !mDB.isOpen()) {
            mDB = mHelper.getWritableDatabase();
        }
        return mDB;
    }
    public void closeLink() {
        if (mDB != null && mDB.isOpen()) {
            // Clearing the field makes the next open call fetch a fresh handle.
            mDB.close();
            mDB = null;
        }
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate");
        String drop_sql = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
        db.execSQL(drop_sql);
        // Because _id autoincrements, newer rows get larger ids, and query's descending order
        // depends on that to put the latest registration first.
        String create_sql = " CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "devcode VARCHAR NOT NULL," +
                "username VARCHAR NOT NULL," +
                "phonenum VARCHAR NOT NULL," +
                "update_time VARCHAR NOT NULL" +
                ");";
        Log.d(TAG, "create_sql:" + create_sql);
        db.execSQL(create_sql);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    // 注册在子线程中进行，连接可能已被onPause关闭，此时重新打开
    public long insert(SoundDevInfo info) {
        openWriteLink();
        ContentValues cv = new ContentValues();
        cv.put("devcode", info.devcode);
        cv.put("username", info.username);
        cv.put("phonenum", info.phonenum);
        cv.put("update_time", info.update_time);
        // Returns the new row id, or -1 when SQLite rejects the row, for example when a NOT NULL
        // column gets a null value.
        return mDB.insert(TABLE_NAME, "", cv);
    }

    // condition拼接在WHERE后面，查全部传"1=1"；最新注册的用户排在第一条
    public ArrayList<SoundDevInfo> query(String condition) {
        // Columns are read below by index 0 to 4, so this select list and the reading order must
        // change together.
        String sql = String.format("select _id,devcode,username,phonenum,update_time from %s where %s order by _id desc;", TABLE_NAME, condition);
        Log.d(TAG, "query sql: " + sql);
        ArrayList<SoundDevInfo> infos = new ArrayList<>();
        Cursor cursor = mDB.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                SoundDevInfo info = new SoundDevInfo();
                info.rowid = cursor.getLong(0);
                info.devcode = cursor.getString(1);
                info.username = cursor.getString(2);
                info.phonenum = cursor.getString(3);
                info.update_time = cursor.getString(4);
                infos.add(info);
            }
        } finally {
            cursor.close();
        }
        return infos;
    }
}
