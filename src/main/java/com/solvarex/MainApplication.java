package com.solvarex;

import android.app.Application;
import android.content.Context;

import com.facebook.soloader.SoLoader;

import com.reactnativecommunity.asyncstorage.c_2;
import e.d.m.f_2;
import e.d.m.m;
import e.d.m.o;
import e.d.m.r;
import e.d.m.s;

import java.util.List;

/**
 * Exposes reactNativeHost through a(); onCreate reads it again via a().h().
 */
public class MainApplication extends Application implements m {
  private final r reactNativeHost = new r(this) {
    @Override
    public boolean k() {
      return false;
    }

    @Override
    protected List<s> g() {
      @SuppressWarnings("UnnecessaryLocalVariable")
      List<s> packages = new f_2(this).a();

      // Appended after the list built by f_2, so these two packages always come last.
      packages.add(new AppNativeModulePackage());
      packages.add(new c_2());
      return packages;
    }

    @Override
    protected String e() {
      return "index";
    }
  };

  @Override
  public r a() {
    return reactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Runs before initFlipper, whose argument comes from the host built above.
    SoLoader.init(this, false);
    initFlipper(this, a().h());
  }

  private static void initFlipper(Context context, o reactInstanceManager) {
  }
}
