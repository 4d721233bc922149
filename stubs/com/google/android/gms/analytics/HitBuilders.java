// Stand-in for Google Analytics' hit builders: each build() gives the hit type and the fields set
// as a plain map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    @SuppressWarnings("unchecked")
    static class Builder<T extends Builder<T>> {
        final Map<String, String> fields = new HashMap<String, String>();

        Builder(String hitType) {
            // The library keys hit fields by measurement-protocol parameters such as "&t"; this
            // stub uses plain names such as "hitType" and "category".
            fields.put("hitType", hitType);
        }

        T set(String field, Object value) {
            fields.put(field, String.valueOf(value));
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }

    public static class AppViewBuilder extends Builder<AppViewBuilder> {
        public AppViewBuilder() { super("appview"); }
    }

    public static class EventBuilder extends Builder<EventBuilder> {
        public EventBuilder() { super("event"); }
        public EventBuilder setCategory(String category) { return set("category", category); }
        public EventBuilder setAction(String action) { return set("action", action); }
        public EventBuilder setLabel(String label) { return set("label", label); }
        public EventBuilder setValue(long value) { return set("value", value); }
    }

    public static class TransactionBuilder extends Builder<TransactionBuilder> {
        public TransactionBuilder() { super("transaction"); }
        public TransactionBuilder setTransactionId(String id) { return set("transactionId", id); }
        public TransactionBuilder setAffiliation(String affiliation) { return set("affiliation", affiliation); }
        public TransactionBuilder setRevenue(double revenue) { return set("revenue", revenue); }
        public TransactionBuilder setTax(double tax) { return set("tax", tax); }
        public TransactionBuilder setShipping(double shipping) { return set("shipping", shipping); }
    }

    public static class ItemBuilder extends Builder<ItemBuilder> {
        public ItemBuilder() { super("item"); }
        public ItemBuilder setTransactionId(String id) { return set("transactionId", id); }
        public ItemBuilder setName(String name) { return set("name", name); }
        public ItemBuilder setSku(String sku) { return set("sku", sku); }
        public ItemBuilder setPrice(double price) { return set("price", price); }
        public ItemBuilder setQuantity(long quantity) { return set("quantity", quantity); }
    }
}
