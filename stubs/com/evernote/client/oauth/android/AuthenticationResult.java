// Stand-in for the Evernote SDK, written for MyMemory: not the real thing. See the class comment.
package com.evernote.client.oauth.android;

/**
 * Stand-in for the Evernote SDK's AuthenticationResult, not the real SDK: the credentials a sign-in
 * gives (token, note store URL, web API URL prefix and user id).
 */
public class AuthenticationResult {
    private final String authToken;
    private final String noteStoreUrl;
    private final String webApiUrlPrefix;
    private final int userId;

    public AuthenticationResult(String authToken, String noteStoreUrl, String webApiUrlPrefix, int userId) {
        this.authToken = authToken;
        this.noteStoreUrl = noteStoreUrl;
        this.webApiUrlPrefix = webApiUrlPrefix;
        this.userId = userId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getNoteStoreUrl() {
        return noteStoreUrl;
    }

    public String getWebApiUrlPrefix() {
        return webApiUrlPrefix;
    }

    public int getUserId() {
        return userId;
    }
}
