// Replacement for the Azure Mobile Services client (not served): tables are read with plain HTTP
// queries against the service URL (here the local server of stubs/localserver).
package com.microsoft.windowsazure.mobileservices;

import android.content.Context;

import com.microsoft.windowsazure.mobileservices.table.MobileServiceTable;

public class MobileServiceClient {

    private final String appUrl;
    private final String appKey;

    public MobileServiceClient(String appUrl, String appKey, Context context) {
        this.appUrl = appUrl.endsWith("/") ? appUrl : appUrl + "/";
        this.appKey = appKey;
    }

    public <E> MobileServiceTable<E> getTable(Class<E> clazz) {
        return new MobileServiceTable<E>(appUrl + "tables/" + clazz.getSimpleName(), appKey, clazz);
    }
}
