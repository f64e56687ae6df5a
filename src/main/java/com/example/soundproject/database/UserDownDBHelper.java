/*
 * Keeps a record of each file a user has downloaded in one SQLite table, one row per download
 * holding its ID, file path, owner phone, file name and time. Callers fetch the shared helper
 * through getInstance and then open a connection with openReadLink or openWriteLink before any
 * insert, update, delete or query. Those data methods all work on the cached mDB field, which
 * stays null until one of the open methods runs. closeLink releases the connection and the next
 * open call creates a new one. queryByPhone builds a quoted WHERE clause and hands it to query,
 * which maps each cursor row back into a UserDown.
 */
package com.example.soundproject.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.example.soundproject.entitys.UserDown;

import java.util.ArrayList;

/* 用户下载的文件*/
public class UserDownDBHelper extends SQLiteOpenHelper {

    private static final String TAG = "UserDownDBHelper";
    /**
     * Shared instance, built on the first getInstance call and returned unchanged by every later
     * call.
     */
    private static UserDownDBHelper mHelper = null;
    // 数据库版本号
    private static final int DB_VERSION = 1;
    // 数据库连接
    private SQLiteDatabase mDB = null;
    // 数据表名称
    public static final String TABLE_NAME = "user_down";
    // 数据库名称
    private static final String DB_NAME = "UserDown.db";
    private UserDownDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }
    private UserDownDBHelper(Context context, int version) {
        super(context, DB_NAME, null, version);
    }
    /**
     * The version only matters on the first call: 2 builds the helper at version 2, while 0 or a
     * negative value falls back to DB_VERSION 1. Once mHelper exists, both the context and the
     * version are ignored.
     */
    public static UserDownDBHelper getInstance(Context context , int version) {
        // 使用版本号版本控制
        if (version > 0 && mHelper == null) {
            mHelper = new UserDownDBHelper(context, version);
        } else if (mHelper == null) {
            mHelper = new UserDownDBHelper(context);
        }
        return mHelper;
    }
    /**
     * An already open cached connection is returned as is, so calling this after openWriteLink
     * hands back that same writable connection.
     */
    public SQLiteDatabase openReadLink() {
        if (mDB == null || !mDB.isOpen()) {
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

    /**
     * Clearing the field lets the next open call reconnect instead of returning a closed database.
     */
    public void closeLink() {
        if (mDB != null && mDB.isOpen()) {
            mDB.close();
            mDB = null;
        }
    }
    /**
     * Any old table of the same name is dropped first, so the table starts empty. Every data
     * column is NOT NULL, so an insert or update that carries a null field fails for that row.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate");
        String drop_sql = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
        Log.d(TAG, "drop_sql:" + drop_sql);
        db.execSQL(drop_sql);
        String create_sql = " CREATE TABLE IF NOT EXISTS user_down(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "UserDownID VARCHAR NOT NULL," +
                "FilePath VARCHAR NOT NULL," +
                "UserPhone VARCHAR NOT NULL," +
                "FileName VARCHAR NOT NULL," +
                "DownTime VARCHAR NOT NULL" +
                ");";
        Log.d(TAG, "create_sql:" + create_sql);
        db.execSQL(create_sql);

    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * The condition is used verbatim as the WHERE clause with no bound arguments. The return value
     * is the number of rows removed.
     */
    public int delete(String condition) {
        int count = mDB.delete(TABLE_NAME, condition, null);
        return count;
    }

    /**
     * "1=1" matches every row, so the count returned is the number of rows that were cleared.
     */
    public int deleteAll() {
        int count = mDB.delete(TABLE_NAME, "1=1", null);
        return count;
    }

    /**
     * Wrapping the record in a one-element list lets both insert paths share the same column
     * mapping.
     */
    public long insert(UserDown msg) {
        ArrayList<UserDown> dataList = new ArrayList<>();
        dataList.add(msg);
        return insert(dataList);
    }

    /**
     * Rows are inserted in list order. The first failure returns -1 at once, and rows inserted
     * before it remain. On success the row ID of the last row is returned. An empty list returns
     * -1 without touching the database.
     */
    public long insert(ArrayList<UserDown> dataList) {
        long result = -1;
        for (int i = 0; i < dataList.size(); i++) {
            UserDown userdown = dataList.get(i);
            ContentValues cv = new ContentValues();
            cv.put("UserPhone", userdown.UserPhone);
            cv.put("UserDownID", userdown.UserDownID);
            cv.put("FilePath", userdown.FilePath);
            cv.put("FileName", userdown.FileName);
            cv.put("DownTime", userdown.DownTime);
            result = mDB.insert(TABLE_NAME, "", cv);
            if (result == -1) {
                return result;
            }
        }
        return result;
    }

    /**
     * All five columns of every row matching the condition are overwritten; the number of rows
     * changed is returned.
     */
    public int update(UserDown msg, String condition) {
        ContentValues cv = new ContentValues();
        cv.put("UserPhone", msg.UserPhone);
        cv.put("UserDownID", msg.UserDownID);
        cv.put("FilePath", msg.FilePath);
        cv.put("FileName", msg.FileName);
        cv.put("DownTime", msg.DownTime);
        int result = mDB.update(TABLE_NAME, cv, condition, null);
        return result;
    }

    public int update(UserDown msg) {
        // Builds the clause from the record's rowid, so a rowid of 7 gives "rowid=7".
        int result = update(msg, "rowid=" + msg.rowid);
        return result;
    }

    public ArrayList<UserDown> query(String condition) {
        // The condition is placed verbatim after WHERE, so "1=1" returns every row. The order of
        // the selected columns fixes the cursor indexes 0 to 4 used below.
        String sql = String.format("select UserDownID,UserPhone,FilePath,FileName,DownTime from %s where %s;", TABLE_NAME, condition);
        Log.d(TAG, "query sql: " + sql);
        ArrayList<UserDown> infos = new ArrayList<>();
        Cursor cursor = mDB.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            UserDown info = new UserDown();
            info.UserDownID =cursor.getString(0);
            info.UserPhone =cursor.getString(1);
            info.FilePath = cursor.getString(2);
            info.FileName =cursor.getString(3);
            info.DownTime =cursor.getString(4);
            infos.add(info);
        }
        cursor.close();
        return infos;
    }

    /**
     * A phone of a'b becomes the clause UserPhone='a''b'. A null phone is formatted as the text
     * null, so it matches only rows whose phone is that literal text. Only the first matching row
     * is returned, or null when there is none.
     */
    public UserDown queryByPhone(String phone) {
        // 转义单引号，防止拼接SQL被注入
        String safePhone = phone == null ? null : phone.replace("'", "''");
        String condition = String.format("UserPhone='%s'", safePhone);
        ArrayList<UserDown> infos = query(condition);
        if (infos.size() > 0) {
            return infos.get(0);
        }
        return null;
    }
}
