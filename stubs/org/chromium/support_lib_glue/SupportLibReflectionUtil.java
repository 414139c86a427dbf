// Stand-in for the system WebView's support-library glue, which Robolectric lacks: androidx.webkit
// loads this class and asks it for the proxy override only. It keeps the rules it is given and
// hands the listener to the executor it is given.
package org.chromium.support_lib_glue;

import java.lang.reflect.InvocationHandler;
import java.util.concurrent.Executor;

public final class SupportLibReflectionUtil {
    /** The last rules given to setProxyOverride, as {scheme filter, proxy url} pairs. */
    public static volatile String[][] proxyRules;

    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        InvocationHandler proxyController = (proxy, method, args) -> {
            if (method.getName().equals("setProxyOverride")) {
                proxyRules = (String[][]) args[0];
                ((Executor) args[3]).execute((Runnable) args[2]);
                return null;
            }
            throw new UnsupportedOperationException(method.getName());
        };
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return new String[] {"PROXY_OVERRIDE:3"};
                case "getProxyController":
                    return proxyController;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }
}
