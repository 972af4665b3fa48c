/*
 * Caches the GuestAuthenticationProxy singleton; because that singleton is built only once, only
 * the adapter name from the first call takes effect.
 */
package net.renroria.guestauthentication;

public class GuestAuthenticationProxyFactory {

  private static GuestAuthenticationProxy guestAuthenticationProxy;

  public static GuestAuthenticationProxy getGuestAuthenticationProxy(String adapterName) {
    if (guestAuthenticationProxy == null) {
      guestAuthenticationProxy =  GuestAuthenticationProxy.getInstance(adapterName);
    }

    return guestAuthenticationProxy;
  }
}
