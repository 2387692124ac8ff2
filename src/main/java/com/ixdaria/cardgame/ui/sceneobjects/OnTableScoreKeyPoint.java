/*
 * Gives fixed positions on the score badge quad as x, y, z offsets, with z always 0. Any constant
 * without its own case falls back to the origin.
 */
package com.ixdaria.cardgame.ui.sceneobjects;

import com.ixdaria.mobilestorm.util.Float3;

public enum OnTableScoreKeyPoint {

  ScoreAreaTopRightSmall,
  ScoreAreaTopRightLarge,
  ScoreAreaBottomLeft,
  AvatarTopLeft,
  AvatarBottomLeft,
  AvatarTopRight;

  /**
   * A new Float3 is returned on each call, so a caller can change the result without affecting
   * other callers.
   */
  public static Float3 getXyz(OnTableScoreKeyPoint onTableScoreKeyPoint) {
    switch (onTableScoreKeyPoint) {
      case ScoreAreaTopRightSmall:
        return new Float3(0.25390625f, 0.35407725f, 0.0f);
      case ScoreAreaTopRightLarge:
        return new Float3(0.29296875f, 0.35407725f, 0.0f);
      case ScoreAreaBottomLeft:
        return new Float3(0.0f, -0.075107306f, 0.0f);
      case AvatarTopLeft:
        return new Float3(-0.3594f, 0.5f, 0.0f);
      case AvatarBottomLeft:
        return new Float3(-0.328125f, -0.2167382f, 0.0f);
      case AvatarTopRight:
        return new Float3(0.0f, 0.5f, 0.0f);
      default:
        return new Float3(0.0f, 0.0f, 0.0f);
    }
  }
}
