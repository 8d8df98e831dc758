// Stand-in for the host platform's transactions: one transaction per thread on the store's
// connection; a handle opened inside it joins it.
package kd.bos.db.tx;

import kd.bos.standin.Store;

public class TX {

    public static TXHandle required() {
        Store.begin();
        return new TXHandle();
    }
}
