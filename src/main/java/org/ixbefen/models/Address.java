package org.ixbefen.models;

/**
 * 地址信息，Person的一部分
 */
public class Address {
}
