/*
 * Keeps sensor sessions in a local SQLite database: Activity Index rows, raw three-axis samples
 * and Activity Index values computed from raw, plus two calibration tables that hold a mean and a
 * standard deviation per exercise. onCreate builds nothing, so the tables exist only after
 * createTables, and for the raw-to-AI table after createTableRAWtoAIBLE, has run; inserts and
 * queries need that first. The calibration methods read one session's values from a sample table,
 * work out the mean and the sample standard deviation, and upsert a row keyed by exercise. The
 * getCalibrationValues methods then return those rows ordered by average.
 */
package kbz.s4h.S4HDCM;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

class DatabaseHelper extends SQLiteOpenHelper implements Serializable {

    private static final String TAG = "";
    private static final int NUM_CLASSES = 9;

    /**
     * Opens sensors.db at schema version 1. SQLiteOpenHelper calls onUpgrade only when this number
     * is raised above the version stored on the device.
     */
    DatabaseHelper(Context context) {
        super(context, ConstantsClass.DATABASE_NAME, null, 1);
    }


    /**
     * Creates nothing, so a fresh database has no tables until createTables runs.
     */
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Each step uses create table if not exists, so calling this again leaves existing tables and
     * rows in place. The raw-to-AI table is not among them.
     */
    void createTables() {
        createTableOfBTSensorActivityIndex();
        createTableOfBTSensorRAW();
        createTableOfCalibrationModel();
        createTableOfCalibrationModelRAW();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS INSERT_TABLE_NAME_HERE");
        onCreate(db);
    }

    /* CREATE ACTIVITY INDEX TABLE */
    void createTableOfBTSensorActivityIndex() {
        SQLiteDatabase db = this.getWritableDatabase();
        //build query
        String querySQL = "create table if not exists " + ConstantsClass.TABLE_BT_SENSOR_AI + " (";
        // ID grows with every insert. meanActivityIndex relies on that order to find a session's
        // newest rows.
        querySQL += "ID INTEGER PRIMARY KEY AUTOINCREMENT,";
        querySQL += " " + ConstantsClass.SESSION + " INTEGER, " + ConstantsClass.SAMPLE + " INTEGER, ACTIVITY_INDEX FLOAT, LABEL TEXT, DATE DATETIME)";
        //Call database object and exexute the query
        db.execSQL(querySQL);
    }

    /*SAVE AI DATA*/
    boolean insertDataOfBTSensorActivityIndex(double[] values, String label) {
        //call writable database
        // values needs at least three entries: session, sample and activity index. The method
        // returns false only when insert reports -1.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // values[0] and values[1] are doubles. SQLite's INTEGER affinity stores whole-valued reals
        // such as 3.0 as the integer 3, which is why getSessionData can later read SAMPLE with
        // Integer.parseInt.
        contentValues.put(ConstantsClass.SESSION, values[0]);
        contentValues.put(ConstantsClass.SAMPLE, values[1]);
        contentValues.put("ACTIVITY_INDEX", values[2]);
        contentValues.put("LABEL", label);
        Date date = new Date();
        // Produces a local-time timestamp with milliseconds and a numeric zone offset such as
        // +0100. A new formatter is built on every call, so none is shared between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        contentValues.put("DATE", dateFormat.format(date));
        return db.insert(ConstantsClass.TABLE_BT_SENSOR_AI, null, contentValues) != -1;
    }

    /* CREATE RAW TABLE */
    void createTableOfBTSensorRAW() {
        SQLiteDatabase db = this.getWritableDatabase();
        //build query
        String querySQL = "create table if not exists " + ConstantsClass.TABLE_BT_SENSOR_RAW + " (";
        querySQL += "ID INTEGER PRIMARY KEY AUTOINCREMENT,";
        querySQL += ConstantsClass.SESSION + " INTEGER, " + ConstantsClass.SAMPLE + " INTEGER, ACC_X FLOAT, ACC_Y FLOAT, ACC_Z FLOAT,DATE DATETIME)";
        //Call database object and exexute the query
        db.execSQL(querySQL);
    }

