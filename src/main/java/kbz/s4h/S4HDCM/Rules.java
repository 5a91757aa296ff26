/*
 * Maps a session of pressure readings to activity labels using hand-coded threshold trees.
 * classifyWindow passes the readings and a window size to Rolling.metrics and gets back one row of
 * eight rolling statistics per step. It then picks the tree for that window size and stores each
 * label under the reading at the same position. The private classifyW methods share one signature
 * and have no side effects: each reads some of the eight statistics and returns one of Still,
 * Upstairs, Walking, Brisk, Downstairs or Running. Only the trees for windows 1, 2, 3 and 5 are
 * reached from classifyWindow.
 */
package kbz.s4h.S4HDCM;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;

class Rules {

    /**
     * Only mean is read. Example: mean 52 is above 49.5 but within 54.05, giving Upstairs; mean
     * 100 gives Walking, 200 gives Brisk, and anything above 581.15 gives Running through either
     * final branch.
     */
    private String classifyW135(double mean, double width, double stdDev, double energy, double entropy, double kurtosis, double skewness, double correlation) {
        if (mean <= 81.30000305175781) {
            if (mean <= 49.5) {
                return "Still";
            } else if ( mean <= 54.04999923706055 ) {
                return "Upstairs";
            } else {
                return "Still";
            }
        } else if ( mean <= 581.1500244140625 ) {
            if (mean <= 187.14999389648438) {
                return "Walking";
            } else {
                return "Brisk";
            }
        } else if ( mean <= 594.9500122070312 ) {
            return "Running";
        } else {
            return "Running";
        }
    }


    /**
     * Splits on mean alone, with several nested bands. Example: mean 300 is above 254.45 but not
     * 367.95, giving Brisk; 400 gives Downstairs; 590 lies between 586.85 and 594.95, giving
     * Downstairs, while 600 gives Running and 647.5 gives Downstairs again.
     */
    private String classifyW155(double mean, double width, double stdDev, double energy, double entropy, double kurtosis, double skewness, double correlation) {
        if (mean <= 79.5999984741211) {
            if (mean <= 49.5) {
                return "Still";
            } else if (mean <= 65.55000305175781) {
                return "Upstairs";
            } else {
                return "Still";
            }
        } else if (mean <= 581.1500244140625) {
            if (mean <= 187.14999389648438) {
                if (mean <= 166.60000610351562) {
                    if (mean <= 131.25) {
                        return "Walking";
                    } else {
                        return "Walking";
                    }
                } else if (mean <= 174.35000610351562) {
                    return "Walking";
                } else {
                    return "Walking";
                }
            } else if (mean <= 254.4499969482422) {
                if (mean <= 208.29998779296875) {
                    return "Upstairs";
                } else {
                    return "Upstairs";
                }
            } else if (mean <= 367.95001220703125) {
                return "Brisk";
            } else {
                return "Downstairs";
            }
        } else if (mean <= 594.9500122070312) {
            if (mean <= 586.8499755859375) {
                return "Running";
            } else {
                return "Downstairs";
            }
        } else if (mean <= 647.75) {
            if (mean <= 647.0999755859375) {
                return "Running";
            } else {
                return "Downstairs";
            }
        } else if (mean <= 766.0) {
            return "Running";
        } else {
            return "Running";
        }
    }


    /**
     * Mixes mean, width, energy and skewness. Example: mean 70 with energy 120 gives Upstairs;
     * mean 100, width 300 and skewness 250 gives Brisk; width 700 with mean 500 gives Downstairs.
     */
    private String classifyW235(double mean, double width, double stdDev, double energy, double entropy, double kurtosis, double skewness, double correlation) {
        if (mean <= 81.30000305175781) {
            if (energy <= 97.0) {
                return "Still";
            } else {
                return "Upstairs";
            }
        } else if (width <= 594.625) {
            if (skewness <= 208.4499969482422) {
                return "Walking";
            } else {
                return "Brisk";
            }
        } else if (mean <= 551.1500244140625) {
            return "Downstairs";
        } else {
            return "Running";
        }
    }


