package org.ixbefen.models.skuld;

import org.ixbefen.models.Model;

/**
 * 应用
 */
public class Application extends Model {
}
