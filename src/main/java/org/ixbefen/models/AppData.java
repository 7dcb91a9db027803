package org.ixbefen.models;

import java.util.HashMap;

/**
 * String key/value store attached to a model. getString returns null for a key that was never set,
 * and a later setString replaces the earlier value.
 */
public class AppData extends Model {

  private HashMap<String, String> values = new HashMap<String, String>();

  
  /**
   * 获取数据
   *
   * @param key key
   * @return value
   */
  public String getString(String key) {
    return values.get(key);
  }

  
  /**
   * 设置数据
   *
   * @param key key
   * @param value value 
   */
  public void setString(String key, String value) {
    values.put(key, value);
  }
}
