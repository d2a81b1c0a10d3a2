// Stand-in for the Evernote SDK and service, written for MyMemory: not the real thing. See the class comment.
package com.evernote.client.oauth.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Evernote SDK's sign-in screen, not the real SDK: there is no web page and no
 * network. EvernoteSession.authenticate has already made the sign-in result; this screen only
 * closes at once, so the calling activity is paused and resumed as after a real sign-in, and
 * finishes the sign-in with completeAuthentication when it resumes.
 */
public class EvernoteOAuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
