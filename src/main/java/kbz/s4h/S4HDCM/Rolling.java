/*
 * Computes rolling statistics over a fixed-size window of doubles. metrics feeds the values
 * through a queue, and each time the queue is full it copies the window into a list, has the
 * private helpers compute eight figures, and writes them as one output row. The helpers divide by
 * window rather than n - 1, so variance and std are population figures.
 */
package kbz.s4h.S4HDCM;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Queue;

class Rolling {

    /**
     * Row i describes the window ending at values[i]: the value, mean, std, median, variance, min,
     * max and sum. The first window - 1 rows have no full window and stay zero; for example, 1, 2,
     * 3, 4 with window 2 give a zero first row and means 1.5, 2.5, 3.5. A window of 0 throws at
     * q.remove().
     */
    double[][] metrics(double[] values, int window) {
        Queue<Double> q = new ArrayDeque<Double>();
        double[][] out = new double[values.length][8];
        double avg, std, var, median, sum, min, max;
        // count starts at window - 1, the index of the first value that completes a window. It
        // advances once per full window, so each row sits at the index of the value that closed
        // it.
        int count = window - 1;
        for (double d : values) {
            if (q.size() < window) q.add(d);
            if (q.size() == window) {
                ArrayList<Double> elements = new ArrayList<Double>();
                // Removing the head while copying leaves window - 1 items in the queue. The next
                // value fills it again, so each step slides the window by exactly one.
                elements.add(q.remove());
                elements.addAll(q);
                System.out.println(elements);
                avg = Rolling.average(elements, window);
                std = Rolling.std(elements, window);
                median = Rolling.median(elements, window);
                var = Rolling.variance(elements, window);
                min = Rolling.min(elements);
                max = Rolling.max(elements);
                sum = Rolling.sum(elements);
                out[count][0] = d;
                out[count][1] = avg;
                out[count][2] = std;
                out[count][3] = median;
                out[count][4] = var;
                out[count][5] = min;
                out[count][6] = max;
                out[count][7] = sum;
                count++;
            }
        }
        return out;
    }

    private static double min(ArrayList<Double> elements) {
        return Collections.min(elements);
    }

    private static double max(ArrayList<Double> elements) {
        return Collections.max(elements);
    }

    private static double sum(ArrayList<Double> elements) {
        double sum = 0.0;
        for (double d : elements) sum += d;
        return sum;
    }

    private static double median(ArrayList<Double> elements, int window) {
        // Sorts a copy so that elements keeps its arrival order for the other helpers.
        ArrayList<Double> listCopy = new ArrayList<Double>(elements);
        Collections.sort(listCopy);
        if (listCopy.size() == 0) {
            return 0.0;
        } else if (listCopy.size() % 2 == 1) {
            return listCopy.get(listCopy.size() / 2);
        } else {
            // For an even size this averages the items at size/2 and (size-1)/2. For 4, 1, 3, 2,
            // sorted to 1, 2, 3, 4, those are 3 and 2, giving 2.5.
            return (listCopy.get((listCopy.size()) / 2) + listCopy.get((listCopy.size() - 1) / 2)) / 2.0;
        }
    }

    private static double average(ArrayList<Double> q, int window) {
        double sum = 0.0;
        for (double a : q) {
            sum += a;
        }
        // Divides by window rather than by q.size(). The two are equal for every list that metrics
        // passes in.
        return sum / window;
    }

    private static double variance(ArrayList<Double> q, int window) {
        double avg = Rolling.average(q, window);
        double temp = 0.0;
        for (double a : q) {
            temp += (a - avg) * (a - avg);
        }
        // This is the population variance. For the window 1, 2 the mean is 1.5, the squared
        // deviations add to 0.5, and 0.5 / 2 gives 0.25, so std is 0.5.
        return temp / window;
    }

    private static double std(ArrayList<Double> q, int window) {
        return Math.sqrt(Rolling.variance(q, window));
    }
}
