// Stand-in for Play services' analytics hit builders: each builds the parameter map of one hit.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder<T>> {
        protected final Map<String, String> params = new HashMap<>();

        @SuppressWarnings("unchecked")
        public T set(String key, String value) { params.put(key, value); return (T) this; }
        public T setCustomDimension(int index, String value) { return set("cd" + index, value); }
        /**
         * Each call here replaces the one "pr" entry with the product's toString, so only the last
         * product is kept, while the real builder keeps every product added, each under its own
         * keys.
         */
        public T addProduct(Product product) { return set("pr", product.toString()); }
        public T setProductAction(ProductAction action) { return set("pa", action.toString()); }
        public Map<String, String> build() { return new HashMap<>(params); }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() { set("t", "event"); }

        public EventBuilder setCategory(String category) { return set("ec", category); }
        public EventBuilder setAction(String action) { return set("ea", action); }
        public EventBuilder setLabel(String label) { return set("el", label); }
        public EventBuilder setValue(long value) { return set("ev", Long.toString(value)); }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() { set("t", "screenview"); }
    }
}
