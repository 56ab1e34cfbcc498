/*
 * Stand-in for the comScore analytics library, written for this project from its callers: it
 * sends nothing, it records and prints each measurement it is given with its labels.
 */
package com.comscore;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Analytics {
    private static final Configuration configuration = new Configuration();
    private static final List<String> measurements = new ArrayList<>();
    private static boolean started;

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static void setLogLevel(int level) {
    }

    public static void start(Context context) {
        started = true;
        record("start " + configuration.getPublisherConfigurations());
    }

    public static boolean isStarted() {
        return started;
    }

    /** Every measurement so far, oldest first, one line each as printed. */
    public static List<String> getMeasurements() {
        return measurements;
    }

    /** Records one measurement: its name, stream type and labels in key order. */
    public static void record(String name, int streamType, Map<String, String> labels) {
        record(name + " " + streamType + " " + new TreeMap<>(labels));
    }

    public static synchronized void record(String measurement) {
        measurements.add(measurement);
        System.out.println("comScore: " + measurement);
    }
}
