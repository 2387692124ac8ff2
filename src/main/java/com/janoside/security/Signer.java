/*
 * Produces a signature string for data under a key.
 */
package com.janoside.security;

public interface Signer {

    String sign(String data, String key);
}
