// Stand-in for the process environment: under Robolectric Os.setenv does nothing, so this shadow
// of libcore.io.Linux keeps the variables in a map, where Os.getenv finds them.
package com.lanvotro.port.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ProcessEnvironment extends ShadowLinux {

    private static final Map<String, String> VARIABLES = new ConcurrentHashMap<>();

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        if (overwrite) VARIABLES.put(name, value);
        else VARIABLES.putIfAbsent(name, value);
    }

    @Implementation
    protected String getenv(String name) {
        return VARIABLES.containsKey(name) ? VARIABLES.get(name) : System.getenv(name);
    }
}
