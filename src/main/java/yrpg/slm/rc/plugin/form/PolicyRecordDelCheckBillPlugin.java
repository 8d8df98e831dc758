/*
 * Guards and fills in defaults for the product entry and its child entry. Before a delete button
 * on either grid acts, any selected row flagged as in effect stops the delete with a
 * KDBizException. New bills and newly added rows take the agreement begin and end dates from the
 * header. A new product row also takes the calculation rule and expense type of the row above the
 * added block.
 */
package yrpg.slm.rc.plugin.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.sdk.plugin.Plugin;

/**
 * 政策商品基本信息插件
 * 删除产品子明细，删除产品明细，删除产品子明细中已生效的数据给予拦截
 * 新增产品明细行、产品子明细行，日期带入基本信息中日期范围
 * 计算规则、费用类型带上一行数据
 */
public class PolicyRecordDelCheckBillPlugin extends AbstractBillPlugIn implements Plugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // beforeItemClick only sees clicks from these three toolbars.
        Toolbar toolbar = this.getControl("rm_advcontoolbarap");
        Toolbar toolbar2 = this.getControl("rm_advcontoolbarap1");
        Toolbar toolbar3 = this.getControl("rm_advcontoolbarap2");
        toolbar.addItemClickListener(this);
        toolbar2.addItemClickListener(this);
        toolbar3.addItemClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //新单据时带出基本信息中的日期
        if(this.getModel().getDataEntity().getPkValue().toString().equals("0")){
            this.getModel().setValue("rm_date_begin",this.getModel().getDataEntity().getDate("rm_agreement_begin"),0);
            this.getModel().setValue("rm_date_end",this.getModel().getDataEntity().getDate("rm_agreement_end"),0);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if ("rm_dtl_dele".equals(itemKey)) {
            //获取明细行
            DynamicObjectCollection entryRows = this.getModel().getEntryEntity("rm_rc_policyrecord_dtl");
            // 获取选中的行,删除是否为生效的状态
            EntryGrid entryGrid = this.getView().getControl("rm_rc_policyrecord_dtl");
            // Selected grid indexes are used directly as positions in the model's entry
            // collection.
            int[] selectRows = entryGrid.getSelectRows();
            for (int i = 0; i < selectRows.length; i++) {
                DynamicObject entryRow = entryRows.get(selectRows[i]);
                // A single in-effect row in the selection rejects the whole delete.
                boolean rowEnable = entryRow.getBoolean("rm_row_enable");
                if(rowEnable){
                    throw new KDBizException("当前产品明细行已生效，禁止删除！");
                }
            }
        }else if("rm_dtl_dtl_dele".equals(itemKey)){
            //获取明细的当前行的子明细
            DynamicObjectCollection entryRows = this.getModel().getEntryEntity("rm_rc_policy_dtl_dtl");
            // 获取选中的行,删除是否为生效的状态
            EntryGrid entryGrid = this.getView().getControl("rm_rc_policy_dtl_dtl");
            // The child collection belongs to the current product row, so only its children are
            // checked, and they are flagged by yrpg_row_enable rather than rm_row_enable.
            int[] selectRows = entryGrid.getSelectRows();
            for (int i = 0; i < selectRows.length; i++) {
                DynamicObject entryRow = entryRows.get(selectRows[i]);
                boolean rowEnable = entryRow.getBoolean("yrpg_row_enable");
                if(rowEnable){
                    throw new KDBizException("当前产品子明细行已生效，禁止删除！");
                }
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        //新增行时带出基本信息中的日期
        EntryProp prop = e.getEntryProp();
        RowDataEntity[] rows = e.getRowDataEntities();
        for(RowDataEntity row : rows){
            int rowIndex = row.getRowIndex();
            // A child row gets the header dates at its own index under the current product row.
            if ("rm_rc_policy_dtl_dtl".equals(prop.getName())) {
                this.getModel().setValue("rm_date_begin",this.getModel().getDataEntity().getDate("rm_agreement_begin"),rowIndex);
                this.getModel().setValue("rm_date_end",this.getModel().getDataEntity().getDate("rm_agreement_end"),rowIndex);
            }else if("rm_rc_policyrecord_dtl".equals(prop.getName())){
                //新增行，子明细首行带出日期，计算规则、费用类型默认上一行数据
                this.getModel().setValue("rm_date_begin",this.getModel().getDataEntity().getDate("rm_agreement_begin"),0,rowIndex);
                // As on the line above, the two indexes address child row 0 of the new product row
                // rowIndex.
                this.getModel().setValue("rm_date_end",this.getModel().getDataEntity().getDate("rm_agreement_end"),0,rowIndex);
                // Defaults come from the row above the first added row, so adding rows at 3 and 4
                // copies row 2 into both; a block starting at 0 has no row above and gets no
                // copied values.
                if(rows[0].getRowIndex()>0){
                    this.getModel().setValue("yrpg_calculate_rule",this.getModel().getEntryRowEntity("rm_rc_policyrecord_dtl", rows[0].getRowIndex()-1).getDynamicObject("yrpg_calculate_rule"),rowIndex);
                    this.getModel().setValue("yrpg_rebate_expense",this.getModel().getEntryRowEntity("rm_rc_policyrecord_dtl", rows[0].getRowIndex()-1).getDynamicObject("yrpg_rebate_expense"),rowIndex);
                }
            }
        }
    }
}
