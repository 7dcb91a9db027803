package org.ixbefen.models;

/**
 * 姓名，Person的一部分
 */
public class Name {
}
