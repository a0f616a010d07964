// Replacement for the Azure Mobile Services client (not served): builds an OData $filter such as
// "(Latitude gt 45.1) and (Latitude lt 45.3)", sends it as GET <table url>?$filter=... with the
// application key, and reads the JSON array answered into rows of the table's class.
package com.microsoft.windowsazure.mobileservices.table.query;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.microsoft.windowsazure.mobileservices.MobileServiceList;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class ExecutableQuery<E> {

    private final String tableUrl;
    private final String appKey;
    private final Class<E> clazz;
    private final StringBuilder filter = new StringBuilder();
    private String field;

    public ExecutableQuery(String tableUrl, String appKey, Class<E> clazz) {
        this.tableUrl = tableUrl;
        this.appKey = appKey;
        this.clazz = clazz;
    }

    public ExecutableQuery<E> field(String name) {
        field = name;
        return this;
    }

    public ExecutableQuery<E> gt(Number value) {
        return compare("gt", value);
    }

    public ExecutableQuery<E> lt(Number value) {
        return compare("lt", value);
    }

    public ExecutableQuery<E> and() {
        filter.append(" and ");
        return this;
    }

    private ExecutableQuery<E> compare(String operator, Number value) {
        filter.append('(').append(field).append(' ').append(operator).append(' ').append(value).append(')');
        return this;
    }

    public Future<MobileServiceList<E>> execute() {
        FutureTask<MobileServiceList<E>> task = new FutureTask<MobileServiceList<E>>(new Callable<MobileServiceList<E>>() {
            @Override
            public MobileServiceList<E> call() throws Exception {
                // Only the $filter is sent; the library's paging and ordering options have no
                // counterpart in this stub.
                URL url = new URL(tableUrl + "?$filter=" + URLEncoder.encode(filter.toString(), "UTF-8"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("X-ZUMO-APPLICATION", appKey);
                connection.setRequestProperty("Accept", "application/json");
                try {
                    // Any status but 200 fails the future with an IOException naming the status
                    // and URL, where the library reports failures as MobileServiceException.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new java.io.IOException("HTTP " + connection.getResponseCode() + " from " + url);
                    }
                    Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                    List<E> rows = new Gson().fromJson(reader, TypeToken.getParameterized(List.class, clazz).getType());
                    return new MobileServiceList<E>(rows);
                } finally {
                    connection.disconnect();
                }
            }
        });
        new Thread(task).start();
        return task;
    }
}
