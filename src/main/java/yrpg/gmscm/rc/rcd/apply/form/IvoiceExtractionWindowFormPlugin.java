/*
 * Fills the extraction popup from the custom params that InvoiceExtractionFormPlugin passes in,
 * when its new data is created. It then locks the team-select and sales-team fields.
 */
package yrpg.gmscm.rc.rcd.apply.form;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class IvoiceExtractionWindowFormPlugin  extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map map = formShowParameter.getCustomParams();
        Object mainBody = map.get("yrpg_main_body");
        Object salesTeam = map.get("yrpg_sales_team");
        // rm_apply_rc and yrpg_reversal_amount are cast to BigDecimal; any other type throws a
        // ClassCastException.
        BigDecimal applyRc = (BigDecimal) map.get("rm_apply_rc");
        Object dateBegin = map.get("yrpg_date_begin");
        Object dateEnd = map.get("yrpg_date_end");
        Boolean striTeamSelect = (Boolean) map.get("yrpg_stri_teamselect");
        BigDecimal reversalAmount = (BigDecimal) map.get("yrpg_reversal_amount");
        // Both amounts must be non-null, or subtract throws. For example, 1000 minus 200 gives
        // 800, which goes into both yrpg_rebate_with_amount and yrpg_autoselectamount.
        BigDecimal rebateWithAmount =applyRc.subtract(reversalAmount);
        this.getModel().setValue("yrpg_rm_ticket_business",mainBody);
        this.getModel().setValue("yrpg_sales_team",salesTeam);
        this.getModel().setValue("yrpg_rebate_with_amount",rebateWithAmount);
        // This value is null when the sales team has no invoice-date row, because the parent's
        // getDateRange then returns an empty map.
        this.getModel().setValue("yrpg_stri_teamselect",striTeamSelect);
        this.getModel().setValue("yrpg_autoselectamount",rebateWithAmount);
        this.getModel().setValue("yrpg_date_begin",dateBegin);
        this.getModel().setValue("yrpg_date_end",dateEnd);
        this.getView().setEnable(false,"yrpg_stri_teamselect");
        //销售战队不能编辑
        this.getView().setEnable(false,"yrpg_sales_team");
    }

}
