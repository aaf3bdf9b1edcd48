/*
 * Checks that AdParserFactoryImpl.getAdUrlResolver returns the second of the app's two resolvers
 * when the first one's getAdUrl throws. The app's hooks class is registered in the application
 * meta-data and the SDK's app context is set before the factory is built. A dynamic-proxy asset is
 * passed in whose methods return false, zero or null.
 */
package com.briridor.virtuososdk.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.IDASHManifestRenditionSelector;
import com.briridor.virtuososdk.client.IHLSManifestRenditionSelector;
import com.briridor.virtuososdk.client.IManifestParserObserver;
import com.briridor.virtuososdk.client.ads.IClientSideAdsParserProvider;
import com.briridor.virtuososdk.client.ads.IVirtuosoAdParserObserver;
import com.briridor.virtuososdk.client.ads.IVirtuosoAdUrlResolver;
import com.briridor.virtuososdk.client.autodownload.IPlaylistAssetProvider;
import com.briridor.virtuososdk.internal.impl.AdParserFactoryImpl;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's ad URL resolvers, asked in the order the app gives them: one that has no URL for an asset (its
 * getAdUrl throws MalformedURLException) passes the asset on to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class AdUrlResolverTest {

  /** The app's hooks: a resolver without ads, then one with them. */
  public static class App implements IBackgroundProcessingManager, IClientSideAdsParserProvider {
    /**
     * NONE's getAdUrl always throws MalformedURLException, while ADS returns a loopback URL.
     */
    static final IVirtuosoAdUrlResolver NONE = resolver("none", null);
    static final IVirtuosoAdUrlResolver ADS = resolver("ads", "http://127.0.0.1/ads.xml");

    @Override public IManifestParserObserver getManifestParserObserver() { return null; }
    @Override public IHLSManifestRenditionSelector getHlsRenditionSelector() { return null; }
    @Override public IDASHManifestRenditionSelector getDashRenditionSelector() { return null; }
    @Override public IPlaylistAssetProvider getPlaylistAssetProvider() { return null; }
    @Override public IClientSideAdsParserProvider getClientSideAdsParserProvider() { return this; }
    /**
     * Order matters: NONE comes first, so the expected result holds only if the factory moves past
     * a resolver that throws.
     */
    @Override public List<IVirtuosoAdUrlResolver> getAdUrlResolvers() { return List.of(NONE, ADS); }
    @Override public List<IVirtuosoAdParserObserver> getAdParserObservers() { return List.of(); }
  }

  /**
   * Builds a named resolver. A null url makes every getAdUrl call throw MalformedURLException;
   * otherwise each call parses url into a new URL.
   */
  static IVirtuosoAdUrlResolver resolver(String name, String url) {
    return new IVirtuosoAdUrlResolver() {
      @Override public URL getAdUrl(IAsset asset) throws MalformedURLException {
        if (url == null) {
          throw new MalformedURLException("no ads for this asset");
        }
        return new URL(url);
      }
      @Override public String getName() { return name; }
    };
  }

  @Test
  public void aResolverWithoutAUrlPassesTheAssetToTheNext() {
    Context context = RuntimeEnvironment.getApplication();
    // Names App under the meta-data key for the background processing manager implementation,
    // before CommonUtil gets the context and before the factory is created.
    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData
        .putString("com.briridor.virtuososdk.background.manager.impl", App.class.getName());
    CommonUtil.setAppContext(context);
    // The handler answers boolean methods with false, other primitive returns with 0 and object
    // returns with null, so the resolvers receive an asset carrying no data.
    IAsset asset = (IAsset) Proxy.newProxyInstance(IAsset.class.getClassLoader(), new Class<?>[]{IAsset.class},
        (proxy, method, args) -> method.getReturnType() == boolean.class ? false
            : method.getReturnType().isPrimitive() ? 0 : null);

    // An anonymous class inherits Object.equals, so this passes only for the very ADS instance.
    assertEquals(App.ADS, new AdParserFactoryImpl(context).getAdUrlResolver(asset));
  }
}
