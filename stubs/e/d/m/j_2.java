// Stand-in for React Native's ReactActivity (e.d.m.j_2 in the app's build): an Activity whose
// lifecycle goes to its ReactActivityDelegate (k). O() = createReactActivityDelegate, P() =
// getMainComponentName.
package e.d.m;

import android.app.Activity;
import android.os.Bundle;

public abstract class j_2 extends Activity {
  private final k delegate;

  protected j_2() {
    delegate = O();
  }

  protected k O() {
    return new k(this, P());
  }

  protected String P() {
    return null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    delegate.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    delegate.onDestroy();
  }
}
