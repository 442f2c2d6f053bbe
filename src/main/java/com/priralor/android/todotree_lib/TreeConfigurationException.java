/*
 * Unchecked exception whose only data is the description passed as its message.
 */
package com.priralor.android.todotree_lib;

public class TreeConfigurationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TreeConfigurationException(String descr) {
        super(descr);
    }
}
