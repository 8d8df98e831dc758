/*
 * After the audit transaction, turns each successfully audited agreement application into the
 * effective rm_rc_agreement record. The reloaded bills are dispatched on rm_apply_type: NEW builds
 * a fresh agreement, while CHANGE and STOP both overwrite the agreement found by rm_agm_number.
 * Both paths copy head fields through copyFields using the application's own entity metadata, and
 * append policy detail rows with their sub-entries, an enabled row in place of the agreement's rows
 * of its material. The agreement is saved first and the
 * application second, so the rm_row_enable flags set while copying are stored. Types matching none
 * of the three keys are left untouched.
 */
package yrpg.gmscm.rc.rcd.agreement.operator;

import cn.romens.cloud.xdepot.entity.base.RMEntityHelper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yrpg.gmscm.rc.rcd.enumerate.AgmApplyTypeEnum;

public class AgmApplyAuditCompensateOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Only ids that passed the operation are reloaded, so bills that failed audit never reach
        // an agreement.
        List<Object> successPkIds = getOperationResult().getSuccessPkIds();
        DynamicObject[] rmRcAgreementApplies = RMEntityHelper.load("rm_rc_agreement_apply", successPkIds.toArray());
        for (DynamicObject rmRcAgreementApply : rmRcAgreementApplies) {
            String rmApplyType = rmRcAgreementApply.getString("rm_apply_type");
            if (AgmApplyTypeEnum.NEW.getKey().equals(rmApplyType)) {
                newAgreement(rmRcAgreementApply);
            } else if (AgmApplyTypeEnum.CHANGE.getKey().equals(rmApplyType)) {
                changeAgreement(rmRcAgreementApply);
            } else if (AgmApplyTypeEnum.STOP.getKey().equals(rmApplyType)) {
                changeAgreement(rmRcAgreementApply);
            }

        }
    }

    /**
     * 派生新增生效协议
     *
     * @param rmRcAgreementApply rmRcAgreementApply
     */
    private static void newAgreement(DynamicObject rmRcAgreementApply) {
        DynamicObject newAgreement = BusinessDataServiceHelper.newDynamicObject("rm_rc_agreement");
        // 申请单实体类型
        MainEntityType billType = RMEntityHelper.getEntityType("rm_rc_agreement_apply");
        // getAllEntities gives the head and every entry by key. Each copy uses the application's
        // field set, so the agreement needs properties of the same names.
        Map<String, EntityType> allEntities = billType.getAllEntities();
        EntityType entityType = allEntities.get("rm_rc_agreement_apply");
        // 复制字段
        copyFields(rmRcAgreementApply, newAgreement, entityType);
        // 复制分录
        copyMaterialDtlAndDtlDtl(rmRcAgreementApply, newAgreement, allEntities);
        // 进货上游分录
        EntityType purUpEntry = allEntities.get("rm_pur_up_entry");
        // Purchase upstream and product entries are copied only when a new agreement is created; a
        // change or stop leaves these entries of the existing agreement untouched.
        copyDynamicObjectCollection(rmRcAgreementApply, newAgreement, "rm_pur_up_entry", purUpEntry);
        // 商品分录
        EntityType materialBlkEntry = allEntities.get("rm_material_blk_entry");
        copyDynamicObjectCollection(rmRcAgreementApply, newAgreement, "rm_material_blk_entry", materialBlkEntry);

        // Saving the application after the agreement persists the rm_row_enable flags that
        // copyMaterialDtlAndDtlDtl set on its policy rows.
        SaveServiceHelper.save(new DynamicObject[]{newAgreement});
        // 保存申请单的行状态
        SaveServiceHelper.save(new DynamicObject[]{rmRcAgreementApply});
    }

    /**
     * 变更/终止协议
     *
     * @param rmRcAgreementApply 单据
     */
    private static void changeAgreement(DynamicObject rmRcAgreementApply) {
        String agmNumber = rmRcAgreementApply.getString("rm_agm_number");
        QFilter qFilter = new QFilter("rm_agm_number", "=", agmNumber);
        // Looks up the single existing agreement by number; its head is overwritten in place and
        // new policy rows are appended after the rows it already holds.
        DynamicObject rmRcAgreement = BusinessDataServiceHelper.loadSingle("rm_rc_agreement", qFilter.toArray());
        // 申请单实体类型
        MainEntityType billType = RMEntityHelper.getEntityType("rm_rc_agreement_apply");
        Map<String, EntityType> allEntities = billType.getAllEntities();
        // 复制主实体
        EntityType entityType = allEntities.get("rm_rc_agreement_apply");
        // Every head field defined on the application entity is written onto the agreement, so the
        // agreement head mirrors the latest audited application.
        Set<String> headFields = entityType.getFields().keySet();
        for (String field : headFields) {
            rmRcAgreement.set(field, rmRcAgreementApply.get(field));
        }
        // 复制分录
        copyMaterialDtlAndDtlDtl(rmRcAgreementApply, rmRcAgreement, allEntities);


        SaveServiceHelper.save(new DynamicObject[]{rmRcAgreement});
        // 保存申请单的行状态
        SaveServiceHelper.save(new DynamicObject[]{rmRcAgreementApply});
    }


    /**
     * 复制两个单据之间的字段值.
     *
     * @param source     源单据
     * @param target     目标单据
     * @param entityType 实体
     */
    private static void copyFields(DynamicObject source, DynamicObject target, EntityType entityType) {
        Set<String> fieldSet = entityType.getFields().keySet();
        // The field set comes from the given entity type, so only properties declared there are
        // copied, and source and target must both carry them.
        for (String field : fieldSet) {
            target.set(field, source.get(field));
        }
    }

    /**
     * 待更新的分录逻辑
     *
     * @param rmRcAgreementApply 申请单
     * @param rmRcAgreement      生效协议
     * @param allEntities        实体
     */
    private static void copyMaterialDtlAndDtlDtl(DynamicObject rmRcAgreementApply, DynamicObject rmRcAgreement, Map<String, EntityType> allEntities) {
        // Every policy row of the application is appended as a new agreement row; a row already
        // enabled first takes out the agreement's rows of its material. For example, an application
        // with enabled row A and new row B, applied to an agreement holding A, yields A, B. Each
        // source row is then flagged rm_row_enable, which persists only because the caller saves
        // the application afterwards.
        DynamicObjectCollection rmRcPolicyrecordDtl = rmRcAgreementApply.getDynamicObjectCollection("rm_rc_policyrecord_dtl");
        DynamicObjectCollection newRcPolicyrecordDtl = rmRcAgreement.getDynamicObjectCollection("rm_rc_policyrecord_dtl");
        EntityType policyrecordDtl = allEntities.get("rm_rc_policyrecord_dtl");
        EntityType rcPolicyDtlDtl = allEntities.get("rm_rc_policy_dtl_dtl");
        for (DynamicObject row : rmRcPolicyrecordDtl) {
            DynamicObjectCollection policyDtlDtl = row.getDynamicObjectCollection("rm_rc_policy_dtl_dtl");
            if (row.getBoolean("rm_row_enable")) {
                Object rmMaterial = row.getDynamicObject("rm_material").getPkValue();
                newRcPolicyrecordDtl.removeIf(dtlRow -> rmMaterial.equals(dtlRow.getDynamicObject("rm_material").getPkValue()));
            }
            DynamicObject rowNew = newRcPolicyrecordDtl.addNew();
            // 复制字段
            copyFields(row, rowNew, policyrecordDtl);
            // 复制分录(促销返利明细子单据)
            for (DynamicObject policyDtlDtlRow : policyDtlDtl) {
                // The collection belongs to rowNew, so each copied sub-row stays under the parent
                // row it was copied with.
                DynamicObjectCollection newPolicyDtlDtl = rowNew.getDynamicObjectCollection("rm_rc_policy_dtl_dtl");
                DynamicObject newPolicyDtlDtlRowNew = newPolicyDtlDtl.addNew();
                copyFields(policyDtlDtlRow, newPolicyDtlDtlRowNew, rcPolicyDtlDtl);
            }
            // 最后将状态置为true
            row.set("rm_row_enable", true);
        }
    }

    /**
     * 复制分录之间的数据
     *
     * @param source         申请单
     * @param target         协议单
     * @param collectionName 属性名
     * @param entityType     实体类型
     */
    private static void copyDynamicObjectCollection(
            DynamicObject source,
            DynamicObject target,
            String collectionName,
            EntityType entityType) {
        DynamicObjectCollection sourceCollection = source.getDynamicObjectCollection(collectionName);
        DynamicObjectCollection targetCollection = target.getDynamicObjectCollection(collectionName);
        // Rows are appended, never replaced; this is called only for a newly created agreement,
        // whose entries start empty.
        for (DynamicObject row : sourceCollection) {
            DynamicObject rowNew = targetCollection.addNew();
            copyFields(row, rowNew, entityType);
        }
    }

}
