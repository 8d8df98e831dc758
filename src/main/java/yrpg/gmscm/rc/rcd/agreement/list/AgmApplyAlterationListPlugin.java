/*
 * Guards the list's change and stop buttons on agreement application bills, then hands the chosen
 * bill to the platform's copy_bill operation and steers the form that the copy opens. itemClick
 * maps the operation key to an apply type. verifyBill and verifySfExist then accept only one
 * audited agreement that has no stop application and no unaudited application. On success, the
 * source id and type are left in the page cache. beforeShowBill reads those entries, repoints the
 * form at the latest bill in the agreement's change chain, passes ischangebill and change_type as
 * custom params, and clears the cache.
 */
package yrpg.gmscm.rc.rcd.agreement.list;

import cn.romens.cloud.xdepot.algo.RMAlgoQuery;
import cn.romens.cloud.xdepot.entity.base.RMEntityHelper;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yrpg.gmscm.rc.rcd.enumerate.AgmApplyTypeEnum;
import yrpg.gmscm.rc.rcd.enumerate.StatusEnum;

public class AgmApplyAlterationListPlugin extends AbstractListPlugin {
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
            // Both keys are tested independently; a key matching neither leaves the click to the
            // superclass alone.
            String operationKey = evt.getOperationKey();
            if ("alteration".equals(operationKey)) {
                verifyBill(AgmApplyTypeEnum.CHANGE);
            }
            if ("stop_ags".equals(operationKey)) {
                verifyBill(AgmApplyTypeEnum.STOP);
            }
    }

    private void verifyBill(AgmApplyTypeEnum type) {
        // Runs the checks in a fixed order: exactly one selected row, that row's billstatus equal
        // to StatusEnum.C, and no STOP application with the same rm_agm_number. Each failure shows
        // a tip and returns before any later query runs.
        Object[] selectedIds = getSelectedRows().getPrimaryKeyValues();
        // Zero selections and two or more both stop here, so selectedIds[0] below always exists.
        if (selectedIds.length != 1) {
            getView().showTipNotification("请选择一条协议进行" + type.getValue() + "操作！");
            return;
        } else {
            DynamicObject rmRcAgreementApply = BusinessDataServiceHelper.loadSingle(selectedIds[0], "rm_rc_agreement_apply");
            String status = rmRcAgreementApply.getString("billstatus");
            if (!StatusEnum.C.getKey().equals(status)) {
                getView().showTipNotification("单据未审核不允许" + type.getValue() +"！");
                return;
            } else {
                String rmAgreeNum = rmRcAgreementApply.getString("rm_agm_number");
                // Matches STOP applications on this agreement number whatever their status, so a
                // stop that is still pending also blocks a further change or stop.
                QFilter qFilter = new QFilter("rm_apply_type", "=", AgmApplyTypeEnum.STOP.getKey())
                        .and("rm_agm_number", "=", rmAgreeNum);

                DynamicObject[] stopApplies = BusinessDataServiceHelper.load("rm_rc_agreement_apply", "id",
                        qFilter.toArray());
                if (stopApplies.length != 0) {
                    getView().showTipNotification("协议已终止不允许进行变更操作！");
                    return;
                }
                verifySfExist(rmAgreeNum, rmRcAgreementApply.getPkValue(), type.getKey());
            }
        }
    }

    private void verifySfExist(String rmAgreeNum, Object pkValue, String type) {
        // Matches unaudited applications either linked through rm_agm_change_main or sharing
        // rm_agm_number; only the first billno returned is shown in the tip.
        QFilter changeMainFilter = new QFilter("rm_agm_change_main", "=", rmAgreeNum)
                .and("billstatus", "!=", StatusEnum.C.getKey());
        QFilter agmNumberFilter = new QFilter("rm_agm_number", "=", rmAgreeNum)
                .and("billstatus", "!=", StatusEnum.C.getKey());
        QFilter unauditedFilter = changeMainFilter.or(agmNumberFilter);
        // 查询该协议下未审核的申请单
        DataSet unauditedApplies = RMAlgoQuery.queryDataSet("rm_rc_agreement_apply",
                "billno", unauditedFilter.toArray(), null);
        if (!unauditedApplies.isEmpty()) {
            getView().showTipNotification("协议变更失败! 未审核编号：" + unauditedApplies.next().getString("billno"));
            return;
        }
        // The cache entries must be written before invokeOperation, because beforeShowBill reads
        // them when copy_bill opens the bill form.
        getView().getPageCache().put("change_bill", pkValue.toString());
        getView().getPageCache().put("change_type", type);
        getView().invokeOperation("copy_bill");
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Acts only while change_bill is cached, so ordinary bill openings from this list pass
        // through unchanged; pkId is the bill that the copy opened.
        String changeBill = getView().getPageCache().get("change_bill");
        String changeType = getView().getPageCache().get("change_type");
        if (changeBill != null) {
            BillShowParameter billShowParameter = e.getParameter();
            Long pkId = (Long) billShowParameter.getPkId();
            DynamicObject openedBill = RMEntityHelper.loadSingle("rm_rc_agreement_apply", pkId);
            DynamicObject sourceBill = RMEntityHelper.loadSingle("rm_rc_agreement_apply", changeBill);
            String agmChangeMain = openedBill.getString("rm_agm_change_main");
            QFilter qFilter = new QFilter("rm_agm_change_main", "=", agmChangeMain);
            // When the source application is of type A, the opened bill's own billno becomes the
            // chain key, and the filter targets bills pointing to it as change main as well as the
            // bill itself.
            if (AgmApplyTypeEnum.NEW.getKey().equals(sourceBill.getString("rm_apply_type"))) {
                // 如果变更的单据是新增,那么它自身作为变更主协议.
                agmChangeMain = openedBill.getString("billno");
                // 查询应该使用协议变更单号而不是变更主协议
                qFilter = new QFilter("rm_agm_change_main", "=", agmChangeMain);
                qFilter.or(new QFilter("billno", "=", agmChangeMain));
            }

            // An empty chain key means the opened bill belongs to no change chain, so it is shown
            // as is with only the custom params added.
            if (agmChangeMain.isEmpty()) {
                // 其他类型变更以当前数据为准,不在源总单走
                billShowParameter.getCustomParams().put("ischangebill", pkId);
                billShowParameter.getCustomParams().put("change_type", changeType);
            } else {    //非自身变更的追溯总单源头
                // Sorting by auditdate descending and taking top(1) picks the most recent bill in
                // the chain. For example, if X (day 1) and Y (day 5) both match, Y's id replaces
                // pkId. get(0) expects at least one row, and an id of 0 keeps the opened bill.
                DataSet chainBills = RMAlgoQuery.queryDataSet("rm_rc_agreement_apply", "id,auditdate,billno", new QFilter[]{qFilter}, "auditdate desc");
                DataSet top = chainBills.top(1);
                DynamicObjectCollection latestBills = ORM.create().toPlainDynamicObjectCollection(top);
                long latestBillId = latestBills.get(0).getLong("id");
                if (latestBillId != 0) {
                    pkId = latestBillId;
                }

                billShowParameter.setPkId(pkId);
                billShowParameter.getCustomParams().put("ischangebill", pkId);
                getView().getPageCache().remove("change_bill");
                billShowParameter.getCustomParams().put("change_type", changeType);
                getView().getPageCache().remove("change_type");
            }
            // Clearing on both branches keeps a stale change request from steering the next bill
            // opened from this list.
            getView().getPageCache().remove("change_bill");
            getView().getPageCache().remove("change_type");
        }
    }
}
