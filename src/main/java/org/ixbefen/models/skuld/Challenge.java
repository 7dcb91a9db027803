package org.ixbefen.models.skuld;

import org.ixbefen.models.Model;

/**
 * 挑战
 */
public class Challenge extends Model {
}
