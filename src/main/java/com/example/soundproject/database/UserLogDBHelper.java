/*
 * Stores application operation log entries in one SQLite table, each with a log ID, user phone,
 * sound point code, operation type, file name, description, remark, log time and creator and
 * modifier fields. Callers get the shared helper from getInstance and call openReadLink before
 * using the data methods. Those methods all run on the cached mDB connection. The delete and query
 * methods splice caller text straight into SQL. The default update instead binds the log ID as an
 * argument, and queryByPhone escapes quotes before building its clause.
 */
package com.example.soundproject.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.example.soundproject.entitys.UserLog;

import java.util.ArrayList;

/* 程序日志*/
public class UserLogDBHelper extends SQLiteOpenHelper {
    private static final String TAG="UserLogDBHelper";
    private static final int DB_VERSION=1;
    /**
     * Connection shared by every data method; null until openReadLink runs, and null again after
     * closeLink.
     */
    private SQLiteDatabase mDB=null;
    public static final String TABLE_NAME="user_log";
    private static final String DB_NAME="UserLog.db";
    /**
     * Shared instance, created only on the first getInstance call.
     */
    private static UserLogDBHelper mHelper=null;
    /**
     * This constructor is public, so helpers can also be built directly. openReadLink still opens
     * the database through the shared mHelper rather than through this instance.
     */
    public UserLogDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }
    private UserLogDBHelper(Context context, int version) {
        super(context, DB_NAME, null, version);
    }
    /**
     * Only the first call decides the version: a positive value is used as is, and zero or a
     * negative value falls back to DB_VERSION 1. Later calls return the existing helper and ignore
     * both arguments.
     */
    public static UserLogDBHelper getInstance(Context context , int version) {
        // 使用版本号版本控制
        if (version > 0 && mHelper == null) {
            mHelper = new UserLogDBHelper(context, version);
        } else if (mHelper == null) {
            mHelper = new UserLogDBHelper(context);
        }
        return mHelper;
    }
    /**
     * This is the only open method here, so inserts, updates and deletes also run on this link.
     * getReadableDatabase normally returns the same writable database as getWritableDatabase and
     * opens read-only only when it cannot write.
     */
    public SQLiteDatabase openReadLink() {
        if (mDB == null || !mDB.isOpen()) {
            mDB = mHelper.getReadableDatabase();
        }
        return mDB;
    }
    /**
     * After closing, the field is set to null so the next openReadLink reconnects.
     */
    public void closeLink() {
        if (mDB != null && mDB.isOpen()) {
            mDB.close();
            mDB = null;
        }
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate");
        String drop_sql = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
        Log.d(TAG, "drop_sql:" + drop_sql);
        db.execSQL(drop_sql);
        String create_sql = "CREATE TABLE IF NOT EXISTS user_log (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "UserLogID VARCHAR NOT NULL," +
                "UserPhone TEXT," +
                "SoundPointCode VARCHAR," +
                "OperationType VARCHAR ," +
                "FileName VARCHAR ," +
                "OperationDesc VARCHAR ," +
                "Remark VARCHAR ," +
                "LogTime VARCHAR ," +
                "Creator VARCHAR ," +
                "CreateDate VARCHAR ," +
                "Modifier VARCHAR ," +
                "ModifyDate VARCHAR " +
                ");";
        Log.d(TAG, "create_sql:" + create_sql);
        db.execSQL(create_sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // 条件删除
    public int delete(String condition) {
        // The condition is raw SQL with no bound arguments; the return value is the number of rows
        // deleted.
        int count = mDB.delete(TABLE_NAME, condition, null);
        return count;
    }

    // 删除所有数据
    public int deleteAll() {
        // "1=1" matches all rows, so the count returned equals the number of entries cleared.
        int count = mDB.delete(TABLE_NAME, "1=1", null);
        return count;
    }

    // 插入一条记录
    public long insert(UserLog msg) {
        // Routes the single entry through the list insert so the twelve-column mapping exists in
        // one place.
        ArrayList<UserLog> dataList = new ArrayList<>();
        dataList.add(msg);
        return insert(dataList);
    }

    // 插入多条记录
    public long insert(ArrayList<UserLog> dataList) {
        // Starts at -1, so an empty list returns -1 without any insert. Otherwise it returns the
        // row ID of the last entry, or -1 at the first failed insert. Entries inserted before a
        // failure are kept.
        long result = -1;
        for (int i = 0; i < dataList.size(); i++) {
            UserLog userLog = dataList.get(i);
            ContentValues cv = new ContentValues();
            cv.put("UserLogID", userLog.UserLogID);
            cv.put("UserPhone", userLog.UserPhone);
            cv.put("SoundPointCode", userLog.SoundPointCode);
            cv.put("OperationType", userLog.OperationType);
            cv.put("FileName", userLog.FileName);
            cv.put("OperationDesc", userLog.OperationDesc);
            cv.put("Remark", userLog.Remark);
            cv.put("LogTime", userLog.LogTime);
            cv.put("Creator",userLog.Creator);
            cv.put("CreateDate",userLog.CreateDate);
            cv.put("Modifier",userLog.Modifier);
            cv.put("ModifyDate",userLog.ModifyDate);
            result = mDB.insert(TABLE_NAME, "", cv);
            if (result == -1) {
                return result;
            }
        }
        return result;
    }

    // 根据条件更新指定的表记录
    public int update(UserLog msg, String condition, String... args) {
        ContentValues cv = new ContentValues();
        cv.put("UserLogID", msg.UserLogID);
        cv.put("UserPhone", msg.UserPhone);
        cv.put("SoundPointCode", msg.SoundPointCode);
        cv.put("OperationType", msg.OperationType);
        cv.put("FileName", msg.FileName);
        cv.put("OperationDesc", msg.OperationDesc);
        cv.put("Remark", msg.Remark);
        cv.put("LogTime", msg.LogTime);
        cv.put("Creator",msg.Creator);
        cv.put("CreateDate",msg.CreateDate);
        cv.put("Modifier",msg.Modifier);
        cv.put("ModifyDate",msg.ModifyDate);
        int result = mDB.update(TABLE_NAME, cv, condition, args);
        return result;
    }

    // 按照默认条件更新指定的表记录
    public int update(UserLog msg) {
        // The record's own UserLogID is both the new value and the match key, so this overload
        // never changes an entry's ID.
        int result = update(msg, "UserLogID=?", msg.UserLogID);
        return result;
    }

    // 根据条件查询符合要求的记录
    public ArrayList<UserLog> query(String condition) {
        // The condition follows WHERE verbatim, and the column order here fixes the cursor indexes
        // 0 to 11 read below. No match gives an empty list.
        String sql = String.format("select UserLogID,UserPhone,SoundPointCode,OperationType,FileName,OperationDesc,Remark,LogTime,Creator,CreateDate,Modifier,ModifyDate from %s where %s;", TABLE_NAME, condition);
        Log.d(TAG, "query sql: " + sql);
        ArrayList<UserLog> infos = new ArrayList<UserLog>();
        Cursor cursor = mDB.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            UserLog info = new UserLog();
            info.UserLogID =cursor.getString(0);
            info.UserPhone =cursor.getString(1);
            info.SoundPointCode = cursor.getString(2);
            info.OperationType =cursor.getString(3);
            info.FileName = cursor.getString(4);
            info.OperationDesc =cursor.getString(5);
            info.Remark = cursor.getString(6);
            info.LogTime =cursor.getString(7);
            info.Creator =cursor.getString(8);
            info.CreateDate = cursor.getString(9);
            info.Modifier =cursor.getString(10);
            info.ModifyDate =cursor.getString(11);
            infos.add(info);
        }
        cursor.close();
        return infos;
    }

    // 根据电话号码查询用户记录
    public UserLog queryByPhone(String phone) {
        // 转义单引号，防止拼接SQL被注入
        String safePhone = phone == null ? null : phone.replace("'", "''");
        String condition = String.format("UserPhone='%s'", safePhone);
        ArrayList<UserLog> infos = query(condition);
        if (infos.size() > 0) {
            return infos.get(0);
        }
        return null;
    }
}
