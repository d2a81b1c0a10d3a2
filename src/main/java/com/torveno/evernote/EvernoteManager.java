/*
 * Wraps an Evernote session for an Android app. The constructor restores saved OAuth credentials
 * from private preferences and rebuilds the session; startAuth and finishAuth run the login and
 * store the result; logout clears it. Once the session is logged in, a NoteStore client is
 * created, and every note and notebook operation first passes through isSessionValid before
 * calling it with the session's token. Remote errors are logged and returned as null or false,
 * never thrown. setNoteContent and cleanupNotes turn plain text into an ENML note body and back.
 * Every remote call blocks the thread that makes it.
 */
package com.torveno.evernote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import com.evernote.client.conn.ApplicationInfo;
import com.evernote.client.oauth.android.AuthenticationResult;
import com.evernote.client.oauth.android.EvernoteSession;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.torveno.util.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

public class EvernoteManager {
   private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
   private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

    private static final String EVERNOTE_HOST = "www.evernote.com";
    private static final String APP_NAME = "MyMemory";
    private static final String APP_VERSION = "1.0";
    private static final String APP_DATA_PATH = "/temp/";
    /**
     * The four keys under which finishAuth stores the login result in the sPrefsFile preferences
     * and clearSession empties them. A userId of -1 means none is stored.
     */
    private static final String AUTH_TOKEN = "everNote_authToken";
    private static final String NOTESTORE_URL = "everNote_notesURL";
    private static final String WEB_URL = "everNote_webURL";
    private static final String USER_ID = "everNote_UserId";
    private static final String sPrefsFile = "EverNotePrefs";
    /**
     * Built once by setupSession and kept for the object's life; logout logs it out but does not
     * replace it.
     */
    private EvernoteSession session;
    private Context context;
    /**
     * Cached result of the last isAuthorized or finishAuth call; nothing else in this class reads
     * it.
     */
    private boolean authorized = false;

    private String authToken;
    private String noteStoreURL;
    private String webURL;
    private int userId;
    /**
     * Stays null until the session is logged in; createNoteStore sets it, and isSessionValid
     * rejects every call while it is null.
     */
    private NoteStore.Client noteStore;
    /**
     * NOTE_PATTERN, compiled once. DOTALL lets the body span several lines.
     */
    private Pattern notePattern = Pattern.compile(NOTE_PATTERN, Pattern.DOTALL);
    /**
     * The XML declaration, ENML doctype and opening en-note tag that setNoteContent puts before
     * every body; NOTE_SUFFIX closes it.
     */
    public static final String NOTE_PREFIX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>";
    /**
     * Group 1 captures everything between the en-note start tag, with any attributes, and the
     * closing tag at the very end of the text.
     */
    public static final String NOTE_PATTERN = "^.*<en-note[^>]*>(.*?)</en-note>$";
    public static final String NOTE_SUFFIX = "</en-note>";

    public EvernoteManager(Context context) {
        this.context = context;
        // Allow network calls on the calling thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // A StrictMode thread policy applies only to the thread that sets it, so later remote
        // calls are allowed only on the thread that built this object.
        StrictMode.setThreadPolicy(policy);
        SharedPreferences prefs = context.getSharedPreferences(sPrefsFile, Context.MODE_PRIVATE);
        authToken = prefs.getString(AUTH_TOKEN, null);
        noteStoreURL = prefs.getString(NOTESTORE_URL, null);
        webURL = prefs.getString(WEB_URL, null);
        // Missing keys give null, or -1 for the user id, which makes setupSession start a session
        // that is not logged in.
        userId = prefs.getInt(USER_ID, -1);
        setupSession();
    }

    /**
     * Reads the token live from the session rather than the stored field, so it turns false as
     * soon as the session drops its token. With no session it returns false and leaves the cached
     * flag as it was.
     */
    public boolean isAuthorized() {
        boolean result = false;
        if (session != null) {
            authorized = (session.getAuthToken() != null);
            result = authorized;
        }
        return result;
    }

