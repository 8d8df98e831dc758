/*
 * After the audit transaction, turns each successfully audited agreement application into the
 * effective rm_rc_agreement record. NEW builds a fresh agreement with head, policy, purchase
 * upstream and product entries. CHANGE and STOP overwrite the head of the agreement found by
 * rm_agm_number and merge policy rows. The merge uses each row's rm_row_enable flag: rows already
 * carried over have their sub-entries replaced on the agreement row with the same material, and
 * new rows are appended and flagged. The agreement is saved before the application so that these
 * flags are stored too. Types matching none of the three keys are left untouched.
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

public class AgmApplyAuditOpPlugin extends AbstractOperationServicePlugIn {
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
        // getAllEntities gives the head and every entry by key. All copies use the application's
        // field sets, so the agreement needs properties of the same names.
        Map<String, EntityType> allEntities = billType.getAllEntities();
        EntityType entityType = allEntities.get("rm_rc_agreement_apply");
        // 复制字段
        copyFields(rmRcAgreementApply, newAgreement, entityType);
        // 复制分录
        copyMaterialDtlAndDtlDtl(rmRcAgreementApply, newAgreement, allEntities);
        // 进货上游分录
        EntityType purUpEntry = allEntities.get("rm_pur_up_entry");
        // Purchase upstream and product entries are copied only on creation; a change or stop
        // leaves these entries of the existing agreement as they are.
        copyDynamicObjectCollection(rmRcAgreementApply, newAgreement, "rm_pur_up_entry", purUpEntry);
        // 商品分录
        EntityType materialBlkEntry = allEntities.get("rm_material_blk_entry");
        copyDynamicObjectCollection(rmRcAgreementApply, newAgreement, "rm_material_blk_entry", materialBlkEntry);

        // Saving the application after the agreement persists the rm_row_enable flags set while
        // copying its policy rows.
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
        // Looks up the single existing agreement by number, then overwrites its head in place and
        // merges policy rows into the rows it already holds.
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
        // The field set comes from the given entity type, so only properties declared there are
        // copied, and source and target must both carry them.
        Set<String> fieldSet = entityType.getFields().keySet();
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
        DynamicObjectCollection rmRcPolicyrecordDtl = rmRcAgreementApply.getDynamicObjectCollection("rm_rc_policyrecord_dtl");
        DynamicObjectCollection newRcPolicyrecordDtl = rmRcAgreement.getDynamicObjectCollection("rm_rc_policyrecord_dtl");
        EntityType policyrecordDtl = allEntities.get("rm_rc_policyrecord_dtl");
        EntityType rcPolicyDtlDtl = allEntities.get("rm_rc_policy_dtl_dtl");
        for (DynamicObject row : rmRcPolicyrecordDtl) {
            // rm_row_enable separates rows carried into the agreement by an earlier audit from
            // rows new to this application, so the same row is never appended twice.
            boolean rmRowEnable = row.getBoolean("rm_row_enable");
            DynamicObjectCollection policyDtlDtl = row.getDynamicObjectCollection("rm_rc_policy_dtl_dtl");
            if (rmRowEnable) {
                // 已生效的行: 按物料替换协议中对应行的子分录
                for (DynamicObject dtlRow : newRcPolicyrecordDtl) {
                    // Rows are matched by the pk of rm_material, and every agreement row with that
                    // material is rewritten. Example: an enabled application row for material M
                    // with sub-rows s1 and s2, against an agreement row for M holding s0, leaves
                    // the agreement row holding copies of s1 and s2 only. The row's own fields
                    // stay unchanged.
                    Object newRmMaterial = dtlRow.getDynamicObject("rm_material").getPkValue();
                    Object oldRmMaterial = row.getDynamicObject("rm_material").getPkValue();
                    if (newRmMaterial.equals(oldRmMaterial)) {
                        DynamicObjectCollection newRcPolicyDtlDtl = dtlRow.getDynamicObjectCollection("rm_rc_policy_dtl_dtl");
                        // Clearing before refilling makes the agreement's sub-entries equal the
                        // application's rather than accumulating across audits.
                        newRcPolicyDtlDtl.clear();
                        for (DynamicObject policyDtlDtlRow : policyDtlDtl) {
                            DynamicObject newPolicyDtlDtlRowNew = newRcPolicyDtlDtl.addNew();
                            copyFields(policyDtlDtlRow, newPolicyDtlDtlRowNew, rcPolicyDtlDtl);
                        }
                    }
                }
            } else {
                // A row not yet enabled is appended with all its fields and sub-entries, then
                // flagged, so the next change audit takes the replace path for it.
                DynamicObject rowNew = newRcPolicyrecordDtl.addNew();
                // 复制字段
                copyFields(row, rowNew, policyrecordDtl);
                // 复制分录(促销返利明细子单据)
                for (DynamicObject policyDtlDtlRow : policyDtlDtl) {
                    DynamicObjectCollection newPolicyDtlDtl = rowNew.getDynamicObjectCollection("rm_rc_policy_dtl_dtl");
                    DynamicObject newPolicyDtlDtlRowNew = newPolicyDtlDtl.addNew();
                    copyFields(policyDtlDtlRow, newPolicyDtlDtlRowNew, rcPolicyDtlDtl);
                }
                // 最后将状态置为true
                row.set("rm_row_enable", true);
            }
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
