// Stand-in for the Bukkit API (not the real server): called members only.
package org.bukkit.configuration;

/** Thrown when a configuration cannot be read, such as a file with a YAML error. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException() {}

    public InvalidConfigurationException(String message) { super(message); }

    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }

    public InvalidConfigurationException(Throwable cause) { super(cause); }
}
