package com.torveno.sql;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base of the app's database helpers. Screens, services and background tasks each make their own
 * helper, often at the same time on several threads, so all helpers of one database file share one
 * open SQLiteDatabase and one ReentrantLock (kept per file path). Every access runs between
 * startTransaction and endTransaction, which hold that lock: one thread at a time works on the
 * database, and a thread may nest transactions (the outermost endTransaction commits).
 *
 * The database is opened by the first startTransaction of the first helper, under the lock, after
 * the subclass's constructor has run: getWritableDatabase then calls onCreate or onUpgrade, and
 * each helper's createLocalDB sets localDatabase up on the shared database.
 */
public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {

    /** The open database and the lock of one database file */
    private static class SharedDatabase {
        final ReentrantLock lock = new ReentrantLock();
        SQLiteDatabase database;
        /** Set by dropDatabase: the next transaction creates the tables again */
        boolean dropped;
    }

    private static final Map<String, SharedDatabase> sharedDatabases = new HashMap<String, SharedDatabase>();

    /** Runs the tasks of executeTask one after another, off the calling thread */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "DatabaseHelperTasks");
            thread.setDaemon(true);
            return thread;
        }
    });

    protected Context context;
    protected SQLiteDatabase sqLiteDatabase;
    protected Database localDatabase;
    /** The lock shared by all helpers of this database file */
    protected ReentrantLock mLock;

    private SharedDatabase shared;
    /** A table that every created database has */
    private String mainTable;

    /**
     * @param file the database file name
     * @param mainTable a table of the database; when an existing file lacks it, the tables are created
     * @param version the schema version
     */
    public BaseDatabaseHelper(Context context, String file, String mainTable, int version) {
        super(context, file, null, version);
        this.context = context;
        this.mainTable = mainTable;
        String path = context.getDatabasePath(file).getPath();
        synchronized (sharedDatabases) {
            shared = sharedDatabases.get(path);
            if (shared == null) {
                shared = new SharedDatabase();
                sharedDatabases.put(path, shared);
            }
        }
        mLock = shared.lock;
    }

    /**
     * Sets localDatabase (and the subclass's tables) up on sqLiteDatabase.
     */
    protected abstract void createLocalDB();

    @Override
    public void onCreate(SQLiteDatabase db) {
        sqLiteDatabase = db;
        createLocalDB();
        localDatabase.createDatabase();
    }

    /**
     * Takes the shared lock and begins a transaction, opening the database first if this helper
     * has not yet. Transactions nest; each must be ended by endTransaction on the same thread.
     */
    public void startTransaction() {
        mLock.lock();
        if (sqLiteDatabase == null || !sqLiteDatabase.isOpen()) {
            open();
        }
        sqLiteDatabase.beginTransaction();
        if (shared.dropped) {
            shared.dropped = false;
            localDatabase.createDatabase();
        }
    }

    /**
     * Marks the transaction successful, ends it (the outermost one commits) and releases the lock.
     * A thread that has not started a transaction (the export's finally block can get here when
     * its file could not be set up) ends nothing.
     */
    public void endTransaction() {
        if (!mLock.isHeldByCurrentThread()) {
            return;
        }
        try {
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Called with the lock held.
     */
    private void open() {
        if (shared.database == null || !shared.database.isOpen()) {
            SQLiteDatabase database = getWritableDatabase();
            if (DatabaseUtils.queryNumEntries(database, "sqlite_master", "type='table' AND name=?",
                    new String[] {mainTable}) == 0) {
                shared.dropped = true;
            }
            shared.database = database;
        }
        sqLiteDatabase = shared.database;
        createLocalDB();
    }

    /**
     * Runs the task on the helpers' background thread and returns at once.
     */
    protected void executeTask(Runnable task) {
        executor.execute(task);
    }

    /**
     * Drops all tables with their rows. The next transaction creates them again, empty, unless
     * they have been created before that (as onUpgrade does).
     */
    public void dropDatabase() {
        startTransaction();
        try {
            localDatabase.dropDatabase();
            shared.dropped = true;
        } finally {
            endTransaction();
        }
    }
}
