// Stand-in for the host platform's result of a push: the target bills it made (not yet saved) and
// a report per source bill.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

    private final List<DynamicObject> targets = new ArrayList<>();
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private String message;

    public boolean isSuccess() {
        return message == null && billReports.stream().allMatch(SourceBillReport::isSuccess);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    /** The target bills, with their referenced base data filled by the provider. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType targetType) {
        provider.fillReferenceData(targets.toArray(), targetType);
        return targets;
    }
}
