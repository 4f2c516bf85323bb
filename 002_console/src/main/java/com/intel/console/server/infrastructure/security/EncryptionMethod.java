package com.intel.console.server.infrastructure.security;

/**
 * The cipher transformation used for a key's algorithm. The cipher's IV is the key itself, so the
 * key must be one block long (128-bit AES).
 */
public enum EncryptionMethod {
    AES("AES/CBC/PKCS5Padding");

    private final String transformation;

    EncryptionMethod(String transformation) {
        this.transformation = transformation;
    }

    public String getTransformation() {
        return transformation;
    }
}
