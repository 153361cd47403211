/*
 * Groups small value types; NameValue wraps a single string.
 */
package com.ixtatec.assistant;

public interface ValueHolders {

    class NameValue {
        final String value;

        public NameValue(String value) {
            this.value = value;
        }
    }
}
