/*
 * Bridges a Unity scene to a store billing backend chosen at initialization. Unity passes
 * arguments packed by BillingUtil.encode, and results go back through UnitySendMessage to the game
 * object named adapterName, under method names such as NativeCallPurchaseSuccess.
 * initializeBilling must run first because it creates billingInterface, which every other store
 * call uses; most store calls are posted to the current activity's UI thread. A purchase starts in
 * startPurchase, which only launches UnityProxyActivity with the sku and payload extras, while
 * startPurchaseFlow runs the store purchase on a given activity and broadcasts ACTION_FINISH once
 * the store answers.
 */
package net.renroria.billing;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.renroria.billing.amazon.AmazonBilling;
import net.renroria.billing.googleplay.GooglePlayBilling;
import net.renroria.billing.unity.UnityProxyActivity;

public class BillingProxy {
  private static BillingProxy _instance;
  private final String adapterName;
  private PeakBillingInterface billingInterface;

  /**
   * The first call fixes adapterName; later calls with another name return the existing instance
   * unchanged.
   */
  public static BillingProxy getInstance(String adapterName) {
    if (_instance == null)
      _instance = new BillingProxy(adapterName);
    return _instance;
  }

  /**
   * Returns null until the overload taking an adapter name has run once.
   */
  public static BillingProxy getInstance() {
    return _instance;
  }

  private BillingProxy(String adapterName) {
    this.adapterName = adapterName;
  }

