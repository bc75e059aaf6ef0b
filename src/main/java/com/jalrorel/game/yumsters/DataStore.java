/*
 * Loads every record into memory on open and rewrites the whole file after each change. The file
 * holds an int record count followed, for each record, by an int length and that many bytes.
 * Record id n is list element n-1, and since no record is ever removed, ids stay fixed once given.
 */
package com.jalrorel.game.yumsters;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A record store kept in one file among the app's private files. Record ids start at 1 and follow
 * the order in which records were added; each add writes the file.
 */
public final class DataStore {
    private final File file;
    private final Vector records = new Vector();

    private DataStore(File file) {
        this.file = file;
    }

    private static File fileOf(String name) {
        // Each store name maps to store_<name> in the app's files directory, so different names
        // get different files.
        return new File(AppCtrl.context.getFilesDir(), "store_" + name);
    }

    public static DataStore open(String name, boolean create) throws StoreException {
        DataStore store = new DataStore(fileOf(name));
        try {
            if (!store.file.exists()) {
                if (!create) {
                    throw new StoreException("no store " + name);
                }
                // A new store is first written with a zero count, so the read below handles new
                // and existing stores alike.
                store.write();
            }
            DataInputStream in = new DataInputStream(new FileInputStream(store.file));
            try {
                for (int count = in.readInt(); count > 0; --count) {
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    store.records.addElement(data);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new StoreException(e.toString());
        }
        return store;
    }

    public static void delete(String name) throws StoreException {
        // File.delete returns false both when the file is missing and when it can't be removed;
        // both cases are reported as a missing store.
        if (!fileOf(name).delete()) {
            throw new StoreException("no store " + name);
        }
    }

    // The whole store goes to a new file first, which then replaces the old one.
    private void write() throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp));
        try {
            out.writeInt(records.size());
            for (int i = 0; i < records.size(); ++i) {
                byte[] data = (byte[]) records.elementAt(i);
                out.writeInt(data.length);
                out.write(data);
            }
        } finally {
            out.close();
        }
        // Until the rename, the previous file is untouched, so a failed write leaves the old
        // contents on disk.
        if (!tmp.renameTo(file)) {
            throw new IOException("can't write " + file);
        }
    }

    public int addRecord(byte[] data, int offset, int length) throws StoreException {
        byte[] copy = new byte[length];
        System.arraycopy(data, offset, copy, 0, length);
        records.addElement(copy);
        try {
            write();
        } catch (IOException e) {
            // Takes the record back out so memory matches the file, and the id is not handed out.
            records.removeElementAt(records.size() - 1);
            throw new StoreException(e.toString());
        }
        // The new id is the new size, so a store with two records returns 3.
        return records.size();
    }

    // A record that can't be written keeps its old content.
    public void setRecord(int id, byte[] data, int offset, int length) throws StoreException {
        // Checks the id, and keeps the old bytes for the rollback below, before anything changes.
        byte[] old = getRecord(id);
        byte[] copy = new byte[length];
        System.arraycopy(data, offset, copy, 0, length);
        records.setElementAt(copy, id - 1);
        try {
            write();
        } catch (IOException e) {
            records.setElementAt(old, id - 1);
            throw new StoreException(e.toString());
        }
    }

    public int getRecordCount() throws StoreException {
        return records.size();
    }

    public byte[] getRecord(int id) throws StoreException {
        if (id < 1 || id > records.size()) {
            throw new StoreException("no record " + id);
        }
        // Returns a copy, so changes made by the caller don't reach the store.
        return ((byte[]) records.elementAt(id - 1)).clone();
    }

    /**
     * The records are already written.
     */
    public void close() throws StoreException {
    }
}
