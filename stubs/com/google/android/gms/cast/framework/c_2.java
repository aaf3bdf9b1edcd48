/*
 * Stand-in for com.google.android.gms.cast.framework.CastOptions (play-services-cast-framework, not served);
 * c_2.a = CastOptions.Builder. Short names as the app calls them.
 */
package com.google.android.gms.cast.framework;

public class c_2 {
  private final String receiverApplicationId;

  private c_2(String receiverApplicationId) {
    this.receiverApplicationId = receiverApplicationId;
  }

  public String getReceiverApplicationId() {
    return receiverApplicationId;
  }

  /** CastOptions.Builder. */
  public static class a {
    private String receiverApplicationId = "";

    /** setReceiverApplicationId. */
    public a b(String receiverApplicationId) {
      this.receiverApplicationId = receiverApplicationId;
      return this;
    }

    /** build. */
    public c_2 a() {
      return new c_2(receiverApplicationId);
    }
  }
}
