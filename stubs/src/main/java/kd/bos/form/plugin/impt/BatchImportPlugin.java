// Stand-in for the host platform's batch import plug-in: save turns each imported bill into a
// data object and runs the entity's save operation on them.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Operations;

public class BatchImportPlugin {

    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<DynamicObject> bills = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(billFormId);
            Host.fill(bill, row.getData());
            bills.add(bill);
        }
        if (bills.isEmpty()) {
            return new ApiResult(false, "没有可导入的数据");
        }
        OperationResult result = Operations.run(billFormId, "save", bills.toArray(new DynamicObject[0]), null);
        for (int i = 0; i < bills.size(); i++) {
            if (!result.getSuccessPkIds().contains(bills.get(i).getPkValue())) {
                logger.log(rowdatas.get(i).getStartIndex(), result.getMessage()).fail();
            }
        }
        return new ApiResult(result.isSuccess(), result.isSuccess() ? "导入 " + bills.size() + " 张单据" : result.getMessage());
    }

    /** The host's call of the import. */
    public ApiResult importData(List<ImportBillData> rowdatas, ImportLogger logger) {
        return save(rowdatas, logger);
    }
}
