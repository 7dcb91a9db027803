package org.ixbefen.models.skuld;

import org.ixbefen.models.Person;

/**
 * 玩家
 */
public class Player extends Person {
}