    /**
     * Width alone decides Still, and energy above 594.625 is then split only by kurtosis. Example:
     * width 200, energy 300, skewness 250 and stdDev 20 gives Upstairs, and the same with width
     * 300 gives Brisk; stdDev 40 with skewness 350 gives Downstairs.
     */
    private String classifyW255(double mean, double width, double stdDev, double energy, double entropy, double kurtosis, double skewness, double correlation) {
        if (width <= 78.6500015258789) {
            return "Still";
        } else if (energy <= 594.625) {
            if (skewness <= 208.4499969482422) {
                if (skewness <= 174.35000610351562) {
                    if (mean <= 66.5999984741211) {
                        return "Upstairs";
                    } else {
                        return "Walking";
                    }
                } else if (entropy <= 426.3399963378906) {
                    return "Walking";
                } else {
                    return "Upstairs";
                }
            } else if (stdDev <= 31.536962509155273) {
                if (width <= 264.7249755859375) {
                    return "Upstairs";
                } else {
                    return "Brisk";
                }
            } else if (skewness <= 317.4000244140625) {
                return "Upstairs";
            } else {
                return "Downstairs";
            }
        } else if (kurtosis <= 551.1500244140625) {
            return "Downstairs";
        } else {
            return "Running";
        }
    }


    /**
     * Reads width, energy and skewness only. Example: width 50 gives Still whatever else; width
     * 100 with energy 300 and skewness 150 gives Walking, with skewness 250 Brisk, and energy 600
     * gives Running.
     */
    private String classifyW335(double mean, double width, double stdDev, double energy, double entropy, double kurtosis, double skewness, double correlation) {
        if (width <= 77.5) {
            return "Still";
        } else if (energy <= 588.4000244140625) {
            if (skewness <= 214.95001220703125) {
                return "Walking";
            } else {
                return "Brisk";
            }
        } else {
            return "Running";
        }
    }


    /**
     * Example: width 80, energy 300, skewness 150 and mean 70 gives Upstairs, and mean 80 gives
     * Walking; skewness 220 with stdDev 20 gives Brisk on both width branches; stdDev 30 with
     * skewness 250 gives Upstairs.
     */
    private String classifyW355(double mean, double width, double stdDev, double energy, double entropy, double kurtosis, double skewness, double correlation) {
        if (width <= 76.0999984741211) {
            return "Still";
        } else if (energy <= 586.0499877929688) {
            if (skewness <= 209.75) {
                if (skewness <= 185.10000610351562) {
                    if (mean <= 72.89999389648438) {
                        return "Upstairs";
                    } else {
                        return "Walking";
                    }
                } else if (kurtosis <= 172.54998779296875) {
                    return "Upstairs";
                } else {
                    return "Walking";
                }
            } else if (stdDev <= 24.98211669921875) {
                if (width <= 264.01666259765625) {
                    return "Brisk";
                } else {
                    return "Brisk";
                }
            } else if (skewness <= 288.3500061035156) {
                return "Upstairs";
            } else {
                return "Downstairs";
            }
        } else {
            return "Running";
        }
    }


    /**
     * Same shape as classifyW335 with lower cut-offs, 71.83 for width and 574.9 for energy, so a
     * width of 75 that gives Still there reaches the energy test here.
     */
    private String classifyW535(double mean, double width, double stdDev, double energy, double entropy, double kurtosis, double skewness, double correlation) {
        if (width <= 71.83000183105469) {
            return "Still";
        } else if (energy <= 574.9000244140625) {
            if (skewness <= 214.95001220703125) {
                return "Walking";
            } else {
                return "Brisk";
            }
        } else {
            return "Running";
        }
    }


    /**
     * Every skewness up to 215.1 ends in Walking whatever the inner tests give. Above that, stdDev
     * up to 26.887 gives Brisk; otherwise energy 250 gives Upstairs and energy 300 gives
     * Downstairs.
     */
    private String classifyW555(double mean, double width, double stdDev, double energy, double entropy, double kurtosis, double skewness, double correlation) {
        if (width <= 71.83000183105469) {
            return "Still";
        } else if (energy <= 574.9000244140625) {
            if (skewness <= 215.10000610351562) {
                if (skewness <= 197.85000610351562) {
                    if (skewness <= 177.0) {
                        return "Walking";
                    } else {
                        return "Walking";
                    }
                } else if (energy <= 200.4499969482422) {
                    return "Walking";
                } else {
                    return "Walking";
                }
            } else if (stdDev <= 26.88726806640625) {
                if (width <= 264.5299987792969) {
                    return "Brisk";
                } else {
                    return "Brisk";
                }
            } else if (energy <= 254.4499969482422) {
                return "Upstairs";
            } else {
                return "Downstairs";
            }
        } else {
            return "Running";
        }
    }


