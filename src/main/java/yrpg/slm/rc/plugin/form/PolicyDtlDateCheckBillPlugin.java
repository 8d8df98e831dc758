/*
 * Checks the product entries before submit. For each row of rm_rc_policyrecord_dtl, it rejects a
 * repeated product and expense pair, then makes that row current so it can read its child rows and
 * check that each dated child range lies within the agreement dates. Under the COMMON calculation
 * mode, dated child ranges of the same parent must also not overlap. The first violation throws a
 * KDBizException carrying its message.
 */
package yrpg.slm.rc.plugin.form;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.sdk.plugin.Plugin;

import yrpg.gmscm.rc.rcd.enumerate.CalcmodeEnum;

/**
 * 政策商品基本信息单据插件
 * 当前产品子明细日期范围不在基本信息日期范围内的校验，和日期范围重叠的校验
 */
public class PolicyDtlDateCheckBillPlugin extends AbstractBillPlugIn implements Plugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers on tbmain so that beforeItemClick receives the submit button.
        Toolbar toolbar = this.getControl("tbmain");
        toolbar.addItemClickListener(this);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        //提交操作
        if ("bar_submit".equals(itemKey)) {
            // The header dates are only read when a child row has both dates, and a missing header
            // date then throws a NullPointerException.
            Date startDate = this.getModel().getDataEntity().getDate("rm_agreement_begin");
            Date endDate = this.getModel().getDataEntity().getDate("rm_agreement_end");
            DynamicObjectCollection parentRowObjs=this.getModel().getEntryEntity("rm_rc_policyrecord_dtl");
            //已出现的产品+费用类型组合
            Set<String> materialExpenseKeys=new HashSet<>();
            for(int i=0;i<parentRowObjs.size();i++){
                DynamicObject parentRow=parentRowObjs.get(i);
                Long materialId=(Long) parentRow.getDynamicObject("rm_material").getPkValue();
                Long expenseId=(Long) parentRow.getDynamicObject("yrpg_rebate_expense").getPkValue();
                // The key joins the two ids, so material 101 with expense 7 gives "101_7", and add
                // returns false for a second row with that key. A row missing either reference
                // throws a NullPointerException before this check.
                if(!materialExpenseKeys.add(materialId+"_"+expenseId)){
                    throw new KDBizException("当前产品明细中存在产品+费用类型重复的数据！");
                }
                // After the loop, the current row is left on the last checked parent row.
                IEntryOperate entryOperate = this.getModel();
                //不同的当前商品，切换到不同的当前行的的子明细中去进行校验
                entryOperate.setEntryCurrentRowIndex("rm_rc_policyrecord_dtl", i);
                //获取明细的当前行
                DynamicObjectCollection childRows = entryOperate.getEntryEntity("rm_rc_policy_dtl_dtl");
                //明细日期范围校验，未填日期的行不校验
                for(DynamicObject childRow:childRows){
                    Date rmStartDate=childRow.getDate("rm_date_begin");
                    Date rmEndDate=childRow.getDate("rm_date_end");
                    if(rmStartDate!=null&&rmEndDate!=null){
                        //判断子明细的日期范围不能超出基本信息中的日期范围
                        if(startDate.after(rmStartDate)||endDate.before(rmEndDate)){
                            // The bounds are inclusive: a child that starts on the agreement start
                            // or ends on its end passes, because after and before are strict.
                            throw new KDBizException("当前产品子明细中日期范围超出基本信息中的日期范围！");
                        }
                        // The calculation mode is read from the header for every dated child row,
                        // and only a number equal to CalcmodeEnum.COMMON's key enables the overlap
                        // check.
                        if(CalcmodeEnum.COMMON.getKey().equals(this.getModel().getDataEntity().getDynamicObject("rm_calcmode").getString("number"))){
                            for(DynamicObject childRow2:childRows){
                                // Rows are told apart by primary key; each pair is compared from
                                // both sides, and the first overlap found throws.
                                if(childRow.getPkValue().equals(childRow2.getPkValue())){
                                    continue;
                                }else{
                                    //时间范围不能重叠
                                    Date rmStartDate2=childRow2.getDate("rm_date_begin");
                                    Date rmEndDate2=childRow2.getDate("rm_date_end");
                                    // Closed ranges overlap when each starts no later than the
                                    // other ends, so 1-10 and 10-20 overlap on day 10. An other
                                    // row without dates is skipped.
                                    if(rmStartDate2!=null&&rmEndDate2!=null&&(rmStartDate.compareTo(rmEndDate2)<=0)&&(rmEndDate.compareTo(rmStartDate2)>=0)){
                                        throw new KDBizException("当前产品子明细中存在日期范围重叠的数据，请核实后重新选择！");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
