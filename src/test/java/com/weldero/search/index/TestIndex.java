package com.weldero.search.index;

import com.weldero.search.index.metadata.MetadataFieldValueList;
import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A small index in a folder of its own for tests, made and opened through TransactionManagerImpl
 * the way IndexEngine does it.
 * <p>
 * The folder gets search.ini (the [General], [DataFlow_DF1], [Partition_P1] and [IndexMaker]
 * sections of config/search.ini, an [IndexEngine_TestIE] section naming folder/index, and the
 * test settings below), LLFieldDefinitions.txt (a copy of config/LLFieldDefinitions.txt) and the
 * log index.log. Test settings: merges, file cleanup and the dump on inactivity happen only when
 * a test asks (WantMerges=false, long intervals, DesiredMaximumNumberOfSubIndexes=1), and a reader
 * polls every 200 ms. Settings are given as "Section.Key=value" and win over all of these.
 * <p>
 * Only one TransactionManager lives in a JVM: close every TestIndex (try-with-resources).
 */
public class TestIndex implements AutoCloseable {

    /** The section IndexEngine and SearchEngine read as ini.def. */
    public static final String SECTION = "IndexEngine_TestIE";

    public final File dir;
    public final File iniFile;
    public final File indexDir;
    public final Ini ini;
    public final TransactionManager tm;

    private TestIndex(File dir, TransactionManager tm) {
        this.dir = dir;
        this.iniFile = new File(dir, "search.ini");
        this.indexDir = new File(dir, "index");
        this.ini = new Ini(iniFile.getPath(), SECTION);
        this.tm = tm;
    }

