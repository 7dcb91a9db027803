package org.ixbefen.models;

/**
 * 组织信息，Person的一部分
 */
public class Organization {
}
