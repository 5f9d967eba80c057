/*
 * The record filters of a collection pass.
 */
package com.zalmerio.logcollection.data.filters;

public class FilterManager {
}