    private void setupSession() {
        ApplicationInfo appInfo = new ApplicationInfo(CONSUMER_KEY, CONSUMER_SECRET, EVERNOTE_HOST, APP_NAME,
                APP_VERSION);

        // Both the token and the note store URL are required to restore a login; the web URL may
        // be null. If either is missing, a new, logged-out session is created and the user must go
        // through startAuth.
        if (authToken != null && noteStoreURL != null) {
            AuthenticationResult result = new AuthenticationResult(authToken, noteStoreURL, webURL, userId);
            session = new EvernoteSession(appInfo, result, getTempDir());
        } else {
            session = new EvernoteSession(appInfo, getTempDir());
        }
        // Does nothing unless the restored session reports itself logged in.
        createNoteStore();
    }

    /**
     * When not logged in, this starts the session's authentication from the given context;
     * finishAuth must run afterwards to collect the result. When already logged in, it only makes
     * sure the note store client exists.
     */
    public void startAuth() {

        if (!session.isLoggedIn()) {
            session.authenticate(context);
        } else {
            createNoteStore();
        }
    }

    /**
     * A transport failure is only logged and leaves noteStore as it was, so isSessionValid goes on
     * failing until a later call succeeds.
     */
    private void createNoteStore() {
        if (session != null && session.isLoggedIn()) {
            try {
                noteStore = session.createNoteStore();
            } catch (TTransportException e) {
                Logger.error(this, "Problems setting up sesion", e);
            }
        }
    }

