// Replacement for the Azure Mobile Services client (not served): the rows a query returned.
package com.microsoft.windowsazure.mobileservices;

import java.util.ArrayList;
import java.util.Collection;

public class MobileServiceList<E> extends ArrayList<E> {

    public MobileServiceList(Collection<E> rows) {
        super(rows);
    }
}
