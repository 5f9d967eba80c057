/*
 * A policy of log collection (what to collect from where); log-sync configurations can be
 * filled from one.
 */
package com.zalmerio.logcollection.system;

public class LogCollectionPolicy {
}
