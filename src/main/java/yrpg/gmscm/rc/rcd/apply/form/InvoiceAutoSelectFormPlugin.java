/*
 * After the auto-check operation succeeds, resets each invoice row's offset amount to its
 * offsettable amount, then ticks rows in order until a target amount is used up. Both steps work
 * on the same invoice entry. Each converts the 1-based seq to the 0-based row index that setValue
 * and selectRows use. The reset must run first because the selection walk reads the offset amounts
 * it writes. The ticked total goes to yrpg_check_amount, and any part of the target left over is
 * reported to the user.
 */
package yrpg.gmscm.rc.rcd.apply.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang.StringUtils;

public class InvoiceAutoSelectFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();

        if(StringUtils.equals("yrpg_auto_check", formOperate.getOperateKey()) &&  args.getOperationResult().isSuccess()){


            //前端当行金额写入
            intiEntity();
            //自动勾选
            autoSelected();

        }
    }

    /**
     * Key of the invoice entry, used by both the reset step and the selection step.
     */
    String entity = "yrpg_entryentity";//发票提取单分录

    /** 自动勾选
     *
     */
    private void autoSelected() {
        //发票勾选列表
        EntryGrid entryGrid = this.getControl(entity);
        // Clearing the selection first means a zero target leaves no rows ticked, and a new run
        // never keeps rows ticked by an earlier one.
        entryGrid.selectRows(new int[0],0);
        DynamicObjectCollection entryentity = getModel().getEntryEntity(entity);

        //自动勾选金额
        BigDecimal autoSelectAmt = getModel().getDataEntity().getBigDecimal("yrpg_autoselectamount");


       // With a zero target the method stops before writing yrpg_check_amount, so that field keeps
       // its earlier value.
       if(autoSelectAmt.compareTo(BigDecimal.ZERO) == 0){
            return;
        }


        //本次勾选总金额
        BigDecimal rmAmountAmt = BigDecimal.ZERO;

        List<Integer> list = new ArrayList<>();
        for(DynamicObject row : entryentity){
            BigDecimal offsetAmount = row.getBigDecimal("yrpg_offset_amount");//本次冲销金额


            // Rules for a negative target. A non-negative row is always taken and pushes the
            // target further below zero. A negative row smaller in size than what is left is taken
            // whole. The first row that is not smaller is trimmed to the remaining target, and
            // that ends the walk.
            if(autoSelectAmt.signum() == -1){//红冲
                if(offsetAmount.signum() != -1) {//正数
                    autoSelectAmt = autoSelectAmt.subtract(offsetAmount);
                    rmAmountAmt = rmAmountAmt.add(offsetAmount);
                    int seq = row.getInt("seq") - 1;
                    list.add(seq);
                    continue;
                }
               if(offsetAmount.abs().compareTo(autoSelectAmt.abs()) < 0){//勾选金额绝对值小于自动勾选金额绝对值
                    autoSelectAmt = autoSelectAmt.subtract(offsetAmount);
                    rmAmountAmt = rmAmountAmt.add(offsetAmount);
                    int seq = row.getInt("seq") - 1;
                    list.add(seq);
                    continue;

                }
                int seq = row.getInt("seq") - 1;
                list.add(seq);
               rmAmountAmt = rmAmountAmt.add(autoSelectAmt);
                getModel().setValue("yrpg_offset_amount",autoSelectAmt,seq);
                autoSelectAmt = BigDecimal.ZERO;

            }else{//蓝冲
                // Mirror of the negative case. Example with target 100 and offsets 30, -10, 50,
                // 60: row one leaves 70, row two leaves 80, row three leaves 30, and row four is
                // cut to 30. All four rows are ticked, and the total is 100.
                if(offsetAmount.signum() == -1){//负数
                    autoSelectAmt = autoSelectAmt.subtract(offsetAmount);
                    rmAmountAmt = rmAmountAmt.add(offsetAmount);
                    int seq = row.getInt("seq") - 1;
                    list.add(seq);
                    continue;
                }
                if(offsetAmount.compareTo(autoSelectAmt) < 0){//勾选金额绝对值小于自动勾选金额绝对值
                    autoSelectAmt = autoSelectAmt.subtract(offsetAmount);
                    rmAmountAmt = rmAmountAmt.add(offsetAmount);
                    int seq = row.getInt("seq") - 1;
                    list.add(seq) ;
                    continue;
                }
                int seq = row.getInt("seq") - 1;
                list.add(seq);
                rmAmountAmt = rmAmountAmt.add(autoSelectAmt);
                getModel().setValue("yrpg_offset_amount",autoSelectAmt,seq);
                autoSelectAmt = BigDecimal.ZERO;
            }
            // Reached only after a row was trimmed, so later rows stay unticked.
            break;
        }

        //行号
        int[] ids = list.stream().mapToInt(Integer::intValue).toArray();

        entryGrid.selectRows(ids,0);

        //写入本次勾选总金额
        getModel().setValue("yrpg_check_amount",rmAmountAmt);

        // A nonzero rest means every row was taken and the target was still not met. The rest is
        // shown rounded to two decimals.
        if(autoSelectAmt.signum() != 0){
            autoSelectAmt = autoSelectAmt.setScale(2, RoundingMode.HALF_UP);
            getView().showTipNotification("自动勾选金额未完全勾选，剩" + autoSelectAmt + "未勾选！");
        }
    }


    /** 初始界面写入发票分录
     *      * 本次冲销金额 = 可冲销金额
     */
    private void intiEntity(){
        DynamicObjectCollection entryentity = getModel().getEntryEntity(entity);
        for(DynamicObject row : entryentity){
            BigDecimal canOffsetAmount = row.getBigDecimal("yrpg_can_offset_amount");//可冲销金额
            BigDecimal offsetAmount = row.getBigDecimal("yrpg_offset_amount");//本次冲销金额
            // Only rows whose offset differs are rewritten; rows already at their full offsettable
            // amount are left untouched.
            if(canOffsetAmount.compareTo(offsetAmount) != 0){
                int seq = row.getInt("seq") - 1;
                getModel().setValue("yrpg_offset_amount",canOffsetAmount,seq);//本次冲销金额

            }
        }
    }
}
