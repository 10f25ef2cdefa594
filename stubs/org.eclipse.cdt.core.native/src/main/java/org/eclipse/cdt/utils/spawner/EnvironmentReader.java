/*
 * Stand-in for CDT's native plug-in (org.eclipse.cdt.core.native), which no registry serves: the one
 * class CDT core calls on every save of a project description. It reads the process environment.
 */
package org.eclipse.cdt.utils.spawner;

import java.util.Properties;

public class EnvironmentReader {

    /**
     * @return the environment of this process, a copy
     */
    public static Properties getEnvVars() {
        Properties envVars = new Properties();
        envVars.putAll(System.getenv());
        return envVars;
    }

    /**
     * @return the value of the variable in the environment of this process, or null
     */
    public static String getEnvVar(String key) {
        return System.getenv(key);
    }
}
