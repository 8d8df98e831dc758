/*
 * Adds a submit check on agreement applications: if the bill's agreement type is listed in its
 * accounting organisation's configuration, the purchase upstream entry must not be empty.
 * onPreparePropertys loads every field of the application plus the policy detail seq, so the
 * validator can read type, organisation and entries. onAddValidators registers the nested
 * validator and keeps the resulting list in the public validators field.
 */
package yrpg.gmscm.rc.rcd.agreement.operator;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

import yrpg.gmscm.rc.rcd.tools.GetFieldsHelper;
import yrpg.gmscm.rc.rcd.tools.RmRcConfigHelper;

public class AgmApplyAgmTypeSubmitOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        List<String> applyFields = GetFieldsHelper.getAllFieldsList("rm_rc_agreement_apply");
        fieldKeys.addAll(applyFields);
        fieldKeys.add("rm_rc_policyrecord_dtl.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new validation());
        validators = e.getValidators();
    }

    public List<AbstractValidator> validators = null;

    /**
     * 校验配置的协议类型下“进货上游”分录非空
     */
    public static class validation extends AbstractValidator {


        @Override
        public void validate() {
            // The configuration is fetched once for all bills, keyed by accounting organisation
            // pk, each value a JSON array of agreement type ids read from rm_agm_types.
            Map<Object, JSONArray> allConfig = RmRcConfigHelper
                    .getAllConfig(dataEntities, "rm_agm_types.fbasedataid.id");

            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject billData = dataEntity.getDataEntity();
                DynamicObject rmAgmType = billData.getDynamicObject("rm_agm_type");
                DynamicObject accorg = billData.getDynamicObject("rm_accorg");
                // Bills without an agreement type are skipped; for the rest, rm_accorg is used
                // directly, and an org without configuration lists no agreement type.
                if (rmAgmType!=null){
                    Object agmTypeId = rmAgmType.getPkValue();
                    JSONArray jsonArray = allConfig.get(accorg.getPkValue());
                    // contains compares the type's pk object with the array elements by equals, so
                    // an id must match in Java type as well as in value.
                    if (jsonArray != null && jsonArray.contains(agmTypeId)) {
                        DynamicObjectCollection entry = billData.getDynamicObjectCollection("rm_pur_up_entry");
                        if(entry.isEmpty()){
                            // The error is recorded per bill and the loop continues, so every bill
                            // in the batch is checked.
                            addErrorMessage(dataEntity, "该协议类型下进货上游不允许为空！");
                        }
                    }
                }
            }

        }
    }
}
