package org.ixbefen.models;

/**
 * Base for the opensocial models, holding an id and created and updated timestamps, all set from
 * outside.
 */
public class Model {

  private String id;
  private long createdAt;
  private long updatedAt;

  
  /**
   * 返回唯一标识符
   *
   * @return 唯一标识符
   */
  public String getId() {
    return id;
  }

  /**
   * 返回内容创建日期
   *
   * @return 内容创建日期
   */
  public long getCreatedAt() {
    return createdAt;
  }

  /**
   * 返回更新日期
   *
   * @return 更新日期
   */
  public long getUpdatedAt() {
    return updatedAt;
  }

  /**
   * 设置内容创建日期
   *
   * @param createdAt
   */
  public void setCreatedAt(long createdAt) {
    this.createdAt = createdAt;
  }

  /**
   * 设置更新日期
   *
   * @param updatedAt
   */
  public void setUpdatedAt(long updatedAt) {
    this.updatedAt = updatedAt;
  }

  /**
   * 设置id
   *
   * @param id
   */
  public void setId(String id) {
    this.id = id;
  }
}
