// Stand-in for the maker's common net library, which can't be had: only the members this project calls.
package com.ixtero.common.net.http;

import com.ixtero.common.net.RequestParameterList;

/**
 * An HTTP request's parameters: those of its query string and those of its content.
 */
public class HttpRequest {

    private final RequestParameterList queryParameters;
    private final RequestParameterList contentParameters;

    public HttpRequest(final RequestParameterList queryParameters, final RequestParameterList contentParameters) {
        this.queryParameters = queryParameters;
        this.contentParameters = contentParameters;
    }

    public RequestParameterList getQueryParameters() {
        return queryParameters;
    }

    public RequestParameterList getContentParameters() {
        return contentParameters;
    }
}
