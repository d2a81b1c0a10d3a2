// Stand-in for the Evernote SDK, written for MyMemory: not the real thing. See the class comment.
package com.evernote.edam.notestore;

import com.evernote.edam.type.Note;

import java.util.List;

/**
 * Stand-in for the Evernote SDK's NoteList, not the real SDK: the notes a findNotes call found.
 */
public class NoteList {
    private List<Note> notes;

    public List<Note> getNotes() {
        return notes;
    }

    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }
}
