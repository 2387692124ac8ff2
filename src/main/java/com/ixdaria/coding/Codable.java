package com.ixdaria.coding;

/**
 * An object that a Coder can write and read back. The keys used by both methods must match.
 */
public interface Codable {
    void initializeWithCoder(Coder coder);

    void encodeWithCoder(Coder coder);
}
