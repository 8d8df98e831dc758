/*
 * After rm_auto_apply succeeds, sets every row's rm_the_apply_rc back to its unallocated amount
 * rm_unaftapplyrc, then walks rm_rcd_wizard_entry in order, selecting rows until the target
 * rm_auto_select_amt is used up. A row whose sign is opposite to the remaining target is always
 * taken and makes the remainder larger; a row with the same sign is taken whole if it is smaller
 * than the remainder, otherwise its apply amount is cut to the remainder and the walk stops. The
 * reset must run first because the walk rewrites rm_the_apply_rc only on that last, partly used
 * row.
 */
package yrpg.gmscm.rc.rcd.apply.form;

import cn.romens.cloud.xdepot.plugin.form.RMAbstractFormPlugin;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

/**
 * 自动勾选回款单分录中的选择行
 *
 */
public class WizardAutoSelectedFormPlugin extends RMAbstractFormPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("rm_auto_apply", formOperate.getOperateKey())) {
            // The reset and selection run only for the rm_auto_apply key and only when the
            // operation succeeded.
            if (args.getOperationResult().isSuccess()) {
                intiEntity();
                autoSelected();
            }
        }
    }

    /**
     * 自动勾选可勾选行
     */
    private void autoSelected() {
        String entity = "rm_rcd_wizard_entry";
        EntryGrid entryGrid = this.getControl(entity);
        // Any earlier selection is cleared before the new one is worked out.
        entryGrid.selectRows(new int[0], 0);
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(entity);
        //自动勾选金额
        BigDecimal rmAutoSelectAmt = this.getModel().getDataEntity().getBigDecimal("rm_auto_select_amt");
        //自动勾选金额为0，直接返回
        if (rmAutoSelectAmt.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        //勾选总金额
        BigDecimal rmAmountAmt = BigDecimal.ZERO;
        List<Integer> list = new ArrayList<>();
        for (DynamicObject row : entryentity) {
            //未分配回款
            BigDecimal rmTheApplyRc = row.getBigDecimal("rm_unaftapplyrc");
            //当前金额signum为-1
            if (rmAutoSelectAmt.signum() == -1) {
                //该行金额非负
                if (rmTheApplyRc.signum() != -1) {
                    // With a negative target, a non-negative row is taken whole and pushes the
                    // remainder further below zero.
                    rmAutoSelectAmt = rmAutoSelectAmt.subtract(rmTheApplyRc);
                    rmAmountAmt = rmAmountAmt.add(rmTheApplyRc);
                    // seq starts at 1, so subtracting 1 gives the zero-based grid row index.
                    int seq = row.getInt("seq") - 1;
                    list.add(seq);
                } else {
                    //该行sign=-1
                    //绝对值<剩余金额
                    if (rmTheApplyRc.abs().compareTo(rmAutoSelectAmt.abs()) < 0) {
                        // A negative row smaller in size than the remainder is taken whole and
                        // moves the remainder toward zero.
                        rmAutoSelectAmt = rmAutoSelectAmt.subtract(rmTheApplyRc);
                        rmAmountAmt = rmAmountAmt.add(rmTheApplyRc);
                        int seq = row.getInt("seq") - 1;
                        list.add(seq);
                    } else {
                        //绝对值>=剩余金额
                        int seq = row.getInt("seq") - 1;
                        list.add(seq);
                        rmAmountAmt = rmAmountAmt.add(rmAutoSelectAmt);
                        // The last row's apply amount is cut to the remainder, so the selected
                        // total equals the original target exactly.
                        this.getModel().setValue("rm_the_apply_rc", rmAutoSelectAmt, seq);
                        rmAutoSelectAmt = BigDecimal.ZERO;
                        break;
                    }
                }
            } else {
                //当前金额sign为1或者为0
                //当前行金额sign=-1
                if (rmTheApplyRc.signum() == -1) {
                    // Trace with target 100 and rows 30, -20, 120: 30 leaves 70, -20 raises it to
                    // 90, then 120 ≥ 90, so that row's apply amount becomes 90 and rm_amount_amt
                    // is 100.
                    rmAutoSelectAmt = rmAutoSelectAmt.subtract(rmTheApplyRc);
                    rmAmountAmt = rmAmountAmt.add(rmTheApplyRc);
                    int seq = row.getInt("seq") - 1;
                    list.add(seq);
                } else {
                    //当前行金额sign=1或0
                    if (rmTheApplyRc.compareTo(rmAutoSelectAmt) < 0) {
                        //当前行金额<剩余金额
                        rmAutoSelectAmt = rmAutoSelectAmt.subtract(rmTheApplyRc);
                        rmAmountAmt = rmAmountAmt.add(rmTheApplyRc);
                        int seq = row.getInt("seq") - 1;
                        list.add(seq);
                    } else {
                        //当前行金额>=剩余金额
                        int seq = row.getInt("seq") - 1;
                        list.add(seq);
                        // If the third row were 80 instead, it would be taken whole, the rows
                        // would run out with 10 left, and the tip would report 10.00 as not
                        // selected.
                        rmAmountAmt = rmAmountAmt.add(rmAutoSelectAmt);
                        this.getModel().setValue("rm_the_apply_rc", rmAutoSelectAmt, seq);
                        rmAutoSelectAmt = BigDecimal.ZERO;
                        break;
                    }
                }
            }
        }
        int[] integer = list.stream().mapToInt(Integer::intValue).toArray();
        entryGrid.selectRows(integer, 0);
        this.getModel().setValue("rm_amount_amt", rmAmountAmt);
        // A non-zero remainder is left only when every row was used without reaching the target;
        // it is rounded for the message alone.
        if (rmAutoSelectAmt.signum() != 0) {
            //保留两位小数
            rmAutoSelectAmt = rmAutoSelectAmt.setScale(2, RoundingMode.HALF_UP);
            this.getView().showTipNotification("自动勾选金额未完全勾选，剩" + rmAutoSelectAmt + "未勾选！");
        }
    }

    /**
     * 初始化未申请回款单分录本次申请金额为未申请回款
     */
    private void intiEntity() {
        String entity = "rm_rcd_wizard_entry";
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(entity);
        for (DynamicObject row : entryentity) {
            BigDecimal rmUnaftapplyrc = row.getBigDecimal("rm_unaftapplyrc");
            BigDecimal rmTheApplyRc = row.getBigDecimal("rm_the_apply_rc");
            // Only rows whose apply amount differs from the unallocated amount are written back.
            if (rmUnaftapplyrc.compareTo(rmTheApplyRc) != 0) {
                int seq = row.getInt("seq") - 1;
                this.getModel().setValue("rm_the_apply_rc", rmUnaftapplyrc, seq);
            }
        }
    }
}
