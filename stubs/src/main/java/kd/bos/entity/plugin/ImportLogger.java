// Stand-in for the host platform's import log: a message per source row, marked failed or not.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    private final List<Object[]> lines = new ArrayList<>();

    public ImportLogger log(Integer rowIndex, String message) {
        lines.add(new Object[]{rowIndex, message, false});
        return this;
    }

    /** Marks the last message as a failure. */
    public ImportLogger fail() {
        lines.get(lines.size() - 1)[2] = true;
        return this;
    }

    /** Every message: row index, text, failed. */
    public List<Object[]> getLines() {
        return lines;
    }
}
