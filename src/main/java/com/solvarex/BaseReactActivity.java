package com.solvarex;

import e.d.m.j_2;
import e.d.m.k;
import e.d.m.v;

public class BaseReactActivity extends j_2 {

  @Override
  protected k O() {
    return new k(this, P()) {
      @Override
      protected v c() {
        return new com.swmansion.gesturehandler.react.a(BaseReactActivity.this);
      }
    };
  }

  @Override
  protected String P() {
    // Fixed name that O() also hands to the k it builds.
    return "SolvaRex";
  }
}
