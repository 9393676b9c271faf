/* Stand-in for xUtils 2's RequestParams (not served by Maven Central), written from the callers. */
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Headers and body parameters of one request. A File value makes the POST body multipart.
 */
public class RequestParams {
    final List<String[]> headers = new ArrayList<String[]>();
    final List<Object[]> bodyParams = new ArrayList<Object[]>();

    public void addHeader(String name, String value) {
        headers.add(new String[]{name, value});
    }

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new Object[]{name, value});
    }

    public void addBodyParameter(String name, File file) {
        bodyParams.add(new Object[]{name, file});
    }
}
