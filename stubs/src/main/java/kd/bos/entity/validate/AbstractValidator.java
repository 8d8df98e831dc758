// Stand-in for the host platform's operation validator: it checks the bills of an operation and
// records an error against each bill it refuses.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private final ValidateResult validateResult = new ValidateResult();
    private final List<ExtendedDataEntity> falseDataEntities = new ArrayList<>();
    private OperateOption option;

    public abstract void validate();

    /** Hands the validator the bills and options of the operation it checks. */
    public void prepare(ExtendedDataEntity[] dataEntities, OperateOption option) {
        this.dataEntities = dataEntities;
        this.option = option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.getAllErrorInfo().add(new OperateErrorInfo(dataEntity.getBillPkId(), message));
        if (!falseDataEntities.contains(dataEntity)) {
            falseDataEntities.add(dataEntity);
        }
    }

    public List<ExtendedDataEntity> getFalseDataEntities() {
        return falseDataEntities;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public OperateOption getOption() {
        return option;
    }
}
