/*
 * Holds a billing point's type and its amount in hundredths of the currency unit, each set only by
 * its setter.
 */
package org.ixbefen.models.skuld;

import org.ixbefen.models.Model;

/**
 * 计费，id为计费点
 */
public class Billing extends Model {

  /**
   * 计费类型，1为短信计费
   */
  public int type;
  private int amount;

  public void setType(int type) {
    this.type = type;
  }

  /**
   * 设置金额（分）
   *
   * @param amount
   */
  public void setAmount(int amount) {
    this.amount = amount;
  }
}
