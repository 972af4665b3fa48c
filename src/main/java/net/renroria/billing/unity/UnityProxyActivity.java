/*
 * Hosts a purchase flow. onCreate reads the sku and developer payload from the launching intent
 * and passes this activity to the BillingProxy singleton to start the purchase. The result that
 * arrives in onActivityResult goes back to the proxy, and then the activity closes. A broadcast of
 * ACTION_FINISH also closes it. If it is destroyed before any result arrives, a Google Play proxy
 * is told the purchase failed.
 */
package net.renroria.billing.unity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import net.renroria.billing.BillingError;
import net.renroria.billing.BillingProxy;
import net.renroria.billing.googleplay.util.Logger;

public class UnityProxyActivity extends Activity {
  public static final String ACTION_FINISH = "net.renroria.billing.ACTION_FINISH";

  private BroadcastReceiver broadcastReceiver;
  /**
   * Set once a result arrives; onDestroy uses it to tell a normal close from one without a
   * purchase result.
   */
  private boolean onActivityResultCalled;
  private String sku;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    onActivityResultCalled = false;

    broadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Skips a second finish when the activity is already closing.
        if (!isFinishing()) {
          finish();
        }
      }
    };
    registerReceiver(broadcastReceiver, new IntentFilter(ACTION_FINISH));

    Intent data = getIntent();
    sku = data.getStringExtra("sku");
    String developerPayLoad = data.getStringExtra("developerPayload");

    BillingProxy proxy = BillingProxy.getInstance();
    if (proxy == null) {
      Logger.purchaseLog( "Finishing UnityProxyActivity because billing proxy is null." );
      // onDestroy still runs afterwards, but with a null proxy no failure is reported.
      finish();
    }
    else {
      proxy.startPurchaseFlow(this, sku, developerPayLoad);
      Logger.purchaseLog( "UnityProxyActivity created.");
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent purchaseData) {
    onActivityResultCalled = true;
    Logger.purchaseLog( "UnityProxyActivity onActivityResult");

    if (!BillingProxy.getInstance().onActivityResult(requestCode, resultCode, purchaseData)) {
      super.onActivityResult(requestCode, resultCode, purchaseData);
    }

    Logger.d( "Finishing UnityProxyActivity..." );
    // Closes whether or not the proxy handled the result.
    finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    unregisterReceiver(broadcastReceiver);

    if (!onActivityResultCalled) {
      BillingProxy proxy = BillingProxy.getInstance();
      if (proxy != null && proxy.isGooglePlayBilling()) {
        BillingError error = BillingError.internalError(BillingError.ON_ACTIVITY_RESULT_NOT_CALLED, "onActivity result is not called.");
        proxy.callPurchaseFail(error.getErrorCode(), error.getMessage(), sku, false);
      }
    }

    Logger.purchaseLog( "UnityProxyActivity destroyed.");
  }
}