    /**
     * Writes dir/search.ini and dir/LLFieldDefinitions.txt as described above and returns the ini
     * file. Each setting is "Section.Key=value", e.g. "DataFlow_DF1.UpdatePollIntervalInMS=1000".
     */
    public static File writeIni(File dir, String... settings) throws IOException {
        dir.mkdirs();
        startLog(dir, "index.log");
        Ini shipped = new Ini("config/search.ini");
        Ini ini = new Ini();
        for (String name : new String[] {"General", "DataFlow_DF1", "Partition_P1", "IndexMaker"}) {
            IniSection from = shipped.getSectionOrException(name);
            IniSection to = ini.setSection(name);
            for (java.util.Iterator keys = from.getKeyIterator(); keys.hasNext(); ) {
                String key = (String) keys.next();
                to.set(key, from.getStringOrNull(key));
            }
        }
        set(ini, "DataFlow_DF1.WantMerges=false");
        set(ini, "DataFlow_DF1.AttemptMergeIntervalInMS=3600000");
        set(ini, "DataFlow_DF1.FileCleanupIntervalInMS=3600000");
        set(ini, "DataFlow_DF1.DumpOnInactiveIntervalInMS=36000000");
        set(ini, "DataFlow_DF1.UpdatePollIntervalInMS=200");
        set(ini, "DataFlow_DF1.DesiredMaximumNumberOfSubIndexes=1");
        set(ini, SECTION + ".IndexDirectory=" + new File(dir, "index").getAbsolutePath());
        set(ini, SECTION + ".DataFlow=DF1");
        set(ini, SECTION + ".PartitionName=P1");
        for (String s : settings) {
            set(ini, s);
        }
        File iniFile = new File(dir, "search.ini");
        ini.writeToFile(iniFile.getPath());
        Files.copy(new File("config/LLFieldDefinitions.txt").toPath(),
            new File(dir, "LLFieldDefinitions.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
        return iniFile;
    }

    private static void set(Ini ini, String setting) {
        int dot = setting.indexOf('.');
        int eq = setting.indexOf('=');
        ini.getSection(setting.substring(0, dot)).set(setting.substring(dot + 1, eq), setting.substring(eq + 1));
    }

    /**
     * Makes a new index as IndexEngine's createEmptyIndex does (createMode 0, field definition file
     * loaded), releases it, and opens it again as IndexEngine's read mode does (createMode 1,
     * writer).
     */
    public static TestIndex create(File dir, String... settings) throws IOException {
        writeIni(dir, settings);
        Ini ini = new Ini(new File(dir, "search.ini").getPath(), SECTION);
        TransactionManagerImpl.release(
            TransactionManagerImpl.create(ini, ini.def, 0, TransactionManagerImpl.TM_Writer, true));
        return open(dir, TransactionManagerImpl.TM_Writer);
    }

    /**
     * Opens the index made in dir: as IndexEngine (TransactionManagerImpl.TM_Writer) or as
     * SearchEngine does (TM_Reader, which polls for the writer's commits).
     */
    public static TestIndex open(File dir, int tmMode) {
        startLog(dir, TransactionManagerImpl.isWriter(tmMode) ? "index.log" : "reader.log");
        Ini ini = new Ini(new File(dir, "search.ini").getPath(), SECTION);
        return new TestIndex(dir, TransactionManagerImpl.create(ini, ini.def, 1, tmMode, false));
    }

    private static void startLog(File dir, String name) {
        Log.init(new File(dir, name).getAbsolutePath(), Log.CreationStatusAppend, 1, 4);
    }

    public TransactionManagerImpl impl() {
        return (TransactionManagerImpl) tm;
    }

    /** Parses metadata written as tags, e.g. "&lt;OTName&gt;a b&lt;/OTName&gt;". */
    public static MetadataFieldValueList metadata(String tagged) {
        return new MetadataFieldValueList().parse(tagged);
    }

    /** Runs the work in one update transaction and commits it; rolls back if it throws. */
    public void update(Consumer<UpdateableIndex> work) {
        UpdateableIndex ui = tm.startUpdate();
        boolean commit = false;
        try {
            work.accept(ui);
            commit = true;
        } finally {
            tm.endUpdate(ui, commit);
        }
    }

    /** addOrReplace in a transaction of its own; content may be null. */
    public void add(String id, String taggedMetadata, String content) {
        update(ui -> ui.addOrReplace(id, metadata(taggedMetadata),
            content == null ? null : content.getBytes(StandardCharsets.UTF_8)));
    }

    /** addOrModify in a transaction of its own. */
    public void modify(String id, String taggedMetadata) {
        update(ui -> ui.addOrModify(id, metadata(taggedMetadata)));
    }

    public void delete(String id) {
        update(ui -> ui.delete(id));
    }

    /** addGlobal in a transaction of its own. */
    public void addGlobal(String id, String taggedMetadata) {
        update(ui -> ui.addGlobal(id, metadata(taggedMetadata)));
    }

    /** Checkpoints the metadata, as IndexEngine.forceCheckpoint does outside an update. */
    public void checkpoint() {
        update(UpdateableIndex::forceCheckpoint);
    }

    /** Dumps the accumulator into a new sub-index on disk. */
    public void dump() {
        update(UpdateableIndex::forceDumpToDisk);
    }

    /** Runs the merges the index wants now, in this thread. */
    public void merge() {
        impl().doMerges();
    }

    /** Deletes the files no config uses any more. */
    public void cleanup() {
        impl().doCleanup("all");
    }

    /** The number of sub-indexes the current config lists. */
    public int subIndexCount() {
        return impl().index.getConfigNumberOfSubIndexes();
    }

    /**
     * Runs a whole statement as a search engine session does (startSearch, executeQuery,
     * getResults for every hit, endSearch).
     */
    public SearchResults select(String statement) {
        SearchableIndex si = tm.startSearch();
        try {
            int n = si.executeQuery(new QueryDefn(statement));
            return si.getResults(0, n, n);
        } finally {
            tm.endSearch(si);
        }
    }

    /**
     * The OTObject of every hit of select "OTObject" where WHERE, in result order.
     */
    public List<String> search(String where) {
        SearchResults r = select("select \"OTObject\" where " + where);
        List<String> ids = new ArrayList<>();
        for (String[] row : r.data) {
            ids.add(row[0]);
        }
        return ids;
    }

    /** As search, sorted. */
    public List<String> searchSorted(String where) {
        List<String> ids = search(where);
        ids.sort(null);
        return ids;
    }

    /** The value of one field of one object, read through getData as a search engine does. */
    public String value(String id, String field) {
        SearchableIndex si = tm.startSearch();
        try {
            si.executeQuery(new QueryDefn("select \"" + field + "\" where [region \"OTObject\"] \"" + id + "\""));
            List<String> ids = new ArrayList<>();
            ids.add(id);
            return si.getData(ids).data[0][0];
        } finally {
            tm.endSearch(si);
        }
    }

    @Override
    public void close() {
        TransactionManagerImpl.release(tm);
    }

    /**
     * A search engine's reader for tests run in a child JVM: "TestIndex DIR WHERE" opens the index
     * made in DIR as TM_Reader and prints "hits [ids]" (search(WHERE), sorted) each time the
     * answer changes, for at most 60 seconds.
     */
    public static void main(String[] args) throws Exception {
        TestIndex ix = open(new File(args[0]), TransactionManagerImpl.TM_Reader);
        String last = null;
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            String now = "hits " + ix.searchSorted(args[1]);
            if (!now.equals(last)) {
                System.out.println(now);
                System.out.flush();
                last = now;
            }
            Thread.sleep(100);
        }
        System.exit(0);
    }
}
