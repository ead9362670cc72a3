/*
 * Shows a full-screen app-open ad when the app as a whole returns to the foreground, for users
 * without a no-ads purchase. The constructor registers for per-activity callbacks, which only
 * track the current activity to host the ad, and for process lifecycle events, whose onStart calls
 * showAdIfAvailable. That method shows a held, unexpired ad or else calls fetchAd, which checks
 * purchases before loading. The Utilities SHOW_APP_OPEN_AD flag, written in fetchAd and read
 * before showing, links the purchase check to the show decision.
 */
package sj.videoconverter;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import sj.videoconverter.utils.Utilities;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {
    /**
     * Static, so it is shared by every instance; set only when the ad appears full-screen and
     * cleared only on dismissal.
     */
    private static boolean isShowingAd = false;
    String LOG_TAG = "AppOpenManager";
    String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private AppOpenAd appOpenAd = null;
    /**
     * Rebuilt by each fetchAd call that gets past the availability check; on load it stores the ad
     * and stamps loadTime.
     */
    private AppOpenAd.AppOpenAdLoadCallback loadCallback = null;
    private final VideoConverterApplication myApplication;
    /**
     * Milliseconds from Date.getTime at load; isAdAvailable uses it only together with a non-null
     * appOpenAd.
     */
    private long loadTime = 0;
    /**
     * Set on start and resume, cleared on destroy; this is the activity the ad is shown over.
     */
    private Activity currentActivity = null;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    public AppOpenManager(VideoConverterApplication myApplication) {
        this.myApplication = myApplication;
        myApplication.registerActivityLifecycleCallbacks(this);
        // Process lifecycle observation makes onStart fire when the app comes to the foreground,
        // not on each activity switch.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        // While this flag is true, neither a show nor a fetch happens on this return to the
        // foreground.
        if (!Utilities.INSTANCE.getIS_REGISTER_FOR_ACTIVITY_RESULT()) {
            showAdIfAvailable();
        }
        Log.d(this.LOG_TAG, "onStart");
    }

    /**
     * Returns at once while an unexpired ad is held. Otherwise the purchase state is checked
     * first, and an ad loads only with no active subscription and no lifetime purchase.
     */
    public void fetchAd() {
        if (isAdAvailable()) {
            return;
        }
        this.loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd appOpenAd) {
                AppOpenManager.this.appOpenAd = appOpenAd;
                AppOpenManager.this.loadTime = new Date().getTime();
            }
        };
        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(CustomerInfo customerInfo) {
                // Becomes true only if some purchased product id contains the lifetime no-ads id;
                // for example, ids {"monthly", "vid_con_life_time_pur_no_ad_v2"} give true, and
                // the loop stops at that first match.
                boolean nonSubsRight = false;
                Set<String> set = customerInfo.getAllPurchasedProductIds();
                if (!set.isEmpty()) {
                    boolean hasLifetimePurchase = false;
                    Iterator<String> it = set.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        String str = it.next();
                        if (str.contains("vid_con_life_time_pur_no_ad")) {
                            hasLifetimePurchase = true;
                            Utilities.INSTANCE.setSHOW_APP_OPEN_AD(false);
                            break;
                        }
                    }
                    nonSubsRight = hasLifetimePurchase;
                }
                if (!customerInfo.getActiveSubscriptions().isEmpty()) {
                    Utilities.INSTANCE.setSHOW_APP_OPEN_AD(false);
                }
                // Loads only with no active subscription and no lifetime purchase, and turns the
                // flag back on so a later show is allowed.
                if (customerInfo.getActiveSubscriptions().isEmpty() && !nonSubsRight) {
                    Utilities.INSTANCE.setSHOW_APP_OPEN_AD(true);
                    AdRequest request = AppOpenManager.this.getAdRequest();
                    AppOpenAd.load(AppOpenManager.this.myApplication, AppOpenManager.this.AD_UNIT_ID, request, AppOpenManager.this.loadCallback);
                }
            }

            @Override
            public void onError(PurchasesError purchasesError) {
            }
        });
    }

    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * A loaded app-open ad expires after four hours, so an older one no longer counts.
     */
    public boolean isAdAvailable() {
        // For example, an ad checked 3h59m after loading has an age of 14,340,000 ms, under
        // 14,400,000, so it counts; at exactly four hours it does not.
        return this.appOpenAd != null && new Date().getTime() - this.loadTime < 4 * 3600000L;
    }

    public void showAdIfAvailable() {
        if (!isShowingAd && isAdAvailable()) {
            Log.d(this.LOG_TAG, "Will show ad.");
            FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Clearing the ad before fetchAd matters, or isAdAvailable would still be true
                    // and fetchAd would return at once.
                    AppOpenManager.this.appOpenAd = null;
                    AppOpenManager.isShowingAd = false;
                    AppOpenManager.this.fetchAd();
                }

                // The ad that could not show is dropped and a fresh one is fetched.
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    AppOpenManager.this.appOpenAd = null;
                    AppOpenManager.this.fetchAd();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    AppOpenManager.isShowingAd = true;
                }
            };
            // With the flag off, the held ad stays unshown and nothing is fetched, since it still
            // counts as available.
            if (Utilities.INSTANCE.getSHOW_APP_OPEN_AD()) {
                this.appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
                this.appOpenAd.show(this.currentActivity);
                return;
            }
            return;
        }
        Log.d(this.LOG_TAG, "Can not show ad.");
        // Reached when no ad is held, the held one has expired, or an ad is already showing.
        fetchAd();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        this.currentActivity = null;
    }
}