    /*SAVE RAW DATA*/
    void insertDataOfBTSensorRAW(int currentSess, double[] values, String label) {
        //call writable database
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(ConstantsClass.SESSION, currentSess);
        // values must hold at least four entries: the sample number, then X, Y and Z. The session
        // number comes separately from currentSess.
        contentValues.put(ConstantsClass.SAMPLE, values[0]);
        contentValues.put("ACC_X", values[1]);
        contentValues.put("ACC_Y", values[2]);
        contentValues.put("ACC_Z", values[3]);
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        contentValues.put("DATE", dateFormat.format(date));
        db.insert(ConstantsClass.TABLE_BT_SENSOR_RAW, null, contentValues);
    }

    /*Select ALL Data*/
    Cursor selectData(String tableName) {
        // Returns every row and column of the named table in storage order. The cursor stays open
        // until the caller closes it.
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query(tableName, null, null, null, null,
                null, null);
    }

    /*Drop Data from Tables*/
    public void emptyTable(String tableName) {
        // Removes every row but keeps the table. With AUTOINCREMENT, new IDs continue after the
        // highest ID ever used rather than starting again at 1.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(tableName, null, null);
    }

    /* Get current raw session */
    int getCurrentRawSess() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(ConstantsClass.TABLE_BT_SENSOR_RAW, new String[]{"max(SESSION) as session"}, null, null, null, null, null);
        c.moveToFirst();
        String lastSess = c.getString(c.getColumnIndex("session"));
        int currentSess;
        // MAX over an empty table yields NULL, which getString returns as null, so the first
        // session is 0. Otherwise the result is one past the highest stored session: sessions 0 to
        // 4 give 5.
        if (lastSess == null) {
            currentSess = 0;
        } else {
            currentSess = Integer.parseInt(lastSess) + 1;
        }
        c.close();
        return currentSess;
    }

    /*Create Calibration Table*/
    void createTableOfCalibrationModel() {
        SQLiteDatabase db = this.getWritableDatabase();
        //build query
        String querySQL = "create table if not exists " + ConstantsClass.TABLE_CALIBRATION_MODEL + " (";
        querySQL += "ID INTEGER PRIMARY KEY AUTOINCREMENT,";
        // EXERCISE has no unique constraint, so the calibration insert methods avoid duplicate
        // exercises only through their update-then-insert order.
        querySQL += " " + ConstantsClass.EXERCISE + " TEXT, AVERAGE DOUBLE, STDEV DOUBLE)";
        //Call database object and exexute the query
        db.execSQL(querySQL);
    }

    /*Insert Calibration Data from Table of AI Values*/
    void insertDataCalibrationModel(int currentActivitySess, String exercise) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.query(ConstantsClass.TABLE_BT_SENSOR_AI, new String[]{"ACTIVITY_INDEX as ai"}, ConstantsClass.SESSION + "=?", new String[]{String.valueOf(currentActivitySess)}, null, null, null);
        ArrayList<Double> aiValues = new ArrayList<>();
        // Ignore the first value
        c.moveToFirst();
        c.moveToNext();
        // The loop ends as soon as the cursor sits on the last row, so the last value is skipped
        // along with the first. Example: AI values 5, 6, 7, 8 keep only 6 and 7.
        while (!c.isLast()) {
            aiValues.add(Double.parseDouble(c.getString(c.getColumnIndex("ai"))));
            c.moveToNext();
        }
        double averageAI = 0.0;
        for (double a : aiValues) {
            averageAI += a;
        }
        averageAI /= aiValues.size();
        double temp = 0.0;
        for (double a : aiValues) {
            temp += (a - averageAI) * (a - averageAI);
        }
        // This is the sample standard deviation with n - 1. For 6 and 7 the mean is 6.5, each
        // squared deviation is 0.25, and sqrt(0.5 / 1) is about 0.707. A single kept value divides
        // 0 by 0 and gives NaN.
        double stdAI = Math.sqrt(temp / (aiValues.size() - 1));
        System.out.println("Session: " + currentActivitySess + "; Exercise: " + exercise + "; AVG: " + averageAI + "; STDEV: " + stdAI);
        ContentValues contentValues = new ContentValues();
        contentValues.put(ConstantsClass.EXERCISE, exercise);
        contentValues.put("AVERAGE", averageAI);
        contentValues.put("STDEV", stdAI);
        // Updating first overwrites an existing row for this exercise and keeps its ID. A new row
        // is inserted only when no row matched.
        int updatedRows = db.update(ConstantsClass.TABLE_CALIBRATION_MODEL, contentValues, ConstantsClass.EXERCISE + "=?", new String[]{exercise});
        if (updatedRows == 0) {
            db.insertWithOnConflict(ConstantsClass.TABLE_CALIBRATION_MODEL, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
        c.close();
    }

    /*Get calibration values*/
    Map<String, Double[]> getCalibrationValues() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT " + ConstantsClass.EXERCISE + ", AVERAGE, STDEV FROM " + ConstantsClass.TABLE_CALIBRATION_MODEL + " ORDER BY AVERAGE", null);
        // The query sorts by AVERAGE ascending, and the LinkedHashMap keeps that order, so
        // iteration runs from the lowest mean to the highest. Each value is {average, stdev}. When
        // two rows share an exercise name, the one read later replaces the earlier one.
        Map<String, Double[]> calibrationValues = new LinkedHashMap<>();
        Double tmp[];
        c.moveToFirst();
        while (!c.isAfterLast()) {
            tmp = new Double[2];
            tmp[0] = Double.parseDouble(c.getString(c.getColumnIndex("AVERAGE")));
            tmp[1] = Double.parseDouble(c.getString(c.getColumnIndex("STDEV")));
            calibrationValues.put(c.getString(c.getColumnIndex(ConstantsClass.EXERCISE)), tmp);
            c.moveToNext();
        }
        c.close();
        return calibrationValues;
    }

    /* Get AI during a session*/
    Map<Integer, Double> getSessionData(int session) {
        // Maps sample number to AI for one session, in the order SQLite returns the rows. A
        // repeated sample number keeps the last AI read. The int session is joined into the SQL
        // text directly.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select " + ConstantsClass.SAMPLE + ", ACTIVITY_INDEX from " + ConstantsClass.TABLE_BT_SENSOR_AI + " WHERE " + ConstantsClass.SESSION + " = " + session, null);
        Map<Integer, Double> sessionData = new LinkedHashMap<>();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            sessionData.put(Integer.parseInt(c.getString(c.getColumnIndex(ConstantsClass.SAMPLE))), Double.parseDouble(c.getString(c.getColumnIndex("ACTIVITY_INDEX"))));
            c.moveToNext();
        }
        c.close();
        return sessionData;
    }

    /* Calculate ACTIVITY mean of the last nSamples of a session */
    double meanActivityIndex(int nSamples, int session) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The inner query takes the session's nSamples newest rows by descending ID, and the outer
        // query averages them. Example: AI values 1, 2, 3, 4 inserted in that order with nSamples
        // 2 average 4 and 3 to 3.5. A negative nSamples makes SQLite apply no limit.
        Cursor c = db.rawQuery("SELECT samples.SESSION as sess, AVG(samples.ACTIVITY_INDEX) AS mean FROM (SELECT SESSION, ACTIVITY_INDEX FROM " + ConstantsClass.TABLE_BT_SENSOR_AI + " WHERE " + ConstantsClass.SESSION + " = " + session + " ORDER BY ID DESC LIMIT " + nSamples + ") samples", null);
        c.moveToFirst();
        double mean = c.getDouble(c.getColumnIndex("mean"));
        c.close();
        return mean;
    }

    void createTableRAWtoAIBLE() {
        SQLiteDatabase db = this.getWritableDatabase();
        //build query
        String querySQL = "create table if not exists " + ConstantsClass.TABLE_RAW_to_AI_BLE + " (";
        querySQL += "ID INTEGER PRIMARY KEY AUTOINCREMENT,";
        // Each row holds one AI computed from raw data in BLE and is tied to a raw session only
        // through SESSION. It has no sample number.
        querySQL += ConstantsClass.SESSION + " INTEGER, BLE FLOAT, DATE DATETIME)";
        //Call database object and exexute the query
        db.execSQL(querySQL);
    }

    /*SAVE AI FROM RAW DATA*/
    void insertDataRAWtoAIBLE(int currentRawSession, double aiFromRaw) {
        //call writable database
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(ConstantsClass.SESSION, currentRawSession);
        contentValues.put("BLE", aiFromRaw);
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        contentValues.put("DATE", dateFormat.format(date));
        db.insert(ConstantsClass.TABLE_RAW_to_AI_BLE, null, contentValues);
    }

    /*Create RAW Calibration Table*/
    void createTableOfCalibrationModelRAW() {
        SQLiteDatabase db = this.getWritableDatabase();
        //build query
        String querySQL = "create table if not exists " + ConstantsClass.TABLE_CALIBRATION_MODEL_RAW + " (";
        querySQL += "ID INTEGER PRIMARY KEY AUTOINCREMENT,";
        querySQL += " " + ConstantsClass.EXERCISE + " TEXT, AVERAGE DOUBLE, STDEV DOUBLE)";
        //Call database object and exexute the query
        db.execSQL(querySQL);
    }

    /*Insert Calibration Data from Table of AI FROM RAW Values*/
    void insertDataCalibrationModelRAW(int currentActivitySess, String exercise) {
        // Works like insertDataCalibrationModel, with the same skipping of the first and last rows
        // and the same n - 1 deviation. It reads the BLE column of the raw-to-AI table and upserts
        // into the raw calibration table instead.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.query(ConstantsClass.TABLE_RAW_to_AI_BLE, new String[]{"BLE as aiFromRaw"}, ConstantsClass.SESSION + "=?", new String[]{String.valueOf(currentActivitySess)}, null, null, null);
        ArrayList<Double> aiValues = new ArrayList<>();
        // Ignore the first value
        c.moveToFirst();
        c.moveToNext();
        while (!c.isLast()) {
            aiValues.add(Double.parseDouble(c.getString(c.getColumnIndex("aiFromRaw"))));
            c.moveToNext();
        }
        double averageAI = 0.0;
        for (double a : aiValues) {
            averageAI += a;
        }
        averageAI /= aiValues.size();
        double temp = 0.0;
        for (double a : aiValues) {
            temp += (a - averageAI) * (a - averageAI);
        }
        double stdAI = Math.sqrt(temp / (aiValues.size() - 1));
        System.out.println("Session: " + currentActivitySess + "; Exercise: " + exercise + "; AVG: " + averageAI + "; STDEV: " + stdAI);
        ContentValues contentValues = new ContentValues();
        contentValues.put(ConstantsClass.EXERCISE, exercise);
        contentValues.put("AVERAGE", averageAI);
        contentValues.put("STDEV", stdAI);
        int updatedRows = db.update(ConstantsClass.TABLE_CALIBRATION_MODEL_RAW, contentValues, ConstantsClass.EXERCISE + "=?", new String[]{exercise});
        if (updatedRows == 0) {
            db.insertWithOnConflict(ConstantsClass.TABLE_CALIBRATION_MODEL_RAW, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
        c.close();
    }

    /*Get RAW calibration values*/
    Map<String, Double[]> getCalibrationValuesRAW() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Reads the raw calibration table with the same ascending-average order and {average,
        // stdev} layout as getCalibrationValues.
        Cursor c = db.rawQuery("SELECT " + ConstantsClass.EXERCISE + ", AVERAGE, STDEV FROM " + ConstantsClass.TABLE_CALIBRATION_MODEL_RAW + " ORDER BY AVERAGE", null);
        Map<String, Double[]> calibrationValues = new LinkedHashMap<>();
        Double tmp[];
        c.moveToFirst();
        while (!c.isAfterLast()) {
            tmp = new Double[2];
            tmp[0] = Double.parseDouble(c.getString(c.getColumnIndex("AVERAGE")));
            tmp[1] = Double.parseDouble(c.getString(c.getColumnIndex("STDEV")));
            calibrationValues.put(c.getString(c.getColumnIndex(ConstantsClass.EXERCISE)), tmp);
            c.moveToNext();
        }
        c.close();
        return calibrationValues;
    }

    /**
     * Only a strictly larger value moves the answer, so the first index of the maximum wins: {1,
     * 3, 3} gives 1. A NaN entry never compares larger and so is never chosen unless it sits at
     * index 0.
     */
    private int getIndexOfLargest(float[] array) {
        if (array == null || array.length == 0) return -1; // null or empty
        int largest = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i] > array[largest]) largest = i;
        }
        return largest;
    }

}
