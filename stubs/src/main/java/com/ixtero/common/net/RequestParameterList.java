// Stand-in for the maker's common net library, which can't be had: only the members this project calls.
package com.ixtero.common.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ordered list of request parameters.
 */
public class RequestParameterList {

    private final Map<String, RequestParameter> parameters = new LinkedHashMap<String, RequestParameter>();

    public RequestParameterList() {
    }

    public RequestParameterList(final RequestParameterList other) {
        addParameters(other);
    }

    public void addParameter(final String name, final String value) {
        RequestParameter parameter = parameters.get(name);
        if (parameter == null) {
            parameter = new RequestParameter(name);
            parameters.put(name, parameter);
        }
        parameter.addValue(value);
    }

    public void addParameters(final RequestParameterList other) {
        for (RequestParameter parameter : other.parameters.values()) {
            for (String value : parameter.getValues()) {
                addParameter(parameter.getName(), value);
            }
        }
    }

    public boolean hasParameter(final String name) {
        return parameters.containsKey(name);
    }

    public RequestParameter getParameter(final String name) {
        return parameters.get(name);
    }

    public Iterator<String> getParameterNames() {
        return parameters.keySet().iterator();
    }

    public Map<String, String[]> getParameterMap() {
        Map<String, String[]> result = new LinkedHashMap<String, String[]>();
        for (RequestParameter parameter : parameters.values()) {
            result.put(parameter.getName(), parameter.getValues());
        }
        return result;
    }

    /**
     * @return the parameters as URL-encoded text: name=value&amp;name=value...
     */
    public String getParameterString() {
        StringBuilder result = new StringBuilder();
        try {
            for (RequestParameter parameter : parameters.values()) {
                for (String value : parameter.getValues()) {
                    if (result.length() > 0) {
                        result.append('&');
                    }
                    result.append(URLEncoder.encode(parameter.getName(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return result.toString();
    }
}
