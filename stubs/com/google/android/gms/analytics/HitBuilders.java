// Stand-in for Google Analytics' hit builders: each build() gives the hit type and the fields set
// as a plain map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    static class Builder {
        final Map<String, String> fields = new HashMap<String, String>();

        Builder(String hitType) {
            fields.put("hitType", hitType);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }

    public static class AppViewBuilder extends Builder {
        public AppViewBuilder() {
            super("appview");
        }
    }

    public static class EventBuilder extends Builder {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            fields.put("value", Long.toString(value));
            return this;
        }
    }

    public static class TransactionBuilder extends Builder {
        public TransactionBuilder() {
            super("transaction");
        }

        public TransactionBuilder setTransactionId(String id) {
            fields.put("transactionId", id);
            return this;
        }

        public TransactionBuilder setAffiliation(String affiliation) {
            fields.put("affiliation", affiliation);
            return this;
        }

        public TransactionBuilder setRevenue(double revenue) {
            fields.put("revenue", Double.toString(revenue));
            return this;
        }

        public TransactionBuilder setTax(double tax) {
            fields.put("tax", Double.toString(tax));
            return this;
        }

        public TransactionBuilder setShipping(double shipping) {
            fields.put("shipping", Double.toString(shipping));
            return this;
        }
    }

    public static class ItemBuilder extends Builder {
        public ItemBuilder() {
            super("item");
        }

        public ItemBuilder setTransactionId(String id) {
            fields.put("transactionId", id);
            return this;
        }

        public ItemBuilder setName(String name) {
            fields.put("name", name);
            return this;
        }

        public ItemBuilder setSku(String sku) {
            fields.put("sku", sku);
            return this;
        }

        public ItemBuilder setPrice(double price) {
            fields.put("price", Double.toString(price));
            return this;
        }

        public ItemBuilder setQuantity(long quantity) {
            fields.put("quantity", Long.toString(quantity));
            return this;
        }
    }
}
