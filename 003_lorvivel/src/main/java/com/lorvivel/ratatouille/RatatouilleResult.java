/*
 * Immutable pair of a native state code and its confidence, printed as [state, confidence].
 */
package com.lorvivel.ratatouille;

public class RatatouilleResult {
  private final int state;
  private final double confidence;

  public RatatouilleResult(int state, double confidence) {
    this.state = state;
    this.confidence = confidence;
  }

  @Override public String toString() {
    return "[" + state + ", " + confidence + "]";
  }
}
