/*
 * Checks hand-worked numbers for calibration stored through DatabaseHelper, the activity index of
 * ConstantsClass, the window labels of Rules and the rolling statistics of Rolling. Robolectric
 * supplies the application context the database needs, and each test builds its own objects, so
 * nothing carries over between tests.
 */
package kbz.s4h.S4HDCM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void calibrationTrimsFirstAndLastAndUpdatesTheExercise() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.createTables();
        // The first and last values, 9 or 0, sit far from the middles 1, 2, 3 and 4, 6, 8, so the
        // expected result shows whether they were trimmed.
        double[][] sessions = {{9, 1, 2, 3, 9}, {0, 4, 6, 8, 0}};
        for (int session = 0; session < sessions.length; session++) {
            for (double ai : sessions[session]) {
                db.insertDataOfBTSensorActivityIndex(new double[]{session, 0, ai}, "");
            }
            db.insertDataCalibrationModel(session, "Still");
        }
        Map<String, Double[]> calibration = db.getCalibrationValues();
        assertEquals(1, calibration.size());
        // 6 and 2 are the mean and the n−1 standard deviation of 4, 6, 8 alone (deviations −2, 0,
        // 2 give sqrt(8/2) = 2), so the second session's calibration of "Still" replaced the
        // first.
        assertArrayEquals(new Double[]{6.0, 2.0}, calibration.get("Still"));
        assertEquals(1, db.selectData(ConstantsClass.TABLE_CALIBRATION_MODEL).getCount());
    }

    private static ArrayList<Double> list(double... values) {
        ArrayList<Double> list = new ArrayList<>();
        for (double v : values) {
            list.add(v);
        }
        return list;
    }

    @Test
    public void rawToActivityIndexAndNaNGivesZero() {
        // Every axis varies by ±0.002: variance 4e-6, so each term is 3 and the AI sqrt(3).
        ArrayList<Double> axis = list(0.002, -0.002, 0.002, -0.002);
        assertEquals(Math.sqrt(3), ConstantsClass.convertRawToActivity(axis, axis, axis), 1e-6);
        ArrayList<Double> still = list(1, 1, 1, 1);
        assertEquals(0.0, ConstantsClass.convertRawToActivity(still, still, still), 0);
        // Empty axes are the NaN case: the expected result is 0, not NaN.
        assertEquals(0.0, ConstantsClass.convertRawToActivity(list(), list(), list()), 0);
    }

    @Test
    public void rulesThresholdsTakeTheLowerBranchOnEquality() throws Exception {
        double[] means = {49.5, 54.0, 60.0, 100.0, 187.14999389648438, 200.0, 600.0};
        String[] labels = {"Still", "Upstairs", "Still", "Walking", "Walking", "Brisk", "Running"};
        LinkedHashMap<Double, String> classified = new Rules().classifyWindow(means, 1);
        assertEquals(Arrays.asList(labels), new ArrayList<>(classified.values()));
        // With window 4 the expected map is empty, rather than padded with blank labels as in the
        // window 3 case below.
        assertTrue(new Rules().classifyWindow(means, 4).isEmpty());
        // Window 3: the first two samples have no full window; each label is that of the window ending at its sample.
        LinkedHashMap<Double, String> window3 = new Rules().classifyWindow(new double[]{1, 2, 3, 700, 800, 900}, 3);
        assertEquals(Arrays.asList(" ", " ", "Still", "Brisk", "Running", "Running"), new ArrayList<>(window3.values()));
    }

    @Test
    public void rollingWindowsFillTheRowOfTheirLastValue() {
        double[][] rows = new Rolling().metrics(new double[]{1, 2, 3, 4}, 2);
        assertArrayEquals(new double[8], rows[0], 0);
        // Row 1 covers 1 and 2 and fits count 2, mean 1.5, population standard deviation 0.5,
        // median 1.5, variance 0.25, min 1, max 2 and sum 3; row 0 has no full window of 2 and
        // stays all 0.
        assertArrayEquals(new double[]{2, 1.5, 0.5, 1.5, 0.25, 1, 2, 3}, rows[1], 1e-12);
        assertEquals(3.5, rows[3][1], 1e-12);
        assertEquals(3.0, new Rolling().metrics(new double[]{5, 1, 3}, 3)[2][3], 0); // median of an odd window
    }
}
