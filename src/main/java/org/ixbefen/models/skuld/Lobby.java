package org.ixbefen.models.skuld;

import org.ixbefen.models.Model;

/**
 * 大厅
 */
public class Lobby extends Model {
}
