package net.renroria.guestauthentication;

public class GuestAuthenticationProxyFactory {

  /**
   * Holds the guest authentication proxy. The adapterName only matters on the first call.
   */
  private static GuestAuthenticationProxy deviceSupportProxy;

  public static GuestAuthenticationProxy getGuestAuthenticationProxy(String adapterName) {
    if (deviceSupportProxy == null) {
      deviceSupportProxy =  GuestAuthenticationProxy.getInstance(adapterName);
    }

    return deviceSupportProxy;
  }
}
