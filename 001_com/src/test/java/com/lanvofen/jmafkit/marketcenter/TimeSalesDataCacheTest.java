/*
 * Builds a TimeSalesDataCache by reflection, fills its index with hand-made entries, saves it with
 * LocalFileManager and checks that the private static loadCache reads it back together with a data
 * file. entry creates one inner IndexEntry and sets its fields by name. The test orders three
 * entries newest first: two chained together and one on its own.
 */
package com.lanvofen.jmafkit.marketcenter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvofen.livecharts.runtime.LocalFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A saved time and sales cache is read back from its index and data files.
 */
public class TimeSalesDataCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void set(Object target, String name, Object value) throws Exception {
        // Looks the field up on the object's own class only, so a field declared in a superclass
        // is not found.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static Object entry(TimeSalesDataCache cache, long start, long end, int records,
            boolean continueFromPrev, int chainEntries, int chainRecords) throws Exception {
        // IndexEntry is an inner class, so its constructor takes the enclosing cache as its one
        // parameter.
        Constructor<?> c = Class.forName(TimeSalesDataCache.class.getName() + "$IndexEntry")
                .getDeclaredConstructor(TimeSalesDataCache.class);
        c.setAccessible(true);
        Object e = c.newInstance(cache);
        set(e, "startTime", start);
        set(e, "firstTickTime", start);
        set(e, "endTime", end);
        set(e, "numberOfRecords", records);
        set(e, "continueFromPrev", continueFromPrev);
        set(e, "numberOfContinuousEntries", chainEntries);
        set(e, "numberOfContinuousRecords", chainRecords);
        return e;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aChainFollowedByALoneEntryLoads() throws Exception {
        Constructor<TimeSalesDataCache> c =
                TimeSalesDataCache.class.getDeclaredConstructor(String.class, boolean.class);
        c.setAccessible(true);
        TimeSalesDataCache cache = c.newInstance("ABC", false);

        // Thirty zero bytes, whose length of 30 is copied into the cache's fileSize below.
        File data = folder.newFile("TS_ABC_0.dat");
        FileOutputStream out = new FileOutputStream(data);
        out.write(new byte[30]);
        out.close();

        Field listField = TimeSalesDataCache.class.getDeclaredField("indexEntryList");
        listField.setAccessible(true);
        List entries = (List) listField.get(cache);
        // newest first: a chain of two entries, then an older entry of its own
        entries.add(entry(cache, 3000, 4000, 10, false, 1, 20));
        // continueFromPrev set to true joins this entry to the one before it in the list.
        entries.add(entry(cache, 2000, 2999, 10, true, 0, 10));
        entries.add(entry(cache, 1000, 1500, 10, false, 0, 10));
        set(cache, "fileSize", data.length());

        File index = new File(folder.getRoot(), "TS_ABC_0.idx");
        LocalFileManager.saveObject(index, cache);

        Method load = TimeSalesDataCache.class.getDeclaredMethod("loadCache", File.class, File.class, String.class);
        load.setAccessible(true);
        // loadCache is static, hence the null target; a non-null cache must come back, and the
        // data file must still exist afterwards.
        assertNotNull(load.invoke(null, index, data, "ABC"));
        assertTrue(data.exists());
    }
}
