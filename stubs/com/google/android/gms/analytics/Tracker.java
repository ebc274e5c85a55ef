/*
 * Stand-in for the analytics service's tracker, which no package registry serves.
 */
package com.google.android.gms.analytics;

public class Tracker {
}
