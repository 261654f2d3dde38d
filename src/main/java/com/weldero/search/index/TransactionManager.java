package com.weldero.search.index;

/** <code>TransactionManager</code> provides a simple API for a
    single-writer, multiple-reader environment.<p>

    Only one thread at a time may start an update, but multiple
    threads can have active searches in progress against the index
    while one thread is updating it.<p>

    In order to search an index, <code>startSearch()</code> must be
    called, which hands the caller a <code>SearchableIndex</code>
    object (which contains the index's current state).
    Calling <code>endSearch()</code> then informs the
    transaction manager that the caller is done searching this
    instance of the index.<p>

    In order to update the index, <code>startUpdate()</code> is
    called, handing the caller a <code>UpdateableIndex</code>
    object. Once <code>endUpdate()</code> has been called with
    this same object, the update is considered complete.<p>

    In the case of <code>startSearch()</code>, a caller must always
    call <code>endSearch()</code>. Also, successive calls to
    <code>startSearch()</code> need not be matched up with calls to
    <code>endSearch()</code> in the same order as
    <code>startSearch()</code> is called.<p>

    Likewise, in the case of <code>startUpdate()</code>, a caller
    must always call <code>endUpdate()</code> with the <b>same</b>
    <code>UpdateableIndex</code> object handed out. Calls to
    <code>endUpdate()</code> must be made even if an update trigger
    or action throws an error.<p>

    If an error occurred during the update during which rolling the
    index back to its last known state is impossible, calling
    <code>endUpdate()</code> with a false for <code>commit</code>
    argument will leave indexes visible to searches
    <code>startSearch()</code> that were created after the bad update
    was halted.
*/
public interface TransactionManager {
    public SearchableIndex startSearch();
    /**
     * Every object handed out by startSearch must come back here exactly once.
     */
    public void endSearch(SearchableIndex iface);
    /**
     * Must be paired with endUpdate on every path, so callers end the update from a finally block.
     */
    public UpdateableIndex startUpdate();
    public void endUpdate(UpdateableIndex iface, boolean commit);

    public IndexPerfData getPerformanceData();
}
