package org.jivesoftware.smack;

/**
 * Stand-in for aSmack's AndroidConnectionConfiguration, which Smack 3.2.1 lacks: a plain
 * ConnectionConfiguration for a host and port.
 */
public class AndroidConnectionConfiguration extends ConnectionConfiguration {
    public AndroidConnectionConfiguration(String host, int port) {
        super(host, port);
    }
}
