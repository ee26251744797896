/*
 * Gives access to the in-app billing service, either directly or through a callback.
 */
package com.dranevan.SabbathSchoolAudio.billing;

import com.android.vending.billing.IInAppBillingService;

public interface BillingServiceHolder {
    IInAppBillingService getBillingService();
    void notify(Callback<IInAppBillingService> callback);
}
