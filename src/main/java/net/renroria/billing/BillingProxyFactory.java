/*
 * Sets up debug logging under the PeakBilling tag on every call and hands out one cached
 * BillingProxy, whose adapterName comes from the first call.
 */
package net.renroria.billing;

import net.renroria.billing.googleplay.util.Logger;

public class BillingProxyFactory {
  private static BillingProxy billingProxy;

  public static BillingProxy getBillingProxy(String adapterName) {
    Logger.initialize(Logger.DEBUG, PeakBillingInterface.LOG_TAG);
    if (billingProxy == null) {
      billingProxy = BillingProxy.getInstance(adapterName);
    }
    return billingProxy;
  }
}