    /**
     * Returns an empty map for any window other than 1, 2, 3 or 5, because the switch has no
     * default. Keys are the pressure readings themselves, so equal readings share one entry: the
     * later label replaces the earlier one, and the entry keeps its first position in iteration
     * order. Rows are indexed against sessionPress, so metrics must return no more rows than there
     * are readings.
     */
    LinkedHashMap<Double, String> classifyWindow(double[] sessionPress, int window) throws FileNotFoundException, UnsupportedEncodingException {
        Rolling r = new Rolling();
        double[][] rolledMetrics = r.metrics( sessionPress, window);
        // Presized to the number of readings, the most entries the loop can add.
        LinkedHashMap<Double, String> classifiedSess = new LinkedHashMap<>(sessionPress.length);
        // Counts rows consumed; both branches increment it before the put, so i - 1 is always the
        // current row's index into sessionPress.
        int i = 0;
        double m, w, s, e, en, k, sk, cr;
        String classification;
        switch(window) {
            case 1:
                // Prints the tree label to standard output on every call, before any row is
                // processed.
                System.out.println("W1.35");
                for (double[] line : rolledMetrics) {
                    // Row columns are taken in argument order: mean, width, stdDev, energy,
                    // entropy, kurtosis, skewness, correlation; no tree reads correlation.
                    m = line[0]; w = line[1]; s = line[2]; e = line[3]; en = line[4]; k = line[5]; sk = line[6]; cr = line[7];
                    // Rows before the window fills get a single-space label. Example: with window
                    // 3, rows 0 and 1 give i + 1 of 1 and 2, below 3, so both get " " and row 2 is
                    // the first classified; with window 1 every row is classified.
                    if (i + 1 >= window) {
                        classification = classifyW135(m, w, s, e, en, k, sk, cr);
                        i++;
                    } else {
                        classification = " ";
                        i++;
                    }
                    // Inserting the label under the reading keeps the output in session order,
                    // since LinkedHashMap iterates by first insertion.
                    classifiedSess.put(sessionPress[i - 1], classification);
                }
                break;
            // Windows 2, 3 and 5 repeat the window-1 loop unchanged, differing only in the tree
            // called and the label printed.
            case 2:
                System.out.println("W2.35");
                for (double[] line : rolledMetrics) {
                    m = line[0]; w = line[1]; s = line[2]; e = line[3]; en = line[4]; k = line[5]; sk = line[6]; cr = line[7];
                    // With window 2 only row 0 gets the blank label.
                    if (i + 1 >= window) {
                        classification = classifyW235(m, w, s, e, en, k, sk, cr);
                        i++;
                    } else {
                        classification = " ";
                        i++;
                    }
                    classifiedSess.put(sessionPress[i - 1], classification);
                }
                break;
            case 3:
                System.out.println("W3.35");
                for (double[] line : rolledMetrics) {
                    m = line[0]; w = line[1]; s = line[2]; e = line[3]; en = line[4]; k = line[5]; sk = line[6]; cr = line[7];
                    // With window 3 rows 0 and 1 are left blank.
                    if (i + 1 >= window) {
                        classification = classifyW335(m, w, s, e, en, k, sk, cr);
                        i++;
                    } else {
                        classification = " ";
                        i++;
                    }
                    classifiedSess.put(sessionPress[i - 1], classification);
                }
                break;
            case 5:
                System.out.println("W5.35");
                for (double[] line : rolledMetrics) {
                    m = line[0]; w = line[1]; s = line[2]; e = line[3]; en = line[4]; k = line[5]; sk = line[6]; cr = line[7];
                    // With window 5 the first four rows are left blank, so a session shorter than
                    // five readings yields only blank labels.
                    if (i + 1 >= window) {
                        classification = classifyW535(m, w, s, e, en, k, sk, cr);
                        i++;
                    } else {
                        classification = " ";
                        i++;
                    }
                    classifiedSess.put(sessionPress[i - 1], classification);
                }
                break;
        }

        // Entries for blank rows stay in the map, so callers see " " rather than a missing key for
        // early readings.
        return classifiedSess;
    }
}
