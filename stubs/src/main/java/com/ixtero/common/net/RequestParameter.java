// Stand-in for the maker's common net library, which can't be had: only the members this project calls.
package com.ixtero.common.net;

import java.util.ArrayList;
import java.util.List;

/**
 * A request parameter: a name and its values, in their order.
 */
public class RequestParameter {

    private final String name;
    private final List<String> values = new ArrayList<String>();

    RequestParameter(final String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    void addValue(final String value) {
        values.add(value);
    }

    /**
     * @return the first value.
     */
    public String getValue() {
        return values.get(0);
    }

    public String[] getValues() {
        return values.toArray(new String[values.size()]);
    }
}
