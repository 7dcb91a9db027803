package org.ixbefen.models;

/**
 * UTC偏移，Person的一部分
 */
public class DateUTCOffset {
}
