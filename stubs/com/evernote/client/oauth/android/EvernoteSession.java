// Stand-in for the Evernote SDK and service, written for MyMemory: not the real thing. See the class comment.
package com.evernote.client.oauth.android;

import android.content.Context;
import android.content.Intent;

import com.evernote.client.conn.ApplicationInfo;
import com.evernote.edam.notestore.NoteStore;

import java.io.File;
import java.util.UUID;

import org.apache.thrift.transport.TTransportException;

/**
 * Stand-in for the Evernote SDK's EvernoteSession, not the real SDK: no OAuth and no network.
 * authenticate makes up a sign-in result for the one stand-in account and opens the stand-in
 * sign-in screen, which closes at once; completeAuthentication then signs the session in. The
 * session keeps its credentials in memory only, as the real one does; the caller stores them and
 * hands them back through the constructor. The note store it creates keeps the stand-in service's
 * notebooks and notes in "evernote-standin" under the data folder the session is given.
 */
public class EvernoteSession {
    private static final int USER_ID = 1;
    private static final String STORE_FOLDER = "evernote-standin";

    private final ApplicationInfo applicationInfo;
    private final File dataDir;
    private AuthenticationResult authenticationResult;
    /** Made by authenticate, taken over by completeAuthentication. */
    private AuthenticationResult pendingResult;

    public EvernoteSession(ApplicationInfo applicationInfo, File dataDir) {
        this(applicationInfo, null, dataDir);
    }

    /**
     * A session given earlier credentials starts logged in.
     */
    public EvernoteSession(ApplicationInfo applicationInfo, AuthenticationResult authenticationResult, File dataDir) {
        this.applicationInfo = applicationInfo;
        this.authenticationResult = authenticationResult;
        this.dataDir = dataDir;
    }

    public boolean isLoggedIn() {
        return authenticationResult != null;
    }

    /**
     * Null while logged out.
     */
    public String getAuthToken() {
        return authenticationResult == null ? null : authenticationResult.getAuthToken();
    }

    public AuthenticationResult getAuthenticationResult() {
        return authenticationResult;
    }

    /**
     * Signs in at once with a made-up token and shows the stand-in sign-in screen, which closes by
     * itself. The session counts as logged in only after completeAuthentication.
     */
    public void authenticate(Context context) {
        String host = applicationInfo.getEvernoteHost();
        pendingResult = new AuthenticationResult("S=s1:U=" + USER_ID + ":standin-" + UUID.randomUUID(),
                "https://" + host + "/shard/s1/notestore", "https://" + host + "/shard/s1/", USER_ID);
        Intent intent = new Intent(context, EvernoteOAuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * True when authenticate has run since the last call: the session is then logged in. False,
     * with the session unchanged, otherwise.
     */
    public boolean completeAuthentication() {
        if (pendingResult == null) {
            return false;
        }
        authenticationResult = pendingResult;
        pendingResult = null;
        return true;
    }

    /**
     * Forgets the credentials. What the service holds stays.
     */
    public void logOut() {
        authenticationResult = null;
        pendingResult = null;
    }

    /**
     * Only for a logged-in session, as in the real SDK. Throws TTransportException when the
     * service's folder cannot be made.
     */
    public NoteStore.Client createNoteStore() throws TTransportException {
        if (!isLoggedIn()) {
            throw new IllegalStateException("Not logged in");
        }
        return new NoteStore.Client(new File(dataDir, STORE_FOLDER));
    }
}
