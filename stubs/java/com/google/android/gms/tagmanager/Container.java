// Stand-in for a Tag Manager container: it holds the function-call tag callbacks the app registers.
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

public class Container {
    private final String containerId;
    private final Map<String, FunctionCallTagCallback> callbacks = new HashMap<>();

    Container(String containerId) { this.containerId = containerId; }

    public String getContainerId() { return containerId; }

    public void registerFunctionCallTagCallback(String name, FunctionCallTagCallback callback) {
        callbacks.put(name, callback);
    }

    public interface FunctionCallTagCallback {
        void execute(String tagName, Map<String, Object> parameters);
    }
}
