/*
 * Checks red evidence bills on submit and then reports, per entry row, how many days each party is
 * past its invoice upload allowance. onPreparePropertys loads every bill field so the validator
 * can read the attachment count and the entry amounts. The validator adds an error for each
 * failing rule. beforeExecuteOperationTransaction then collects the bill numbers and passes them
 * to inspectExpired, which re-queries the entry rows and builds one overdue map per row for the
 * terminal side and one for the first-tier side. The result is sent to the integration service
 * "CallBackWriteRedEvidence". getDaysOverdue supplies the allowed days per sales team and is
 * queried separately for each side of each qualifying row.
 */
package yrpg.gmscm.rc.rcd.apply.operator;

import cn.romens.cloud.xdepot.algo.RMAlgoQuery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

import yrpg.gmscm.rc.rcd.apply.integservice.CallIntegService;
import yrpg.gmscm.rc.rcd.tools.GetFieldsHelper;

/**
 * @Description: 红字单据提交操作插件
 */
public class RedEvidenceSubmitOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Adding every yrpg_red_evidence field key makes billno, yrpg_attachmen_qty and the entry
        // amounts available to the validator; otherwise only the operation's default fields would
        // be loaded.
        List<String> redEvidenceFields = GetFieldsHelper.getAllFieldsList("yrpg_red_evidence");
        fieldKeys.addAll(redEvidenceFields);
    }

    public List<AbstractValidator> validators = null;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new validation());
        // Read after adding, so the stored list includes the custom validator; nothing in this
        // class reads the field afterwards.
        validators = e.getValidators();
    }

    public class validation extends AbstractValidator {
        @Override
        public void validate() {
            // Errors accumulate rather than stopping at the first one, so a single bill can
            // collect the attachment error plus up to four messages per entry row.
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject data = dataEntity.getDataEntity();
                String billno = data.getString("billno");

                Integer attachmenQty = data.getInt("yrpg_attachmen_qty");
                // Below 1 means no attachment has been recorded on the bill.
                if (attachmenQty < 1) {
                    String tips = "单据" + billno + "未上传附件,请上传后提交！";
                    this.addErrorMessage(dataEntity, tips);
                }

                DynamicObjectCollection redEvidenceEntry = data.getDynamicObjectCollection("yrpg_red_evidence_entry");
                for (DynamicObject entry : redEvidenceEntry) {
                    //本次一级商
                    BigDecimal thisFirstChar = entry.getBigDecimal("yrpg_this_first_char");
                    //一级商金额
                    BigDecimal firstChar = entry.getBigDecimal("yrpg_first_char");
                    //本次终端
                    BigDecimal thisResultChar = entry.getBigDecimal("yrpg_this_result_char");
                    //终端金额
                    BigDecimal resultChar = entry.getBigDecimal("yrpg_result_char");
                    //返利金额
                    BigDecimal applyMer = entry.getBigDecimal("yrpg_apply_mer");

                    if (thisFirstChar.compareTo(BigDecimal.ZERO) < 0) {
                        String tips = "单据" + billno + "本次一级商上传金额需要>=0！";
                        this.addErrorMessage(dataEntity, tips);
                    }

                    if (thisResultChar.compareTo(BigDecimal.ZERO) < 0) {
                        String tips = "单据" + billno + "本次终端上传金额需要>=0！";
                        this.addErrorMessage(dataEntity, tips);
                    }

                    // Example: 60 already uploaded plus 50 this time against a rebate of 100 gives
                    // 110 > 100, which is an error; a total exactly equal to the rebate passes.
                    if (thisFirstChar.add(firstChar).compareTo(applyMer) > 0) {
                        String tips = "单据" + billno + "本次一级商上传金额 + 一级商已上传金额不能大于返利金额";
                        this.addErrorMessage(dataEntity, tips);
                    }

                    // The terminal side is checked against the same rebate amount as the
                    // first-tier side, each on its own.
                    if (thisResultChar.add(resultChar).compareTo(applyMer) > 0) {
                        String tips = "单据" + billno + "本次终端上传金额 + 一级商已上传金额不能大于返利金额";
                        this.addErrorMessage(dataEntity, tips);
                    }
                }
            }
        }
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] dynamicObjects = e.getDataEntities();
        List<String> billnoList = new ArrayList<>();
        for (DynamicObject bill : dynamicObjects) {
            // Only bill numbers are passed on, so inspectExpired works from a fresh query keyed by
            // billno rather than from these in-memory entities.
            billnoList.add(bill.getString("billno"));
        }
        //校验是否上传逾期
        Map<String, List<Map<Long, Integer>>> updateMsg = inspectExpired(billnoList);
        // A raw list whose single element is the whole result map; it is the argument list for the
        // integration call.
        List list = new ArrayList();
        list.add(updateMsg);
        CallIntegService.callIntegrated("CallBackWriteRedEvidence", list);
    }

    /**
     * 校验是否逾期上传发票
     *
     * @param billnos 单据编号
     * @return key:终端/一级商 value:分录ID与逾期天数的映射列表
     */
    public Map<String, List<Map<Long, Integer>>> inspectExpired(List<String> billnos) {
        // In both lists, position i holds the map built from dataset row i, so the two lists stay
        // aligned row for row.
        Map<String, List<Map<Long, Integer>>> result = new HashMap<>();
        List<Map<Long, Integer>> listzd = new ArrayList<>();
        List<Map<Long, Integer>> listyjs = new ArrayList<>();

        QFilter qFilter = new QFilter("billno", "in", billnos);
        // Selecting header fields together with entry fields yields one Row per entry row, with
        // header values such as yrpg_sales_team repeated on each.
        DataSet dataSet = RMAlgoQuery.queryDataSet("yrpg_red_evidence", "billno,yrpg_sales_team,yrpg_attachmen_qty,yrpg_red_evidence_entry.yrpg_jdeinvoice_date,yrpg_red_evidence_entry.yrpg_this_first_char,yrpg_red_evidence_entry.yrpg_apply_mer,yrpg_red_evidence_entry.yrpg_first_char,yrpg_red_evidence_entry.id,yrpg_red_evidence_entry.yrpg_result_char,yrpg_red_evidence_entry.yrpg_this_result_char", qFilter.toArray(), null);
        for (Row row : dataSet) {
            Map<Long, Integer> mapzd = new HashMap<>();
            Map<Long, Integer> mapyjs = new HashMap<>();
            Long salesTeam = row.getLong("yrpg_sales_team");
            Date jdeinvoiceDate = row.getDate("yrpg_red_evidence_entry.yrpg_jdeinvoice_date");
            //本次一级商
            BigDecimal thisFirstChar = row.getBigDecimal("yrpg_red_evidence_entry.yrpg_this_first_char");
            //一级商金额
            BigDecimal firstChar = row.getBigDecimal("yrpg_red_evidence_entry.yrpg_first_char");
            //本次终端
            BigDecimal thisResultChar = row.getBigDecimal("yrpg_red_evidence_entry.yrpg_this_result_char");
            //终端金额
            BigDecimal resultChar = row.getBigDecimal("yrpg_red_evidence_entry.yrpg_result_char");
            //返利金额
            BigDecimal applyMer = row.getBigDecimal("yrpg_red_evidence_entry.yrpg_apply_mer");
            //分录ID
            Long entryId = row.getLong("yrpg_red_evidence_entry.id");
            //一级商：本次一级商==0 && 一级商金额==返利金额，逾期天数记0
            if (thisFirstChar.compareTo(BigDecimal.ZERO) == 0 && firstChar.compareTo(applyMer) == 0) {
                // This branch and the next need equal and unequal amounts respectively, so an
                // entry gets at most one value. A negative current amount, or an overdue count
                // that is not positive, leaves the map empty.
                mapyjs.put(entryId, 0);
            }
            //一级商：本次一级商>=0 && 一级商金额!=返利金额，按开票日期计算逾期天数
            if (thisFirstChar.compareTo(BigDecimal.ZERO) >= 0 && firstChar.compareTo(applyMer) != 0 && jdeinvoiceDate != null) {
                //取逾期天数
                int days = getDaysOverdue(salesTeam);
                Date date = new Date();
                //取当前时间
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // Hour, minute and second are cleared so that both dates compare at day
                // granularity.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                Date thisDate = calendar.getTime();

                //取JDE开票日期
                calendar.setTime(jdeinvoiceDate);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                Date jdeinvoiceDates = calendar.getTime();

                long diffInMilliseconds = thisDate.getTime() - jdeinvoiceDates.getTime();
                // 1000*60*60*24 is 86,400,000 ms per day, and integer division truncates partial
                // days.
                int day = (int) (diffInMilliseconds / (1000 * 60 * 60 * 24));
                // Example: invoice 10 days ago with an allowance of 7 gives day 10 > 7, so 3 is
                // recorded. With day equal to the allowance, nothing is recorded.
                if (day > days) {
                    mapyjs.put(entryId, day - days);
                }
            }
            // The map is added even when it is empty, which keeps list positions tied to rows.
            listyjs.add(mapyjs);

            //终端：本次终端==0 && 终端金额==返利金额，逾期天数记0
            if (thisResultChar.compareTo(BigDecimal.ZERO) == 0 && resultChar.compareTo(applyMer) == 0) {
                mapzd.put(entryId, 0);
            }
            //终端：本次终端>=0 && 终端金额!=返利金额，按开票日期计算逾期天数
            if (thisResultChar.compareTo(BigDecimal.ZERO) >= 0 && resultChar.compareTo(applyMer) != 0 && jdeinvoiceDate != null) {
                //取逾期天数
                int days = getDaysOverdue(salesTeam);
                Date date = new Date();
                //取当前时间
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                Date thisDate = calendar.getTime();

                //取JDE开票日期
                calendar.setTime(jdeinvoiceDate);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                Date jdeinvoiceDates = calendar.getTime();

                long diffInMilliseconds = thisDate.getTime() - jdeinvoiceDates.getTime();
                // Uses the same day arithmetic as the first-tier branch.
                int day = (int) (diffInMilliseconds / (1000 * 60 * 60 * 24));
                if (day > days) {
                    mapzd.put(entryId, day - days);
                }
            }
            // Same as for the first-tier list: one possibly empty map per row.
            listzd.add(mapzd);
        }

        // The receiving integration service reads these Chinese keys, terminal and first-tier.
        result.put("终端", listzd);
        result.put("一级商", listyjs);
        return result;
    }

    /**
     * 取销售团队的上传附件逾期天数
     *
     * @param saleTeamId 销售团队ID
     * @return 允许逾期上传时为逾期天数，否则为0
     */
    public Integer getDaysOverdue(Long saleTeamId) {
        int days = 0;
        QFilter qFilter = new QFilter("yrpg_saleteam", "=", saleTeamId);
        DataSet dataSet = RMAlgoQuery.queryDataSet("yrpg_saleteam_invoicedate", "yrpg_overdue_upload,yrpg_days_overdue", qFilter.toArray(), null);

        // The flag is read from a copy of the DataSet, and the day count is read from the
        // original. Both calls take the first row, so they match only while the query returns rows
        // in the same order. A team with no setting row may not upload late.
        if (!dataSet.hasNext()) {
            return days;
        }
        Boolean overdueUpload = dataSet.copy().next().getBoolean("yrpg_overdue_upload");
        int daysOverdue = dataSet.next().getInteger("yrpg_days_overdue");
        // Unboxes the flag. When the flag is set, the configured count is the grace period. When
        // it is not set, the allowance is 0, so each full day after the invoice date counts as
        // overdue.
        if (overdueUpload) {
            days = daysOverdue;
        } else {
            days = 0;
        }
        return days;
    }
}
