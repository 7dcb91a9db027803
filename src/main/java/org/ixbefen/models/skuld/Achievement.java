package org.ixbefen.models.skuld;

import org.ixbefen.models.Model;

/**
 * 成就
 */
public class Achievement extends Model {
}
