/*
 * Adds up the offset amounts of the grid rows the user has selected. A row-click listener on
 * yrpg_entryentity reads the grid's current selection on each click and writes the sum of
 * yrpg_offset_amount over those rows into yrpg_check_amount.
 */
package yrpg.gmscm.rc.rcd.apply.form;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 计算可抵冲发票选择的明细行的资金总和
 *
 */
public class SelectRowUpdateAmountFormPlugin extends AbstractFormPlugin implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        // The listener is attached here so that clicks on the grid reach entryRowClick.
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("yrpg_entryentity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        // Only clicks from yrpg_entryentity trigger the sum; the whole selection is re-summed each
        // time instead of adjusted by the clicked row.
        if ("yrpg_entryentity".equals(entryGrid.getKey())) {
            int[] selectRows = entryGrid.getSelectRows();
            BigDecimal sumAmount = getAmountSum(selectRows);
            this.getModel().setValue("yrpg_check_amount", sumAmount);
        }
    }

    /**
     * 计算选中行的抵冲总额
     *
     * @param totalRows 选中行下标集合
     * @return 抵冲金额合计
     */
    public BigDecimal getAmountSum(int[] totalRows) {
        // An empty selection gives zero; e.g. selected rows holding 1.50 and 2.25 give 3.75.
        BigDecimal sumAmount = BigDecimal.ZERO;
        for (int totalRow : totalRows) {
            // Each selected index is passed as the row index when reading the entry field.
            BigDecimal offsetAmount = (BigDecimal) this.getModel().getValue("yrpg_offset_amount", totalRow);
            sumAmount = sumAmount.add(offsetAmount);
        }
        return sumAmount;
    }
}
