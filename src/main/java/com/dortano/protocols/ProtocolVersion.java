/*
 * The ids are fixed per constant and are not consecutive, since 1 is unused. Any code that stores
 * or compares a protocol must use getId, not ordinal.
 */
package com.dortano.protocols;

/**
 * The meter protocols the SDK speaks. The id selects the parser and the BLE services.
 */
public enum ProtocolVersion {
    WL_1(0),         // plain SN frames
    TRIVIDIA_BLE(2), // BLE glucose profile
    WL_WEIXIN(3);    // SN frames wrapped in protobuf packets

    private final int id;

    ProtocolVersion(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
