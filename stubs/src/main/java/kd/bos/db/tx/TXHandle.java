// Stand-in for the host platform's transaction handle: closing the outermost handle commits,
// or rolls back when any handle asked for it.
package kd.bos.db.tx;

import kd.bos.standin.Store;

public class TXHandle implements AutoCloseable {

    private boolean closed;

    public void commit() {
    }

    public void markRollback() {
        Store.markRollback();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            Store.end();
        }
    }
}
