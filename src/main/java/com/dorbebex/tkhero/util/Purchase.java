package com.dorbebex.tkhero.util;

/** A purchase as the store sends it back: its JSON and the store's signature of that JSON. */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;

    /**
     * Kept exactly as received. The signature covers these exact characters, so the JSON must not
     * be reformatted.
     */
    public Purchase(String originalJson, String signature) {
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
