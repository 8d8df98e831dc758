// Stand-in for the host platform's report of a push about one source bill.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {

    private final Object billId;
    private final String failMessage;

    public SourceBillReport(Object billId, String failMessage) {
        this.billId = billId;
        this.failMessage = failMessage;
    }

    public Object getBillId() {
        return billId;
    }

    public boolean isSuccess() {
        return failMessage == null;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
