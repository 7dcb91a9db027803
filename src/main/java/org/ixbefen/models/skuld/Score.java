/*
 * Holds a leaderboard score and the leaderboard's id, both public fields that the setters just
 * assign.
 */
package org.ixbefen.models.skuld;

import org.ixbefen.models.Model;

/**
 * 排行榜分数
 */
public class Score extends Model {

  public int score;
  public int leaderboardId;

  /**
   * 设置分数
   *
   * @param score
   */
  public void setScore(int score) {
    this.score = score;
  }

  /**
   * 设置排行榜id
   *
   * @param leaderboardId
   */
  public void setLeaderboardId(int leaderboardId) {
    this.leaderboardId = leaderboardId;
  }
}
