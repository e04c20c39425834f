/*
 * An empty abstract base type for the suit's metrics classes.
 */
package com.lb.suit;

public abstract class SuitMetrics {
}