    /**
     * Completes the login that startAuth began. On success it writes the token, note store URL,
     * web API prefix and user id, which the constructor reads back at the next start, and then
     * builds the note store client. On failure only the cached flag is cleared.
     */
    public void finishAuth() {
        if (session.completeAuthentication() && session.getAuthToken() != null) {
            authorized = true;
            authToken = session.getAuthToken();
            if (authToken != null && authToken.length() > 0) {
                SharedPreferences prefs = context.getSharedPreferences(sPrefsFile, Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();

                AuthenticationResult result = session.getAuthenticationResult();
                prefsEditor.putString(AUTH_TOKEN, authToken);
                prefsEditor.putString(NOTESTORE_URL, result.getNoteStoreUrl());
                prefsEditor.putString(WEB_URL, result.getWebApiUrlPrefix());
                prefsEditor.putInt(USER_ID, result.getUserId());
                // commit writes synchronously, so the credentials are on disk before the note
                // store is created.
                prefsEditor.commit();
            }
            createNoteStore();
        } else {
            authorized = false;
        }
    }

    /**
     * Does nothing when no one is logged in. Otherwise the session is logged out first and then
     * the stored credentials are erased, so the next constructor starts logged out.
     */
    public void logout() {
        if (session != null && session.isLoggedIn()) {
            session.logOut();
            clearSession();
        }
    }

    private void clearSession() {
        SharedPreferences prefs = context.getSharedPreferences(sPrefsFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // A null value given to an editor's putString removes the key, so later getString calls
        // return their default.
        prefsEditor.putString(AUTH_TOKEN, null);
        prefsEditor.putString(NOTESTORE_URL, null);
        prefsEditor.putString(WEB_URL, null);
        prefsEditor.putInt(USER_ID, -1);
        prefsEditor.commit();
        authToken = null;
        noteStoreURL = null;
        webURL = null;
        userId = -1;
    }

    /**
     * The shared guard for every remote operation: it needs a session that is logged in, has a
     * token and has a note store client. It logs each failure, so the callers log only null
     * arguments themselves.
     */
    private boolean isSessionValid() {
        boolean valid = true;
        if (session == null || !session.isLoggedIn() || session.getAuthToken() == null || noteStore == null) {
            valid = false;
            Logger.error(this, "EverNote Session Invalid");
        }
        return valid;
    }

    /**
     * Returns the note the server sends back, which carries its new guid, or null if the session
     * is invalid, notebookId is null or the call throws. Content is plain text and is turned into
     * ENML by setNoteContent before sending.
     */
    public Note createNote(String notebookId, String noteTitle, String content) {
        Note note = null;
        if (isSessionValid() && notebookId != null) {
            note = new Note();
            note.setTitle(noteTitle);
            note.setNotebookGuid(notebookId);
            setNoteContent(content, note);
            try {
                note = noteStore.createNote(session.getAuthToken(), note);
            } catch (EDAMUserException e) {
                Logger.error(this, "Problems creating EverNote Note: " +
                        noteTitle + " with content " + content, e);
                note = null;
            } catch (EDAMSystemException e) {
                Logger.error(this, "Problems creating EverNote Note: " +
                        noteTitle + " with content " + content, e);
                note = null;
            } catch (EDAMNotFoundException e) {
                Logger.error(this, "Problems creating EverNote Note: " +
                        noteTitle + " with content " + content, e);
                note = null;
            } catch (TException e) {
                Logger.error(this, "Problems creating EverNote Note: " +
                        noteTitle + " with content " + content, e);
                note = null;
            }
        } else {
            if (notebookId == null) {
                Logger.error(this, "createNote:EverNote note is null");
            }
        }
        return note;
    }

    /**
     * The text is trimmed and each line, with &, < and > escaped, is wrapped in a div.
     * StringTokenizer skips empty tokens, so blank lines disappear. For example, "a\n\nb" gives NOTE_PREFIX +
     * "<div>a</div><div>b</div>" + NOTE_SUFFIX. Null or empty content gives an empty en-note.
     */
    public void setNoteContent(String content, Note note) {
        if (content != null && content.length() > 0) {
            content = content.trim();
        }
        // Checked again after trimming, so content made only of whitespace, such as "  \n ", takes
        // the empty-note branch.
        if (content != null && content.length() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(NOTE_PREFIX);
            StringTokenizer tokenizer = new StringTokenizer(content, "\n");
            while (tokenizer.hasMoreTokens()) {
                // The ampersand is escaped first; otherwise the ampersands of the &lt; and &gt;
                // just added would be escaped again. For example, "a<b" becomes
                // "<div>a&lt;b</div>".
                sb.append("<div>").append(tokenizer.nextToken().replace("&", "&amp;").replace("<", "&lt;")
                        .replace(">", "&gt;")).append("</div>");
            }
            sb.append(NOTE_SUFFIX);
            note.setContent(sb.toString());
        } else {
            note.setContent(NOTE_PREFIX + NOTE_SUFFIX);
        }
    }

    /**
     * Fetches the note with its ENML content but without any resource data; pass getContent() to
     * cleanupNotes for plain text. Any failure gives null.
     */
    public Note getNote(String noteId) {
        Note note = null;
        if (isSessionValid() && noteId != null) {
            try {
                note = noteStore.getNote(session.getAuthToken(), noteId, true, false, false, false);
            } catch (EDAMUserException e) {
                Logger.error(this, "Problems getting EverNote Note", e);
                note = null;
            } catch (EDAMSystemException e) {
                Logger.error(this, "Problems getting EverNote Note", e);
                note = null;
            } catch (EDAMNotFoundException e) {
                Logger.error(this, "Problems getting EverNote Note", e);
                note = null;
            } catch (TException e) {
                Logger.error(this, "Problems getting EverNote Note", e);
                note = null;
            }
        } else {
            if (noteId == null) {
                Logger.error(this, "getNote:EverNote note id is null");
            }
        }
        return note;
    }

    /**
     * Returns null when the session is invalid or the call fails, which callers can tell apart
     * from an empty list, meaning the account has no notebooks.
     */
    public List<Notebook> getNoteBooks() {
        List<Notebook> notebooks = null;
        if (isSessionValid()) {
            try {
                notebooks = noteStore.listNotebooks(session.getAuthToken());
            } catch (EDAMUserException e) {
                Logger.error(this, "Problems listing EverNote Notebooks", e);
            } catch (EDAMSystemException e) {
                Logger.error(this, "Problems listing EverNote Notebooks", e);
            } catch (TException e) {
                Logger.error(this, "Problems listing EverNote Notebooks", e);
            }
        }
        return notebooks;
    }

    /**
     * Returns the created notebook, or null on failure or a null name. A user error from the
     * server falls back to the existing notebooks.
     */
    public Notebook createNoteBook(String notebookName) {
        Notebook notebook = null;
        if (isSessionValid() && notebookName != null) {
            notebook = new Notebook();
            notebook.setName(notebookName);
            try {
                notebook = noteStore.createNotebook(session.getAuthToken(), notebook);
            } catch (EDAMUserException e) {
                // Fall back to an existing notebook with the same name
                List<Notebook> notebooks = getNoteBooks();
                if (notebooks != null) for (Notebook book : notebooks) {
                    // Names match ignoring case, so a request for "Work" returns an existing
                    // "work" notebook; the first match in listing order wins.
                    if (notebookName.equalsIgnoreCase(book.getName())) {
                        notebook = book;
                        return notebook;
                    }
                }
                Logger.error(this, "Problems creating EverNote Notebook for Notebook " +
                        notebookName, e);
                notebook = null;
            } catch (EDAMSystemException e) {
                Logger.error(this, "Problems creating EverNote Notebook for Notebook " +
                        notebookName, e);
                notebook = null;
            } catch (TException e) {
                Logger.error(this, "Problems creating EverNote Notebook for Notebook " +
                        notebookName, e);
                notebook = null;
            }
        } else {
            if (notebookName == null) {
                Logger.error(this, "createNoteBook:notebookName is null");
            }
        }
        return notebook;
    }

    /**
     * Looks a notebook up by guid and returns null if the session is invalid, the id is null or
     * the call fails.
     */
    public Notebook getNoteBook(String notebookId) {
        Notebook notebook = null;
        if (isSessionValid() && notebookId != null) {
            try {
                notebook = noteStore.getNotebook(session.getAuthToken(), notebookId);
            } catch (EDAMUserException e) {
                Logger.error(this, "Problems creating EverNote Notebook", e);
            } catch (EDAMSystemException e) {
                Logger.error(this, "Problems creating EverNote Notebook", e);
            } catch (TException e) {
                Logger.error(this, "Problems creating EverNote Notebook", e);
            } catch (EDAMNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            if (notebookId == null) {
                Logger.error(this, "getNoteBook:EverNote notebookId is null");
            }
        }
        return notebook;
    }

    /**
     * findNotes gives only note metadata, so each note is fetched again by guid to get its
     * content, one extra remote call per note. The list is null when the search fails; an entry is
     * null when its own fetch fails.
     */
    public List<Note> getNotes(Notebook notebook) {
        List<Note> notes = null;
        if (isSessionValid() && notebook != null) {
            try {
            //get notes starting at offset 0, returning at most 9999 results
                NoteFilter filter = new NoteFilter();
                filter.setNotebookGuid(notebook.getGuid());
                NoteList noteList = noteStore.findNotes(session.getAuthToken(), filter, 0, 9999);
                List<Note> noteMetadata = noteList.getNotes();
                notes = new ArrayList<Note>();
                for (Note note : noteMetadata) {
                    note = getNote(note.getGuid());
                    notes.add(note);
                }
            } catch (EDAMUserException e) {
                Logger.error(this, "Problems getting EverNote Notes for notebook " +
                        notebook.getName(), e);
            } catch (EDAMSystemException e) {
                Logger.error(this, "Problems getting EverNote Notes for notebook " +
                        notebook.getName(), e);
            } catch (TException e) {
                Logger.error(this, "Problems getting EverNote Notes for notebook " +
                        notebook.getName(), e);
            } catch (EDAMNotFoundException e) {
                Logger.error(this, "Problems getting EverNote Notes for notebook " +
                        notebook.getName(), e);
            }
        } else {
            if (notebook == null) {
                Logger.error(this, "getNotes:EverNote notebook is null");
            }
        }
        return notes;
    }

    /**
     * Strips the ENML wrapper and the line divs that setNoteContent adds and turns the XML entities
     * back into their characters, so its text comes back.
     * For example, NOTE_PREFIX + "<div>a</div><div>b</div>" + NOTE_SUFFIX gives "a\nb". Text that
     * does not match the pattern is returned unchanged, and null stays null.
     */
    public String cleanupNotes(String notesText) {
        if (notesText != null && notesText.length() != 0) {
            Matcher matcher = notePattern.matcher(notesText);
            if (matcher.matches()) {
                // "</div><div>" becomes a newline before the other div tags are removed. &amp; is
                // decoded last so that escaped text like "&amp;lt;" becomes "&lt;" and not "<".
                notesText = matcher.group(1).replace("</div><div>", "\n").replace("<div>", "").replace("</div>", "")
                        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                        .replace("&amp;", "&");
            }
        }
        return notesText;
    }

    /**
     * Fetches a fresh copy of the note by the guid of the one given, with content but no resource
     * data. The caller's object is not changed; null comes back on any failure or a null argument.
     */
    public Note getNote(Note note) {
        if (isSessionValid() && note != null) {
            String noteGuid = note.getGuid();
            try {
                note = noteStore.getNote(session.getAuthToken(), noteGuid, true, //withContent
                        false, //withResourcesData
                        false, //withResourcesRecognition
                        false);//withResourcesAlternateData
                return note;
            } catch (EDAMUserException e) {
                Logger.error(this, "Problems getting EverNote Note", e);
            } catch (EDAMSystemException e) {
                Logger.error(this, "Problems getting EverNote Note", e);
            } catch (TException e) {
                Logger.error(this, "Problems getting EverNote Note", e);
            } catch (EDAMNotFoundException e) {
                Logger.error(this, "Problems getting EverNote Note", e);
            }
            note = null;
        } else {
            if (note == null) {
                Logger.error(this, "getNote:EverNote note is null");
            }
            note = null;
        }
        return note;
    }

    /**
     * Sends the whole note to the server, so its content must already be ENML, for example set
     * with setNoteContent. Returns what the server sends back, or null on failure.
     */
    public Note updateNote(Note note) {
        Note updatedNote = null;
        if (isSessionValid() && note != null) {
            try {
                updatedNote = noteStore.updateNote(session.getAuthToken(), note);
            } catch (EDAMUserException e) {
                Logger.error(this, "Problems updating EverNote Note " +
                        note.getTitle(), e);
            } catch (EDAMSystemException e) {
                Logger.error(this, "Problems updating EverNote Note " +
                        note.getTitle(), e);
            } catch (TException e) {
                Logger.error(this, "Problems updating EverNote Note " +
                        note.getTitle(), e);
            } catch (EDAMNotFoundException e) {
                Logger.error(this, "Problems updating EverNote Note " +
                        note.getTitle(), e);
            }
        } else {
            if (note == null) {
                Logger.error(this, "updateNote:EverNote note is null");
            }
        }
        return updatedNote;
    }

    /**
     * True only when the remote delete returns without an exception; any failure is logged and
     * gives false.
     */
    public boolean deleteNote(Note note) {
        boolean deleted = false;
        if (isSessionValid() && note != null) {
            try {
                noteStore.deleteNote(session.getAuthToken(), note.getGuid());
                deleted = true;
            } catch (EDAMUserException e) {
                Logger.error(this, "Problems deleting EverNote Note " +
                        note.getTitle(), e);
            } catch (EDAMSystemException e) {
                Logger.error(this, "Problems deleting EverNote Note " +
                        note.getTitle(), e);
            } catch (TException e) {
                Logger.error(this, "Problems deleting EverNote Note " +
                        note.getTitle(), e);
            } catch (EDAMNotFoundException e) {
                Logger.error(this, "Problems deleting EverNote Note " +
                        note.getTitle(), e);
            }
        } else {
            if (note == null) {
                Logger.error(this, "deleteNote:EverNote note is null");
            }
        }
        return deleted;
    }

    /**
     * Same as the Note overload but takes the guid directly, so no note has to be fetched first.
     */
    public boolean deleteNote(String noteId) {
        boolean deleted = false;
        if (isSessionValid() && noteId != null) {
            try {
                noteStore.deleteNote(session.getAuthToken(), noteId);
                deleted = true;
            } catch (EDAMUserException e) {
                Logger.error(this, "Problems deleting EverNote Note", e);
            } catch (EDAMSystemException e) {
                Logger.error(this, "Problems deleting EverNote Note", e);
            } catch (TException e) {
                Logger.error(this, "Problems deleting EverNote Note", e);
            } catch (EDAMNotFoundException e) {
                Logger.error(this, "Problems deleting EverNote Note", e);
            }
        } else {
            if (noteId == null) {
                Logger.error(this, "deleteNote:EverNote noteId is null");
            }
        }
        return deleted;
    }

    /**
     * Removes the notebook by guid through expungeNotebook and returns true only if that call does
     * not throw.
     */
    public boolean deleteNotebook(Notebook notebook) {
        boolean deleted = false;
        if (isSessionValid() && notebook != null) {
            try {
                noteStore.expungeNotebook(session.getAuthToken(), notebook.getGuid());
                deleted = true;
            } catch (EDAMUserException e) {
                Logger.error(this, "Problems deleting EverNote Notebook " +
                        notebook.getName(), e);
            } catch (EDAMSystemException e) {
                Logger.error(this, "Problems deleting EverNote Notebook " +
                        notebook.getName(), e);
            } catch (TException e) {
                Logger.error(this, "Problems deleting EverNote Notebook " +
                        notebook.getName(), e);
            } catch (EDAMNotFoundException e) {
                Logger.error(this, "Problems deleting EverNote Notebook " +
                        notebook.getName(), e);
            }
        } else {
            if (notebook == null) {
                Logger.error(this, "deleteNotebook:EverNote notebook is null");
            }
        }
        return deleted;
    }

    /**
     * Sends the notebook as given; true means only that the call did not throw.
     */
    public boolean updateNotebook(Notebook notebook) {
        boolean updated = false;
        if (isSessionValid() && notebook != null) {
            try {
                noteStore.updateNotebook(session.getAuthToken(), notebook);
                updated = true;
            } catch (EDAMUserException e) {
                Logger.error(this, "Problems updating EverNote Notebook " +
                        notebook.getName(), e);
            } catch (EDAMSystemException e) {
                Logger.error(this, "Problems updating EverNote Notebook " +
                        notebook.getName(), e);
            } catch (TException e) {
                Logger.error(this, "Problems updating EverNote Notebook " +
                        notebook.getName(), e);
            } catch (EDAMNotFoundException e) {
                Logger.error(this, "Problems updating EverNote Notebook " +
                        notebook.getName(), e);
            }
        } else {
            if (notebook == null) {
                Logger.error(this, "updateNotebook:EverNote notebook is null");
            }
        }
        return updated;
    }

    /**
     * new File(parent, "/temp/") resolves to a "temp" child of the app's private files directory,
     * which both EvernoteSession constructors in setupSession receive.
     */
    private File getTempDir() {
        return new File(context.getFilesDir(), APP_DATA_PATH);
    }
}
