/*
 * Holds the package's shared names, keys and numeric settings: Android permissions, SQLite table
 * names, broadcast action and extra keys, sensor state and type strings, export file names,
 * Bluetooth short ids, battery tables and operation codes. It also turns three axes of
 * accelerometer readings into one Activity Index, using a private population standard deviation
 * for each axis. Most members are package-private, and only a few action and type strings are
 * public.
 */
package kbz.s4h.S4HDCM;

import android.Manifest;

import java.util.ArrayList;

public class ConstantsClass {

    /* PERMISSIONS */
    final static String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION};
    final static int PERMISSION_REQUEST_CODE = 1;

    /* DATABASE */
    final static String DATABASE_NAME = "sensors.db";
    /**
     * Table names that reach DatabaseHelper are joined straight into SQL text, so each must stay a
     * plain identifier with no spaces, quotes or dashes.
     */
    final static String TABLE_BT_SENSOR_RAW = "table_sensor_raw";
    final static String TABLE_BT_SENSOR_AI = "table_sensor_ai";
    final static String TABLE_CALIBRATION_MODEL = "table_calibration_model";
    final static String TABLE_CALIBRATION_MODEL_RAW = "table_calibration_model_raw";
    final static String TABLE_MEAN_AI = "mean_ai";
    final static String TABLE_BATTERY_TEST = "battery_test_table";
    final static String TABLE_MVPA_PERCENTAGE = "table_mvpa_percentage";
    final static String TABLE_RAW_to_AI_BLE = "rawtoaibleTable";
    final static String TABLE_ACTIVITY_HISTORY = "activityTypeHistory";
    final static String TABLE_ACTIVITY_HISTORY_RAW = "activityTypeHistoryRAW";

    /* BLUETOOTH ACTIONS*/
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /* BROADCASTS EXTRAS */
    public static final String TYPE = "TYPE";
    public static final String ACTIVITY = "ACTIVITY";
    /**
     * SESSION and SAMPLE are also column names in DatabaseHelper's tables. Renaming them changes
     * the schema only of newly created tables, because existing database files keep their old
     * columns.
     */
    final static String SESSION = "SESSION";
    final static String SAMPLE = "SAMPLE";

    /* BLUETOOTH TYPES */
    final static String AI = "AI"; // High frequency Activity Index
    /**
     * EXERCISE is also the text column that keys both calibration tables. The calibration upsert
     * matches rows by this value.
     */
    final static String EXERCISE = "EXERCISE"; // Class of activity
    public final static String MVPA = "MVPA"; // MVPA
    public final static String RAW = "RAW";
    final static String ACCX = "ACCX";
    final static String ACCY = "ACCY";
    final static String ACCZ = "ACCZ";
    final static String AIFROMRAW = "AIFROMRAW"; // HIGH Frequency Activity Index, calculated using the AI BLE implementation

    /* POSTURE TYPES */
    final static String DETECTION = "DETECTION";
    final static String BODYP = "BODYPOSITION";
    final static String POSTURE = "POSTURE";

    /* POSTURE VALUES */
    final static String SEATED = "SEATED";
    final static String STAND = "STANDING";
    final static String BADPOSTURE = "BAD";
    final static String GOODPOSTURE = "GOOD";
    /* Lowest |y| / |a| (cosine of the body's tilt from upright) that counts as standing, and as good posture */
    final static double STAND_MIN_COSINE = Math.cos(Math.toRadians(45));
    final static double GOODPOSTURE_MIN_COSINE = Math.cos(Math.toRadians(20));

    /* BLUETOOTH TYPES */
    public final static String STATE = "STATE";
    final static String STATUS = "STATUS";
    final static String BATTERY_RAW = "BATTERY_RAW";
    final static String BATTERY_PERCENTAGE = "BATTERY_PERCENTAGE";
    final static String MEM_STATUS = "MEM_STATUS";
    final static String MEM_FREE = "MEM_FREE";
    final static String SAMPLES_TO_DOWNLOAD = "SAMPLES_TO_DOWNLOAD";

    /* BLUETOOTH TYPE VALUES */
    final static String IDLE_STATE = "IDLE";
    /**
     * RAW_STATE and ACTIVITY_STATE hold the same text as RAW and ACTIVITY, so comparing strings by
     * content cannot tell a state value apart from those type keys.
     */
    final static String RAW_STATE = "RAW";
    final static String ACTIVITY_STATE = "ACTIVITY";
    final static String CALIBRATE_STATE = "CALIBRATE";
    final static String DOWNLOAD_STATE = "DOWNLOAD";
    final static String DELETE_STATE = "DELETE";

    /* BLUETOOTH STATUS TYPES */
    final static String STATUS_OK = "OK";
    final static String STATUS_ERROR = "Something Wrong";

    /* EXPORT FOLDER and NAMES */
    final static String EXPORT_FOLDER = "Debug";
    final static String CALIBRATION_CSV = "Calibration.csv";
    final static String AI_CSV = "ActivityIndexDB.csv";
    final static String RAW_CSV = "RAWDB.csv";
    final static String MEAN_CSV = "MeanAI.csv";
    final static String BATTERY_CSV = "BatteryTest.csv";
    final static String MVPA_PERCENTAGE_CSV = "MVPAPercentage.csv";
    final static String RAW_TO_AI_CSV = "rawToAi.csv";
    final static String RAW_CALIBRATION_CSV = "rawCalibration.csv";

    /* ACTIVITY VALUES */
    final static String STILL = "Still";
    final static String WALKING = "Walking";
    final static String BRISK_WALKING = "Brisk Walking";
    final static String RUNNING = "Running";

    /* TIME CONSTANTS */
    final static int CALIBRATION_DELAY = 10500;
    final static String CALIBRATION_STARTED_MSG = "Calibration started. ";
    final static String CALIBRATION_DONE_MSG = "Done calibration ";

    /* BT PROFILE CONSTANTS */
    final static String GENERAL_UUID = "0000XXXX-0000-1000-8000-00805f9b34fb";
    final static String CHARACTERISTIC_TARGET = "XXXX";
    final static String SMARTLIFE_SHORT_UUID = "ff30";
    final static String STATE_SHORT_UUID = "ff35";
    final static String RAW_SHORT_UUID = "ff38";
    final static String ACTIVITY_SHORT_UUID = "ff39";

    /**
     * Both arrays hold 20 entries, and each runs in falling order, so they line up index by index:
     * entry 0 is 100 beside 1400, and entry 19 is 5 beside 1090.
     */
    final static int[] batt_percentage = {100, 95, 90, 85, 80, 75, 70, 65, 60, 55, 50, 45, 40, 35, 30, 25, 20, 15, 10, 5};
    final static int[] batt_raw = {1400, 1370, 1333, 1320, 1309, 1296, 1283, 1267, 1252, 1228, 1204, 1180, 1160, 1145, 1131, 1120, 1110, 1100, 1095, 1090};
    final static int BATTERY_TEST_INTERVAL = 1 * 3600;

    final static int STATE_DELAY = 5000;
    final static String SURE = "% sure that you are ";
    final static String SEDENTARY_ACTIVITY = "Sedentary Behaviour";
    final static String LOW_ACTIVITY = "Low Physical Activity";
    final static String MODERATE_ACTIVITY = "Moderate Physical Activity";
    final static String VIGOROUS_ACTIVITY = "Vigorous Physical Activity";
    final static String NO_CALIBRATION_DATA = "No calibration data";

    private static final double error = 0.001;
    /**
     * aiError is 0.001 squared, or 1e-6. convertRawToActivity uses it both as the offset
     * subtracted from each variance and as the divisor of that difference.
     */
    private static final double aiError = Math.pow(error, 2);
    static final String PREFERENCE_FILE_KEY = "sPreferencesBLELib";
    static final String LAST_MAC_ADDRESS = "lastMacAddress";
    static final String LAST_ACTIVITY_SESSION = "lastActivitySession";

    static final String JSON_ERROR_TAG = "ERROR";
    static final String JSON_NO_EXERCISE_MSG = "No such exercise";
    static final String JSON_NO_ACTIVITY_DATA_MSG = "No activity data";
    static final String JSON_NO_CALIBRATION_MSG = "No calibration data";
    static final String JSON_CALIBRATION_EXERCISE_NAME = "EXERCISE";
    static final String JSON_CALIBRATION_MEAN_NAME = "MEAN";
    static final String JSON_CALIBRATION_SD_NAME = "SD";
    final static double gConversion = 0.101972;

    final static int IDLE_OPERATION_VALUE = 0;
    final static int RAW_OPERATION_VALUE = 1;
    final static int ACTIVITY_OPERATION_VALUE = 2;
    final static int DOWNLOAD_OPERATION_VALUE = 4;
    final static int DELETE_OPERATION_VALUE = 5;
    final static int SWITCH_OFF_OPERATION_VALUE = 10;
    /* RAW samples over which convertRawToActivity gives one AI from raw */
    final static int RAW_AI_EPOCH = 10;

    /* convertRawToActivity - Function that converts lists of X, Y and Z axis measurements into a single Activity Index number */
    static double convertRawToActivity(ArrayList<Double> accX, ArrayList<Double> accY, ArrayList<Double> accZ) {
        // Get standard deviations
        double stdevX = ConstantsClass.stdev(accX);
        double stdevY = ConstantsClass.stdev(accY);
        double stdevZ = ConstantsClass.stdev(accZ);
        // Combine variances: each axis adds (variance - 1e-6) / 1e-6, and the three terms are
        // averaged before the square root. Example: variances of 4e-6 on every axis give terms of
        // 3, a mean of 3 and an AI of about 1.732.
        double ai = Math.sqrt((((Math.pow(stdevX, 2) - aiError) / (aiError) + (Math.pow(stdevY, 2) - aiError) / (aiError) + (Math.pow(stdevZ, 2) - aiError) / (aiError)) / 3.0));
        // Ensure calculation produced a valid value. If not, set it to 0
        if (Double.isNaN(ai)) {
            // The averaged term is negative when the mean variance is under 1e-6, and its square
            // root is NaN. Constant readings give variance 0 on every axis, terms of -1 and
            // sqrt(-1) = NaN, so still data ends at 0. An empty axis list also arrives here as NaN
            // through stdev.
            ai = 0.0;
        }
        return ai;
    }

    /**
     * Computes the population standard deviation as the mean of squares minus the square of the
     * mean. Example: 1, 2, 3 give a square mean of 14/3 and a mean of 2, so the variance is 2/3
     * and the result about 0.816. An empty list divides 0 by 0 and returns NaN. Rounding on
     * near-constant data can push the variance just below zero, which also gives NaN.
     */
    private static double stdev(ArrayList<Double> acc) {
        double sum = 0.0, mean, sq_sum = 0.0, variance;
        for (double d : acc) {
            sum += d;
            sq_sum += d * d;
        }
        mean = sum / acc.size();
        variance = (sq_sum / acc.size()) - (mean * mean);
        return Math.sqrt(variance);
    }
}
