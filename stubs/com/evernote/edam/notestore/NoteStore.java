// Stand-in for the Evernote SDK and service, written for MyMemory: not the real thing. See the class comment.
package com.evernote.edam.notestore;

import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

/**
 * Stand-in for the Evernote SDK's NoteStore, not the real SDK or service: see {@link Client}.
 */
public class NoteStore {

    /**
     * Stand-in for the Evernote note store service and its client, not the real thing: there is
     * no network and one account. It keeps the notebooks and notes for real, one properties file
     * each, in "notebooks/&lt;guid&gt;.properties" and "notes/&lt;guid&gt;.properties" under the
     * folder it is given, plus "service.properties" with the update count. Every client on the
     * same folder sees the same data, and it outlives a restart of the app. Guids are random
     * UUIDs, times are System.currentTimeMillis. Notebook names are unique regardless of case.
     * Lists come in the order the notebooks or notes were created. Deleting a note removes it
     * (the stand-in has no trash); expunging a notebook removes its notes too. The token is not
     * checked.
     */
    public static class Client {
        private static final String SUFFIX = ".properties";
        /** Creation order: the update count when the object was made. */
        private static final String ORDER = "order";
        /** One lock for every client, as they may share a folder. */
        private static final Object LOCK = new Object();

        private final File notebooksDir;
        private final File notesDir;
        private final File serviceFile;

        /**
         * Makes the folder and its "notebooks" and "notes" folders when missing, and throws
         * TTransportException when it cannot.
         */
        public Client(File folder) throws TTransportException {
            notebooksDir = new File(folder, "notebooks");
            notesDir = new File(folder, "notes");
            serviceFile = new File(folder, "service.properties");
            if (!(notebooksDir.isDirectory() || notebooksDir.mkdirs()) || !(notesDir.isDirectory() || notesDir.mkdirs())) {
                throw new TTransportException("Cannot open the stand-in note store at " + folder);
            }
        }

        /**
         * The note goes into the notebook named by its notebook guid. Returns the stored note
         * with its new guid and times.
         */
        public Note createNote(String authenticationToken, Note note)
                throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
            synchronized (LOCK) {
                readNotebook(note.getNotebookGuid());
                long now = System.currentTimeMillis();
                Note created = new Note();
                created.setGuid(UUID.randomUUID().toString());
                created.setTitle(note.getTitle());
                created.setContent(note.getContent());
                created.setNotebookGuid(note.getNotebookGuid());
                created.setCreated(now);
                created.setUpdated(now);
                writeNote(created, nextUpdateCount());
                return created;
            }
        }

