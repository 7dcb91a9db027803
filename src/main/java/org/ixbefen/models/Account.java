package org.ixbefen.models;

/**
 * 账户信息，Person的一部分
 */
public class Account {
}
