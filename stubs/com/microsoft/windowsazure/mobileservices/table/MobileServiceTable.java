// Replacement for the Azure Mobile Services client (not served): one table of the service.
package com.microsoft.windowsazure.mobileservices.table;

import com.microsoft.windowsazure.mobileservices.table.query.ExecutableQuery;

public class MobileServiceTable<E> {

    private final String tableUrl;
    private final String appKey;
    private final Class<E> clazz;

    public MobileServiceTable(String tableUrl, String appKey, Class<E> clazz) {
        this.tableUrl = tableUrl;
        this.appKey = appKey;
        this.clazz = clazz;
    }

    public ExecutableQuery<E> where() {
        return new ExecutableQuery<E>(tableUrl, appKey, clazz);
    }
}