        /**
         * Without withContent the content is left out. The stand-in holds no resources, so the
         * other flags change nothing.
         */
        public Note getNote(String authenticationToken, String guid, boolean withContent,
                boolean withResourcesData, boolean withResourcesRecognition, boolean withResourcesAlternateData)
                throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
            synchronized (LOCK) {
                Note note = toNote(read(notesDir, guid, "Note.guid"));
                if (!withContent) {
                    note.setContent(null);
                }
                return note;
            }
        }

        /**
         * Sets the title, and the content and notebook when the note has them; the updated time
         * becomes now. Returns the stored note.
         */
        public Note updateNote(String authenticationToken, Note note)
                throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
            synchronized (LOCK) {
                Properties stored = read(notesDir, note.getGuid(), "Note.guid");
                Note updated = toNote(stored);
                updated.setTitle(note.getTitle());
                if (note.getContent() != null) {
                    updated.setContent(note.getContent());
                }
                if (note.getNotebookGuid() != null) {
                    readNotebook(note.getNotebookGuid());
                    updated.setNotebookGuid(note.getNotebookGuid());
                }
                updated.setUpdated(System.currentTimeMillis());
                nextUpdateCount();
                writeNote(updated, Long.parseLong(stored.getProperty(ORDER)));
                return updated;
            }
        }

        /**
         * Returns the update count after the delete.
         */
        public int deleteNote(String authenticationToken, String guid)
                throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
            synchronized (LOCK) {
                read(notesDir, guid, "Note.guid");
                delete(new File(notesDir, guid + SUFFIX));
                return nextUpdateCount();
            }
        }

        /**
         * The notes of the filter's notebook (of all notebooks when it names none) from offset on,
         * at most maxNotes of them. As from the real service, the notes come without content.
         */
        public NoteList findNotes(String authenticationToken, NoteFilter filter, int offset, int maxNotes)
                throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
            synchronized (LOCK) {
                String notebookGuid = filter.getNotebookGuid();
                if (notebookGuid != null) {
                    readNotebook(notebookGuid);
                }
                List<Note> found = new ArrayList<Note>();
                for (Properties properties : readAll(notesDir)) {
                    Note note = toNote(properties);
                    if (notebookGuid == null || notebookGuid.equals(note.getNotebookGuid())) {
                        note.setContent(null);
                        found.add(note);
                    }
                }
                NoteList noteList = new NoteList();
                int from = Math.min(offset, found.size());
                noteList.setNotes(new ArrayList<Note>(found.subList(from, Math.min(found.size(), from + maxNotes))));
                return noteList;
            }
        }

        public List<Notebook> listNotebooks(String authenticationToken)
                throws EDAMUserException, EDAMSystemException, TException {
            synchronized (LOCK) {
                List<Notebook> notebooks = new ArrayList<Notebook>();
                for (Properties properties : readAll(notebooksDir)) {
                    notebooks.add(toNotebook(properties));
                }
                return notebooks;
            }
        }

        /**
         * Refuses a name that another notebook has (in any case) with EDAMUserException. Returns
         * the stored notebook with its new guid and times.
         */
        public Notebook createNotebook(String authenticationToken, Notebook notebook)
                throws EDAMUserException, EDAMSystemException, TException {
            synchronized (LOCK) {
                checkNameFree(notebook.getName(), null);
                long now = System.currentTimeMillis();
                Notebook created = new Notebook();
                created.setGuid(UUID.randomUUID().toString());
                created.setName(notebook.getName());
                created.setServiceCreated(now);
                created.setServiceUpdated(now);
                writeNotebook(created, nextUpdateCount());
                return created;
            }
        }

        public Notebook getNotebook(String authenticationToken, String guid)
                throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
            synchronized (LOCK) {
                return readNotebook(guid);
            }
        }

        /**
         * Renames the notebook; its updated time becomes now. A name that another notebook has is
         * refused with EDAMUserException. Returns the update count after the change.
         */
        public int updateNotebook(String authenticationToken, Notebook notebook)
                throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
            synchronized (LOCK) {
                Properties stored = read(notebooksDir, notebook.getGuid(), "Notebook.guid");
                checkNameFree(notebook.getName(), notebook.getGuid());
                Notebook updated = toNotebook(stored);
                updated.setName(notebook.getName());
                updated.setServiceUpdated(System.currentTimeMillis());
                writeNotebook(updated, Long.parseLong(stored.getProperty(ORDER)));
                return nextUpdateCount();
            }
        }

        /**
         * Removes the notebook and all its notes. Returns the update count after the change.
         */
        public int expungeNotebook(String authenticationToken, String guid)
                throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
            synchronized (LOCK) {
                read(notebooksDir, guid, "Notebook.guid");
                for (Properties properties : readAll(notesDir)) {
                    if (guid.equals(properties.getProperty("notebookGuid"))) {
                        delete(new File(notesDir, properties.getProperty("guid") + SUFFIX));
                    }
                }
                delete(new File(notebooksDir, guid + SUFFIX));
                return nextUpdateCount();
            }
        }

        private void checkNameFree(String name, String ownGuid) throws EDAMUserException, TException {
            for (Properties properties : readAll(notebooksDir)) {
                if (name.equalsIgnoreCase(properties.getProperty("name"))
                        && !properties.getProperty("guid").equals(ownGuid)) {
                    throw new EDAMUserException("Notebook.name: a notebook named " + name + " exists");
                }
            }
        }

        private Notebook readNotebook(String guid) throws EDAMNotFoundException, TException {
            return toNotebook(read(notebooksDir, guid, "Notebook.guid"));
        }

        private Notebook toNotebook(Properties properties) {
            Notebook notebook = new Notebook();
            notebook.setGuid(properties.getProperty("guid"));
            notebook.setName(properties.getProperty("name"));
            notebook.setServiceCreated(Long.parseLong(properties.getProperty("serviceCreated")));
            notebook.setServiceUpdated(Long.parseLong(properties.getProperty("serviceUpdated")));
            return notebook;
        }

        private void writeNotebook(Notebook notebook, long order) throws TException {
            Properties properties = new Properties();
            put(properties, "guid", notebook.getGuid());
            put(properties, "name", notebook.getName());
            put(properties, "serviceCreated", String.valueOf(notebook.getServiceCreated()));
            put(properties, "serviceUpdated", String.valueOf(notebook.getServiceUpdated()));
            put(properties, ORDER, String.valueOf(order));
            write(properties, new File(notebooksDir, notebook.getGuid() + SUFFIX));
        }

        private Note toNote(Properties properties) {
            Note note = new Note();
            note.setGuid(properties.getProperty("guid"));
            note.setTitle(properties.getProperty("title"));
            note.setContent(properties.getProperty("content"));
            note.setNotebookGuid(properties.getProperty("notebookGuid"));
            note.setCreated(Long.parseLong(properties.getProperty("created")));
            note.setUpdated(Long.parseLong(properties.getProperty("updated")));
            return note;
        }

        private void writeNote(Note note, long order) throws TException {
            Properties properties = new Properties();
            put(properties, "guid", note.getGuid());
            put(properties, "title", note.getTitle());
            put(properties, "content", note.getContent());
            put(properties, "notebookGuid", note.getNotebookGuid());
            put(properties, "created", String.valueOf(note.getCreated()));
            put(properties, "updated", String.valueOf(note.getUpdated()));
            put(properties, ORDER, String.valueOf(order));
            write(properties, new File(notesDir, note.getGuid() + SUFFIX));
        }

        /**
         * Properties cannot hold null: a null value is left out and reads back as null.
         */
        private void put(Properties properties, String key, String value) {
            if (value != null) {
                properties.setProperty(key, value);
            }
        }

        private int nextUpdateCount() throws TException {
            Properties service = serviceFile.exists() ? load(serviceFile) : new Properties();
            int count = Integer.parseInt(service.getProperty("updateCount", "0")) + 1;
            service.setProperty("updateCount", String.valueOf(count));
            write(service, serviceFile);
            return count;
        }

        private Properties read(File dir, String guid, String identifier) throws EDAMNotFoundException, TException {
            File file = new File(dir, guid + SUFFIX);
            if (guid == null || !file.isFile()) {
                throw new EDAMNotFoundException(identifier + " " + guid + " not found");
            }
            return load(file);
        }

        private List<Properties> readAll(File dir) throws TException {
            List<Properties> all = new ArrayList<Properties>();
            File[] files = dir.listFiles();
            if (files == null) {
                throw new TException("Cannot read the stand-in note store folder " + dir);
            }
            for (File file : files) {
                if (file.getName().endsWith(SUFFIX)) {
                    all.add(load(file));
                }
            }
            Collections.sort(all, new Comparator<Properties>() {
                @Override
                public int compare(Properties a, Properties b) {
                    return Long.compare(Long.parseLong(a.getProperty(ORDER)), Long.parseLong(b.getProperty(ORDER)));
                }
            });
            return all;
        }

        private Properties load(File file) throws TException {
            Properties properties = new Properties();
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new TException("Cannot read " + file, e);
            }
            return properties;
        }

        private void write(Properties properties, File file) throws TException {
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                properties.store(writer, null);
            } catch (IOException e) {
                throw new TException("Cannot write " + file, e);
            }
        }

        private void delete(File file) throws TException {
            if (!file.delete()) {
                throw new TException("Cannot delete " + file);
            }
        }
    }
}
