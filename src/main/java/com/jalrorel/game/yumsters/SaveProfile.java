/*
 * Keeps every player profile in memory and stores all of them as a single record of the "ymstr"
 * data store, with current as the active profile. Each profile holds settings, hint flags, slot
 * states and counter tables. readProfile and writeProfile share a fixed field order that must stay
 * in step. The static methods create, select, rename, delete and list profiles under a lock on the
 * list, and create and delete write the whole list back through save. Legacy mode keeps sound,
 * music and vibrate off in memory while leaving their stored bits as they were.
 */
package com.jalrorel.game.yumsters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class SaveProfile {
    public static SaveProfile current = null;
    /**
     * Used as the lock by every method that reads or changes the list or the store.
     */
    public static final Vector profiles = new Vector();
    public static int activeIndex = -1;
    /**
     * While set, sound, music and vibrate are not taken from the stored bits or written into them.
     * Only the hints bit is.
     */
    public static boolean legacyMode = false;
    private static String storeName = "ymstr";
    public String name = "";
    public boolean soundOn = true;
    public boolean musicOn = true;
    public boolean vibrateOn = true;
    public boolean hintsOn = true;
    /**
     * Written and read as one block through UrlCodec, so its length of 38 is part of the stored
     * layout.
     */
    public final boolean[] hintsShown = new boolean[38];
    public int currentSlot = 0;
    public final byte[] slotStates = new byte[]{3, 1, 1, 1, 1, 1, 1};
    /**
     * The dimensions of this table and of the arrays below set how many values writeProfile and
     * readProfile move, so resizing any of them changes the record layout.
     */
    public final Counter[][] levelStats = new Counter[64][6];
    public final Counter[][] survivalStats = new Counter[7][4];
    public final byte[] achievementStates = new byte[16];
    public final byte[] unsyncedAchievements = new byte[16];
    public final int[] achievementProgress = new int[16];
    public final byte[] countedLevels = new byte[5];
    public final Counter[] adventureTotals = new Counter[3];
    public final Counter[] survivalTotals = new Counter[2];
    public String login = "";
    public String password = "";
    public int adventureRecordId = -1;
    public int survivalRecordId = -1;
    /**
     * Bit 0 sound, bit 1 music, bit 2 vibrate, bit 3 hints. The field initializer runs before the
     * constructor body with all four true, so a new profile starts at 15.
     */
    private byte flagBits = (byte) (((this.soundOn ? 1 : 0) << 0) | ((this.musicOn ? 1 : 0) << 1) | ((this.vibrateOn ? 1 : 0) << 2) | ((this.hintsOn ? 1 : 0) << 3));

    /**
     * Column 0 of every row starts at 1, and levelStats[0][0] at 2. In legacy mode, sound, music and
     * vibrate start off, but flagBits is left unchanged.
     */
    private SaveProfile(String newName) {
        this.name = newName;
        int row;
        for (row = 0; row < this.levelStats.length; row++) {
            for (int col = 0; col < this.levelStats[row].length; col++) {
                this.levelStats[row][col] = new Counter(0);
            }
            this.levelStats[row][0].assign(1);
        }
        this.levelStats[0][0].assign(2);
        for (row = 0; row < this.survivalStats.length; row++) {
            for (int col = 0; col < this.survivalStats[row].length; col++) {
                this.survivalStats[row][col] = new Counter(0);
            }
            this.survivalStats[row][0].assign(1);
        }
        for (row = 0; row < this.adventureTotals.length; row++) {
            this.adventureTotals[row] = new Counter(0);
        }
        for (row = 0; row < this.survivalTotals.length; row++) {
            this.survivalTotals[row] = new Counter(0);
        }
        if (legacyMode) {
            this.vibrateOn = false;
            this.musicOn = false;
            this.soundOn = false;
        }
    }

    /**
     * The constructor creates every Counter first, so the loops below only set their values.
     */
    private static SaveProfile readProfile(DataInputStream dis) throws IOException {
        SaveProfile ret = new SaveProfile(null);
        ret.name = UrlCodec.readString(dis);
        ret.flagBits = dis.readByte();
        UrlCodec.readBooleans(dis, ret.hintsShown);
        ret.currentSlot = dis.readInt();
        dis.readFully(ret.slotStates);
        for (int row = 0; row < ret.levelStats.length; row++) {
            for (int col = 0; col < ret.levelStats[row].length; col++) {
                ret.levelStats[row][col].value = dis.readInt();
            }
        }
        for (int row = 0; row < ret.survivalStats.length; row++) {
            for (int col = 0; col < ret.survivalStats[row].length; col++) {
                ret.survivalStats[row][col].value = dis.readInt();
            }
        }
        dis.readFully(ret.achievementStates);
        dis.readFully(ret.unsyncedAchievements);
        for (int i = 0; i < ret.achievementProgress.length; i++) {
            ret.achievementProgress[i] = dis.readInt();
        }
        for (int i = 0; i < ret.countedLevels.length; i++) {
            ret.countedLevels[i] = (byte) (dis.read() & 255);
        }
        for (int i = 0; i < ret.adventureTotals.length; i++) {
            ret.adventureTotals[i].value = dis.readInt();
        }
        for (int i = 0; i < ret.survivalTotals.length; i++) {
            ret.survivalTotals[i].value = dis.readInt();
        }
        ret.login = UrlCodec.readString(dis);
        ret.password = UrlCodec.readString(dis);
        ret.adventureRecordId = dis.readInt();
        ret.survivalRecordId = dis.readInt();
        // In legacy mode only the hints bit is decoded, and the audio settings keep the off values
        // the constructor gave them.
        if (legacyMode) {
            ret.hintsOn = ((ret.flagBits >> 3) & 1) == 1;
        } else {
            ret.soundOn = ((ret.flagBits >> 0) & 1) == 1;
            ret.musicOn = ((ret.flagBits >> 1) & 1) == 1;
            ret.vibrateOn = ((ret.flagBits >> 2) & 1) == 1;
            ret.hintsOn = ((ret.flagBits >> 3) & 1) == 1;
        }
        return ret;
    }

    /**
     * A bad index throws from elementAt. Deleting the current profile replaces it with a fresh,
     * unnamed one that is not in the list. activeIndex is left unchanged.
     */
    public static void deleteProfile(int index) {
        synchronized (profiles) {
            Object p = profiles.elementAt(index);
            if (p != null) {
                profiles.removeElement(p);
                if (p == current) {
                    current = new SaveProfile(null);
                }
                save();
            }
        }
    }

    /**
     * Field order here must match readProfile exactly, since the record has no field tags.
     */
    private static void writeProfile(DataOutputStream dos, SaveProfile toWrite) throws IOException {
        if (legacyMode) {
            // Legacy mode keeps the low three bits as they were read and updates only the hints
            // bit, so stored audio settings are not overwritten by the forced-off values.
            toWrite.flagBits = (byte) ((toWrite.flagBits & 7) | ((toWrite.hintsOn ? 1 : 0) << 3));
        } else {
            toWrite.flagBits = (byte) (((toWrite.soundOn ? 1 : 0) << 0) | ((toWrite.musicOn ? 1 : 0) << 1) | ((toWrite.vibrateOn ? 1 : 0) << 2) | ((toWrite.hintsOn ? 1 : 0) << 3));
        }
        UrlCodec.writeString(dos, toWrite.name);
        dos.writeByte(toWrite.flagBits);
        UrlCodec.writeBooleans(dos, toWrite.hintsShown);
        dos.writeInt(toWrite.currentSlot);
        dos.write(toWrite.slotStates);
        for (int row = 0; row < toWrite.levelStats.length; row++) {
            for (int col = 0; col < toWrite.levelStats[row].length; col++) {
                dos.writeInt(toWrite.levelStats[row][col].value);
            }
        }
        for (int row = 0; row < toWrite.survivalStats.length; row++) {
            for (int col = 0; col < toWrite.survivalStats[row].length; col++) {
                dos.writeInt(toWrite.survivalStats[row][col].value);
            }
        }
        dos.write(toWrite.achievementStates);
        dos.write(toWrite.unsyncedAchievements);
        for (int i = 0; i < toWrite.achievementProgress.length; i++) {
            dos.writeInt(toWrite.achievementProgress[i]);
        }
        for (int i = 0; i < toWrite.countedLevels.length; i++) {
            dos.write(toWrite.countedLevels[i]);
        }
        for (int i = 0; i < toWrite.adventureTotals.length; i++) {
            dos.writeInt(toWrite.adventureTotals[i].value);
        }
        for (int i = 0; i < toWrite.survivalTotals.length; i++) {
            dos.writeInt(toWrite.survivalTotals[i].value);
        }
        UrlCodec.writeString(dos, toWrite.login);
        UrlCodec.writeString(dos, toWrite.password);
        dos.writeInt(toWrite.adventureRecordId);
        dos.writeInt(toWrite.survivalRecordId);
    }

    public static final boolean hasCurrent() {
        // Vector.contains uses equals, which this class does not override, so the check is by
        // identity. It is false after a delete of the current profile or after createDefault.
        return profiles.contains(current);
    }

    /**
     * A bad index throws. The choice is not saved by this call.
     */
    public static void select(int index) {
        synchronized (profiles) {
            Object p = profiles.elementAt(index);
            if (p != null) {
                current = (SaveProfile) p;
            }
        }
    }

    /**
     * Names must be unique by equals, and a duplicate returns false without any change. On success
     * the new profile becomes current and the whole list is saved.
     */
    public static boolean create(String name) {
        synchronized (profiles) {
            for (int i = 0; i < profiles.size(); i++) {
                if (((SaveProfile) profiles.elementAt(i)).name.equals(name)) {
                    return false;
                }
            }
            current = new SaveProfile(name);
            profiles.addElement(current);
            save();
            return true;
        }
    }

    /**
     * An empty list gives null, not an empty array.
     */
    public static final String[] listNames() {
        String[] ret;
        synchronized (profiles) {
            int size = profiles.size();
            ret = null;
            if (size > 0) {
                ret = new String[size];
                for (int i = 0; i < size; i++) {
                    ret[i] = ((SaveProfile) profiles.elementAt(i)).name;
                }
            }
        }
        return ret;
    }

    public static final SaveProfile get(int index) {
        return (SaveProfile) profiles.elementAt(index);
    }

    /**
     * Resets the static state and gives current an unnamed profile with audio off. load then
     * appends the stored profiles to the list without clearing it, and current is not among them.
     */
    public static void createDefault() {
        activeIndex = -1;
        legacyMode = false;
        current = new SaveProfile(null);
        current.musicOn = false;
        current.vibrateOn = false;
        current.soundOn = false;
        load();
    }

    /**
     * Reads every stored profile again, each with its own sound settings, in place of the list.
     */
    public static void loadAll() {
        synchronized (profiles) {
            legacyMode = false;
            profiles.removeAllElements();
            load();
        }
    }

    /**
     * Saves before clearing, so the stored record keeps the profiles that the list just dropped.
     */
    public static void clearAll() {
        synchronized (profiles) {
            save();
            current = null;
            profiles.removeAllElements();
        }
    }

    /**
     * A profile may keep its own name. Only other profiles can block it. Nothing is saved here.
     */
    public final boolean rename(String newName) {
        synchronized (profiles) {
            for (int i = 0; i < profiles.size(); i++) {
                SaveProfile p = (SaveProfile) profiles.elementAt(i);
                if (p != this && p.name.equals(newName)) {
                    return false;
                }
            }
            this.name = newName;
            return true;
        }
    }

    /**
     * Turns audio off only for listed profiles, so a current profile outside the list keeps its
     * settings.
     */
    public static void enableLegacyMode() {
        synchronized (profiles) {
            legacyMode = true;
            for (int i = 0; i < profiles.size(); i++) {
                ((SaveProfile) profiles.elementAt(i)).soundOn = false;
                ((SaveProfile) profiles.elementAt(i)).musicOn = false;
                ((SaveProfile) profiles.elementAt(i)).vibrateOn = false;
            }
        }
    }

    /**
     * Record layout: the int activeIndex, one count byte, then each profile in list order.
     */
    public static void save() {
        synchronized (profiles) {
            try {
                DataStore handle = DataStore.open(storeName, true);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeInt(activeIndex);
                // Profiles are written as fresh ones when any listed setting is positive.
                boolean reset = false;
                try {
                    int i = 0;
                    // A key that is missing or does not parse counts as 9, which is positive, so
                    // profiles are written unchanged only when every listed key holds an integer
                    // of zero or less. An empty table leaves reset false.
                    while (i < FixedPoint.stringTable.length) {
                        if (ConfigLoader.getIntOrDefault(FixedPoint.stringTable[i], 9) > 0) {
                            reset = true;
                            break;
                        }
                        i++;
                    }
                } catch (Exception e2) {
                }
                int size = profiles.size();
                // Only the low byte is written, so 256 profiles would be stored as a count of 0.
                dos.write(size & 255);
                for (int i2 = 0; i2 < size; i2++) {
                    // A fresh profile keeps only the name, and it picks up the constructor's
                    // legacy-mode audio settings.
                    writeProfile(dos, reset ? new SaveProfile(((SaveProfile) profiles.elementAt(i2)).name) : (SaveProfile) profiles.elementAt(i2));
                }
                byte[] data = bos.toByteArray();
                dos.close();
                // The store keeps a single record, which load reads as record 1. It is replaced in
                // place, so the saved profiles stay when the new record can't be written.
                if (handle.getRecordCount() > 0) {
                    handle.setRecord(1, data, 0, data.length);
                } else {
                    handle.addRecord(data, 0, data.length);
                }
                handle.close();
            } catch (StoreException e4) {
                e4.printStackTrace();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
    }

    /**
     * Appends to the list without clearing it, so the callers decide whether the old entries stay.
     */
    private static void load() {
        synchronized (profiles) {
            try {
                DataStore handle = DataStore.open(storeName, true);
                if (handle.getRecordCount() > 0) {
                    byte[] data = handle.getRecord(1);
                    ByteArrayInputStream bis = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bis);
                    try {
                        activeIndex = dis.readInt();
                        int count = dis.read() & 255;
                        // Profiles read before a failure stay in the list, while the one that
                        // failed is dropped and the error is swallowed.
                        for (int i = 0; i < count; i++) {
                            profiles.addElement(readProfile(dis));
                        }
                    } catch (Exception e) {
                    }
                    dis.close();
                }
                handle.close();
            } catch (StoreException e2) {
                e2.printStackTrace();
            } catch (Exception e3) {
            }
        }
    }
}
