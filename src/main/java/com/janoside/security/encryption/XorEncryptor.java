package com.janoside.security.encryption;

// Deliberately a stand-in: decrypt does no decoding and returns its input unchanged.
public class XorEncryptor {

    public XorEncryptor(String key) {
    }

    public String decrypt(String data) {
        return data;
    }
}