  public void initializeBilling(final String publicKey, String marketType) {
    // The backend is assigned on the calling thread before initialization is posted, so it is
    // already set when the posted Runnable dereferences it.
    billingInterface = createBillingInterface(marketType);
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        billingInterface.initialize(UnityPlayer.currentActivity, publicKey, new PeakBillingInterface.InitializeListener() {
          @Override
          public void onSuccess() {
            callInitializeResult(true, null);
          }

          @Override
          public void onError(BillingError error) {
            // Only the message reaches Unity; the error code is dropped for initialization
            // failures.
            callInitializeResult(false, error.getMessage());
          }
        });
      }
    });
  }

  public String getMarketUserId() {
    // Throws NullPointerException if initializeBilling has not run, as do the other unguarded
    // calls to billingInterface.
    return billingInterface.getMarketUserId();
  }

  private PeakBillingInterface createBillingInterface(String marketType) {
    // A null or blank market type selects Google Play, as does any type that does not contain
    // "amazon" in any letter case; for example, "AmazonAppStore" selects Amazon.
    if (marketType == null || "".equals(marketType.trim())) {
      return new GooglePlayBilling();
    }
    marketType = marketType.toLowerCase(Locale.US);

    if (marketType.contains("amazon")) {
      return new AmazonBilling();
    }
    return new GooglePlayBilling();
  }

  public void queryInventory(final String encodedProductIds) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // A null or blank encoded string decodes to an empty array, so the backend is queried with
        // no product ids.
        String[] productsIds = BillingUtil.decode(encodedProductIds);
        billingInterface.queryInventory(productsIds, new PeakBillingInterface.QueryInventoryListener() {
          public void onSuccess(List<Product> products) {
            callQueryInventoryResult(true, products);
          }

          @Override
          public void onError(BillingError error) {
            // A failed query reaches Unity in the same form as a successful query that found no
            // products: flag "true" and no entries.
            callQueryInventoryResult(true, Collections.<Product>emptyList());
          }
        });
      }
    });
  }

  public void startPurchase(String encodedPurchaseInfo) {
    // The decoded data must hold at least two fields, sku then payload; fewer throw
    // ArrayIndexOutOfBoundsException. Unlike the other calls, this one runs on the calling thread.
    String[] data = BillingUtil.decode(encodedPurchaseInfo);
    String sku = data[0];
    String developerPayload = data[1];
    Intent intent = new Intent(UnityPlayer.currentActivity, UnityProxyActivity.class);
    intent.putExtra("sku", sku);
    intent.putExtra("developerPayload", developerPayload);
    UnityPlayer.currentActivity.startActivity(intent);
  }

  public void startPurchaseFlow(Activity activity, String sku, String developerPayload) {
    billingInterface.purchase(activity, sku, developerPayload, new PeakBillingInterface.PurchaseListener() {
      @Override
      public void onSuccess(String transactionId, String sku, String developerPayload, String purchaseInfo, String signature, boolean isRetry) {
        // ACTION_FINISH is broadcast on both outcomes, before Unity is told the result.
        UnityPlayer.currentActivity.sendBroadcast(new Intent(UnityProxyActivity.ACTION_FINISH));
        callPurchaseSuccess(transactionId, sku, developerPayload, purchaseInfo, signature, isRetry);
      }

      @Override
      public void onError(BillingError error) {
        UnityPlayer.currentActivity.sendBroadcast(new Intent(UnityProxyActivity.ACTION_FINISH));
        // Live purchase failures always report retry as false and use the sku that was requested
        // here.
        callPurchaseFail(error.getErrorCode(), error.getMessage(), sku, false);
      }
    });
  }

  public void consumePurchase(final String purchaseInfo) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        billingInterface.consumePurchase(purchaseInfo);
      }
    });
  }

  public void retryPurchases() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Only this call checks for a missing backend; instead of throwing, it sends a
        // purchase-related log line to Unity.
        if (billingInterface == null) {
          callPurchaseLog("Failed to retry purchases, billing is not initialized.");
        } else {
          billingInterface.retryPurchases(new PeakBillingInterface.PurchaseListener() {
            @Override
            public void onSuccess(String transactionId, String sku, String developerPayload, String purchaseInfo, String signature, boolean retry) {
              // The backend's retry flag is forwarded unchanged.
              callPurchaseSuccess(transactionId, sku, developerPayload, purchaseInfo, signature, retry);
            }

            @Override
            public void onError(BillingError error) {
              // errors during retry are not reported
            }
          });
        }
      }
    });
  }

  public void callInitializeResult(boolean success, String errorMessage) {
    // errorMessage is null on success, and encode turns null into the "__null__" marker.
    UnityPlayer.UnitySendMessage(adapterName, "NativeCallInitializeResult", BillingUtil.encode(Boolean.toString(success), errorMessage));
  }

  public void callPurchaseFail(int errorCode, String errorMessage, String sku, boolean retry) {
    UnityPlayer.UnitySendMessage(adapterName, "NativeCallPurchaseFail", BillingUtil.encode(String.valueOf(errorCode),
            errorMessage, sku, Boolean.toString(retry)));
  }

  public void callPurchaseSuccess(String transactionId, String productId, String developerPayload, String purchaseInfo, String signature, boolean isRetry) {
    UnityPlayer.UnitySendMessage(adapterName, "NativeCallPurchaseSuccess",
            BillingUtil.encode(transactionId, productId, developerPayload, purchaseInfo, signature, Boolean.toString(isRetry)));
  }

  public void callQueryInventoryResult(boolean success, List<Product> products) {
    // Capacity is four entries per product plus the flag; two products give nine strings: "true",
    // then "p", currency, sku and price twice.
    List<String> params = new ArrayList<>(products.size() * 4 + 1); // all products and one flag
    params.add(Boolean.toString(success));
    for (Product p : products) {
      params.add("p"); // marks the start of a product entry
      params.add(p.getCurrency());
      params.add(p.getSku());
      params.add(p.getPriceString());
    }
    String[] paramsArr = params.toArray(new String[params.size()]);
    UnityPlayer.UnitySendMessage(adapterName, "NativeCallQueryInventoryResult", BillingUtil.encode(paramsArr));
  }

  public void callLog(String message) {
    logInternal(message, false);
  }

  public void callPurchaseLog(String message) {
    logInternal(message, true);
  }

  private void logInternal(String message, boolean purchaseRelated) {
    // Both log kinds go to NativeCallLog; the second field, "true" or "false", marks
    // purchase-related messages.
    UnityPlayer.UnitySendMessage(adapterName, "NativeCallLog", BillingUtil.encode(message, Boolean.toString(purchaseRelated)));
  }

  private void runOnUiThread(Runnable action) {
    UnityPlayer.currentActivity.runOnUiThread(action);
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // The backend's answer about whether it handled the result is returned unchanged.
    return billingInterface.onActivityResult(requestCode, resultCode, data);
  }

  public boolean isGooglePlayBilling() {
    return (billingInterface instanceof GooglePlayBilling);
  }

}
