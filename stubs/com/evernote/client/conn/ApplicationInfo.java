// Stand-in for the Evernote SDK, written for MyMemory: not the real thing. See the class comment.
package com.evernote.client.conn;

/**
 * Stand-in for the Evernote SDK's ApplicationInfo, not the real SDK: it holds the consumer key and
 * secret, the Evernote host and the application's name and version that a session is made for.
 */
public class ApplicationInfo {
    private final String consumerKey;
    private final String consumerSecret;
    private final String evernoteHost;
    private final String appName;
    private final String appVersion;

    public ApplicationInfo(String consumerKey, String consumerSecret, String evernoteHost, String appName,
            String appVersion) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.evernoteHost = evernoteHost;
        this.appName = appName;
        this.appVersion = appVersion;
    }

    public String getEvernoteHost() {
        return evernoteHost;
    }
}
