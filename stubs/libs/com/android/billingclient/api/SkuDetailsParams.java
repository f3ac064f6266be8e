// Stand-in for Play Billing's SkuDetailsParams, written from MainActivity's
// Get_Subscription_Availables (newBuilder, setSkusList, setType, build); not the real library.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SkuDetailsParams {

    private final List<String> skus;
    private final String type;

    private SkuDetailsParams(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * These getters are package-private here, while the real class exposes getSkusList() and
     * getSkuType() publicly.
     */
    List<String> getSkus() {
        return skus;
    }

    String getType() {
        return type;
    }

    public static final class Builder {

        private List<String> skus = Collections.emptyList();
        private String type;

        private Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            this.skus = skusList == null
                    ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(skusList));
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skus, type);
        }
    }
}
