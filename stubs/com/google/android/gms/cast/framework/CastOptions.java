/*
 * Stand-in for com.google.android.gms.cast.framework.CastOptions (play-services-cast-framework, not served), with
 * its Builder.
 */
package com.google.android.gms.cast.framework;

public class CastOptions {
  /**
   * Only the receiver app id is kept here; the library's CastOptions carries many other options
   * that have no counterpart in this stub.
   */
  private final String receiverApplicationId;

  private CastOptions(String receiverApplicationId) {
    this.receiverApplicationId = receiverApplicationId;
  }

  public String getReceiverApplicationId() {
    return receiverApplicationId;
  }

  public static class Builder {
    private String receiverApplicationId = "";

    public Builder setReceiverApplicationId(String receiverApplicationId) {
      this.receiverApplicationId = receiverApplicationId;
      return this;
    }

    public CastOptions build() {
      return new CastOptions(receiverApplicationId);
    }
  }
}
