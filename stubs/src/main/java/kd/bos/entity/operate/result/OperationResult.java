// Stand-in for the host platform's operation result: the ids the operation did its work on, and
// the errors of the bills it refused or of the whole operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** The errors' messages, one per line. */
    public String getMessage() {
        StringJoiner message = new StringJoiner("\n");
        errors.forEach(error -> message.add(error.getMessage()));
        return message.toString();
    }
}
