/*
 * Replaces AbstractHttpClient's route planning under Robolectric with a ProxySelector-based
 * planner. The JVM's default ProxySelector reads http.proxyHost and http.proxyPort, so requests
 * made through Apache's client go to whatever server startStub set there.
 */
package com.example.piccut;

import java.net.ProxySelector;

import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Gives Apache's DefaultHttpClient under Robolectric the behaviour it has on Android: it
 * follows the JVM's proxy settings, which point the app's sites at the stub server.
 */
@Implements(AbstractHttpClient.class)
public class ShadowAbstractHttpClient {
  @Implementation
  protected HttpRoutePlanner createHttpRoutePlanner() {
    // The default scheme registry covers plain http on port 80 and https on 443.
    return new ProxySelectorRoutePlanner(SchemeRegistryFactory.createDefault(),
      ProxySelector.getDefault());
  }
}
