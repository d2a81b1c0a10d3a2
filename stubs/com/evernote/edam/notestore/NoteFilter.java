// Stand-in for the Evernote SDK, written for MyMemory: not the real thing. See the class comment.
package com.evernote.edam.notestore;

/**
 * Stand-in for the Evernote SDK's NoteFilter, not the real SDK: it selects the notes of one
 * notebook, or of all notebooks when no notebook guid is set.
 */
public class NoteFilter {
    private String notebookGuid;

    public String getNotebookGuid() {
        return notebookGuid;
    }

    public void setNotebookGuid(String notebookGuid) {
        this.notebookGuid = notebookGuid;
    }
}
