package com.android.billingclient.api;

/** Stand-in for Play Billing's QueryPurchasesParams: the product type whose purchases to list. */
public class QueryPurchasesParams {

    String productType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final QueryPurchasesParams params = new QueryPurchasesParams();

        public Builder setProductType(String productType) {
            params.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            return params;
        }
    }
}
