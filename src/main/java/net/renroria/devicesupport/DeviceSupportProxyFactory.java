/*
 * Lazily fetches DeviceSupportProxy.getInstance() once and returns the cached reference
 * afterwards.
 */
package net.renroria.devicesupport;

public class DeviceSupportProxyFactory {

  private static DeviceSupportProxy deviceSupportProxy;

  public static DeviceSupportProxy getDeviceSupportProxy() {

    if (deviceSupportProxy == null) {
      deviceSupportProxy = DeviceSupportProxy.getInstance();
    }

    return deviceSupportProxy;
  }
}
