/*
 * After the yrpg_query operation succeeds, reads the filter fields from the form model, queries
 * yrpg_invoice_account for matching invoice rows and rewrites the yrpg_entryentity grid with them.
 * getFilter builds the conditions, getQueryFields narrows the column list to the wizardFieldsMap
 * values that the entity really has, and getDataSet runs the query sorted by invoice date.
 * writeImportForm fetches an offsettable unit price per bill number, computes the offset amounts
 * and keeps only rows whose invoice price exceeds that price by at least 0.001. When no row
 * survives, it reopens the filter panel and enables or locks the sales-team field according to the
 * yrpg_saleteam_invoicedate setting for the current team.
 */
package yrpg.gmscm.rc.rcd.apply.form;

import cn.romens.cloud.sdk.entity.FormEntryFastWriter;
import cn.romens.cloud.xdepot.algo.RMAlgoQuery;
import cn.romens.cloud.xdepot.entity.base.RMEntityHelper;
import cn.romens.cloud.xdepot.plugin.form.RMAbstractFormPlugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;

import yrpg.gmscm.rc.rcd.enumerate.InvoiceCarryStatusEnum;
import yrpg.gmscm.rc.rcd.enumerate.SaleTeamTypeEnum;
import yrpg.gmscm.rc.rcd.tools.GetDateUtils;

/**
 * 查询按钮的表单插件
 *
 */
public class QueryOperatorFormPlugin extends RMAbstractFormPlugin {

    /**
     * The grid is refilled only for the yrpg_query key and only when the operation result is
     * present and successful, so a failed or different operation leaves the existing rows
     * untouched.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // 将获取到的数据填入单据分录
        if (StringUtils.equals("yrpg_query", formOperate.getOperateKey())) {
            if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                writeImportForm();
            }
        }
    }

    /**
     * Maps each entry-grid field (key) to its source column in yrpg_invoice_account (value). Only
     * the values are read in this class, as the column list for the query; writeImportForm fills
     * the grid keys itself, so a new pair here also needs a matching put there. Two keys point at
     * yrpg_can_offset_amount, so the value collection has a duplicate that getQueryFields
     * collapses.
     */
    private final Map<String, String> wizardFieldsMap = new HashMap<String, String>() {
        {
            //发票号：
            put("yrpg_invoice_num", "yrpg_invoice_num");
            //客户
            put("yrpg_customer", "yrpg_cusid");
            //发票日期
            put("yrpg_invoice_date", "yrpg_invoice_date");
            //物料
            put("yrpg_entry_material", "yrpg_productid");
            //数量
            put("yrpg_qty", "yrpg_qty");
            //单位
            put("yrpg_unit", "yrpg_unit");
            //单价
            put("yrpg_price", "yrpg_price");
            //发票金额
            put("yrpg_invoice_amount", "yrpg_gross_amount");
            //可抵扣单价
            put("yrpg_can_offset_price", "yrpg_can_offset_price");
            //可抵扣金额
            put("yrpg_can_offset_amount", "yrpg_can_offset_amount");
            // The offset amount shares its source column with the offsettable amount, matching
            // writeImportForm, where the editable offset amount starts out equal to the computed
            // offsettable amount.
            put("yrpg_offset_amount", "yrpg_can_offset_amount");
            //原发票单据编号
            put("yrpg_sourcebillno", "billno");
            //币种
            put("yrpg_currency", "yrpg_currency");
            //原发票单据内码
            put("yrpg_sourcebillid", "id");
            //GMS销售组织
            put("yrpg_sale_team", "yrpg_sales_team");
            //订单号
            put("yrpg_ordernumber", "yrpg_ordernumber");
            //订单类型
            put("yrpg_ordertype", "yrpg_ordertype");
            //订单公司
            put("yrpg_ordercompany", "yrpg_ordercompany");
            //订单行号
            put("yrpg_orderrownum", "yrpg_orderrownum");
            //原发票类型
            put("yrpg_invoice_type_c", "yrpg_invoice_type_c");
            //折算数量
            put("yrpg_conversion_ratio", "yrpg_conversion_ratio");
            //发票入账日期
            put("yrpg_accounting_date", "yrpg_accounting_date");
            //组织
            put("yrpg_org", "yrpg_org");
        }
    };

    /**
     * 过滤条件
     * @return QFilter
     */
    private QFilter getFilter() {
        // All filter inputs are read from the model up front; the dates, invoice code, customer,
        // material and sales team each add a condition only when they are set.
        Date beginDate = (Date) this.getModel().getValue("yrpg_date_begin");
        Date endDate = (Date) this.getModel().getValue("yrpg_date_end");
        String invoiceCode = this.getModel().getValue("yrpg_invoice_code").toString();
        DynamicObject ticketBusiness = (DynamicObject) this.getModel().getValue("yrpg_rm_ticket_business");
        DynamicObject material = (DynamicObject) this.getModel().getValue("yrpg_material");
        DynamicObject salesTeam = (DynamicObject) this.getModel().getValue("yrpg_sales_team");
        String salesTeamNumber = salesTeam == null ? null : salesTeam.getString("number");
        String invoiceTypeS = this.getModel().getValue("yrpg_invoice_type_s").toString();

        //可标记：否
        QFilter qFilter = new QFilter("id", "!=", 0);
        // These conditions always apply: not marked as non-offsettable, quantity above zero, the
        // same original invoice type as the form's selection, a successful carry status, and fixed
        // exclusions on sale team and order type.
        qFilter.and("yrpg_cant_offsetsign", "=", false);
        //数量>0
        qFilter.and("yrpg_qty", ">", 0);
        //原发票类型
        qFilter.and("yrpg_invoice_type_c", "=", invoiceTypeS);
        //财务传输状态
        qFilter.and("yrpg_carry_status", "=", InvoiceCarryStatusEnum.SUCCESS.getKey());
        //渠道总经办特殊处理
        qFilter.and("yrpg_sale_team", "!=", "17");
        //订单类型非CV
        qFilter.and("yrpg_ordertype", "!=", "CV");
        //订单公司过滤
        List<String> orderCompanyList = new ArrayList<>();
        // Invoices whose order company is in this fixed list are excluded through a "not in"
        // condition.
        orderCompanyList.add("09960");
        orderCompanyList.add("09970");
        orderCompanyList.add("09980");
        orderCompanyList.add("09990");
        orderCompanyList.add("03100");
        qFilter.and("yrpg_ordercompany", "not in", orderCompanyList);

        if (beginDate != null) {
            // The begin date is moved to the start of its day and the end date to the end of its
            // day, so choosing the same date for both covers every accounting time on that day.
            beginDate = GetDateUtils.toDayStart(beginDate);
            qFilter = qFilter.and("yrpg_accounting_date", ">=", beginDate);
        }

        if (endDate != null) {
            endDate = GetDateUtils.toDayEnd(endDate);
            qFilter = qFilter.and("yrpg_accounting_date", "<=", endDate);
        }

        // An empty invoice code adds no invoice-number condition, so all numbers pass.
        if (!"".equals(invoiceCode)) {
            qFilter = qFilter.and("yrpg_invoice_num", "=", invoiceCode);
        }

        // The customer and the material are matched by primary key against the invoice's customer
        // and product columns.
        if (ticketBusiness != null) {
            qFilter = qFilter.and("yrpg_cusid", "=", ticketBusiness.getPkValue());
        }

        if (material != null) {
            qFilter = qFilter.and("yrpg_productid", "=", material.getPkValue());
        }

        //销售团队：0、2返回对应的销售团队的发票
        //渠道三、四部返回渠道三、四部的发票
        if(salesTeam != null) {
            // For team numbers equal to SaleTeamTypeEnum ZERO or TWO the filter keeps only that
            // exact team. For THREE or FORE, choosing either one returns invoices of both teams.
            // Any other team number adds no sales-team condition, so invoices of all teams pass.
            if (SaleTeamTypeEnum.ZERO.getKey().equals(salesTeamNumber)) {
                qFilter = qFilter.and("yrpg_sales_team", "=", salesTeam.getPkValue());
            }
            if (SaleTeamTypeEnum.TWO.getKey().equals(salesTeamNumber)) {
                qFilter = qFilter.and("yrpg_sales_team", "=", salesTeam.getPkValue());
            }
            //渠道三 四部的话，走销售团队表字段取值
            if (SaleTeamTypeEnum.THREE.getKey().equals(salesTeamNumber) || SaleTeamTypeEnum.FORE.getKey().equals(salesTeamNumber)) {
                List<String> saleTeamNum = new ArrayList<>();
                saleTeamNum.add(SaleTeamTypeEnum.THREE.getKey());
                saleTeamNum.add(SaleTeamTypeEnum.FORE.getKey());
                // Both team codes are turned into ids through getSaleTeamIds; if neither code
                // exists, the empty list goes into the "in" condition unchanged.
                List<Long> saleTeamIds = getSaleTeamIds(saleTeamNum);
                qFilter = qFilter.and("yrpg_sales_team", "in", saleTeamIds);
            }
        }

        return qFilter;
    }

    /**
     * 构建查询字段
     * @param fields 字段列表
     * @return String
     */
    private String getQueryFields(List<String> fields) {
        // Only requested names that are real properties of yrpg_invoice_account are kept, so a
        // mapped column the entity does not have is dropped from the select list instead of
        // breaking the query.
        MainEntityType billType = RMEntityHelper.getEntityType("yrpg_invoice_account");
        Map<String, IDataEntityProperty> allFields = billType.getAllFields();

        // The set removes duplicates such as the twice-mapped yrpg_can_offset_amount; column order
        // in the joined string is therefore unspecified.
        Set<String> resultSet = new HashSet<>();

        for (String field : allFields.keySet()) {
            if (!fields.contains(field)) {
                continue;
            }
            resultSet.add(field);
        }
        //添加id 关联用
        resultSet.add("id");

        // Example: requested names billno, yrpg_qty and an unknown field give a string such as
        // "billno,id,yrpg_qty", since id is always appended for linking rows back to their source
        // bill.
        return String.join(",", resultSet);
    }

    /**
     * 获取查询结果集
     * @return DataSet
     */
    private DataSet getDataSet() {
        List<String> list = new ArrayList<>(this.wizardFieldsMap.values());
        String queryFields = getQueryFields(list);
        QFilter qFilter = getFilter();
        // Rows come back ordered by invoice date ascending, so the grid lists the oldest invoices
        // first.
        DataSet dataSet = RMAlgoQuery.queryDataSet("yrpg_invoice_account", queryFields, qFilter.toArray(), "yrpg_invoice_date asc");
        return dataSet;
    }

    /**
     * 将查询到的数据填入页面
     */
    public void writeImportForm() {
        //获取带查询结果集
        DataSet dataSet = getDataSet();
        //当前界面
        IFormView view = this.getView();
        //调用EntryFastWriter性能好
        FormEntryFastWriter entryFastWriter = FormEntryFastWriter.create(view, "yrpg_entryentity");
        // Existing grid rows are cleared first, so each query replaces the previous result instead
        // of adding to it.
        entryFastWriter.clear();
        //添加行集合
        List<Map> addRowData = new ArrayList<>();

        //查询到的结果不为空
        if (!dataSet.isEmpty()) {
            List<String> list = new ArrayList<>();
            // The first pass iterates a copy to collect the bill numbers, leaving the original
            // data set for the row-building loop below.
            for (Row row : dataSet.copy()) {
                list.add(row.getString("billno"));
            }

            //按单据编号获取可抵冲单价
            Map<String, BigDecimal> billnoAndPrice = new InvoicePriceGetFormPlugin().updateInvoiceNew(list);

            // Each row becomes a field map; it is kept only if it passes the price check at the
            // end of the loop.
            for (Row row : dataSet) {
                //向行集合中插入数据行
                Map map = new HashMap<>();
                // The invoice number is stored as a string, while the other values keep the types
                // the data set returns.
                map.put("yrpg_invoice_num", row.get("yrpg_invoice_num").toString());
                map.put("yrpg_customer", row.get("yrpg_cusid"));
                map.put("yrpg_invoice_date", row.get("yrpg_invoice_date"));
                map.put("yrpg_entry_material", row.get("yrpg_productid"));
                BigDecimal qty = row.getBigDecimal("yrpg_qty");
                map.put("yrpg_qty", qty);
                map.put("yrpg_unit", row.get("yrpg_unit"));
                BigDecimal price = row.getBigDecimal("yrpg_price");
                map.put("yrpg_price", price);
                map.put("yrpg_invoice_amount", row.get("yrpg_gross_amount"));
                //可抵冲单价
                BigDecimal canOffsetPrice = billnoAndPrice.get(row.getString("billno"));
                map.put("yrpg_can_offset_price", canOffsetPrice);
                //可抵扣金额
                BigDecimal canOffsetAmount = price.subtract(canOffsetPrice).multiply(qty).setScale(2, RoundingMode.HALF_UP);
                map.put("yrpg_can_offset_amount", canOffsetAmount);
                //抵冲金额,可编辑,默认带出可抵冲金额
                map.put("yrpg_offset_amount", canOffsetAmount);
                map.put("yrpg_sourcebillno", row.get("billno"));
                map.put("yrpg_currency", row.get("yrpg_currency"));
                map.put("yrpg_sourcebillid", row.get("id"));
                //发票销售团队
                map.put("yrpg_sale_team", row.get("yrpg_sales_team"));

                map.put("yrpg_ordernumber", row.get("yrpg_ordernumber"));
                map.put("yrpg_ordertype", row.get("yrpg_ordertype"));
                map.put("yrpg_ordercompany", row.get("yrpg_ordercompany"));
                //原发票订单行号
                map.put("yrpg_orderrownum", row.get("yrpg_orderrownum"));
                //原发票发票类型
                map.put("yrpg_invoice_type_c", row.get("yrpg_invoice_type_c"));
                map.put("yrpg_conversion_ratio", row.get("yrpg_conversion_ratio"));
                //入账日期
                map.put("yrpg_accounting_date", row.get("yrpg_accounting_date"));
                //组织
                map.put("yrpg_org", row.get("yrpg_org"));

                //发票单价-可抵冲单价>=0.001且可抵冲单价>0时才可抵冲
                BigDecimal result = price.subtract(canOffsetPrice);
                BigDecimal reference = new BigDecimal("0.001");
                // A row is kept only when the price gap is at least 0.001 and the offsettable
                // price is above zero; e.g. price 5.000 with offsettable price 4.9995 gives a gap
                // of 0.0005 and is dropped, and any row with offsettable price 0 is dropped
                // whatever its gap.
                if (result.compareTo(reference) >= 0 && canOffsetPrice.compareTo(BigDecimal.ZERO) > 0) {
                    addRowData.add(map);
                }
            }
        }

        // The flex panel is collapsed when rows were found and expanded otherwise.
        Container flexPanel = (Container) getView().getControl("yrpg_flexpanelap");
        if (addRowData.size() > 0) {
            // The collapse call sits inside the loop and repeats once per row with the same
            // effect.
            for (Map rowDatum : addRowData) {
                entryFastWriter.addRow(rowDatum);
                //查询到发票数据后自动折叠面板
                flexPanel.setCollapse(true);
            }

        } else {
            //未查询到发票数据时展开面板
            flexPanel.setCollapse(false);
            //匹配当前销售团队表中的信息
            DynamicObject salesTeam = (DynamicObject) this.getModel().getValue("yrpg_sales_team");
            //获取当前销售团队
            QFilter saleTeamFilter = new QFilter("yrpg_saleteam", "=", salesTeam == null ? 0L : salesTeam.getPkValue());
            // With no team selected, the filter compares yrpg_saleteam against 0L.
            DataSet selectDataSet = RMAlgoQuery.queryDataSet("yrpg_saleteam_invoicedate", "yrpg_stri_teamselect", saleTeamFilter.toArray(), null);
            // If no configuration row exists the flag stays false, so the sales-team field is
            // locked.
            Boolean striTeamSelect = false;
            //销售团队是否配置了开启选择任意发票日期
            if (!selectDataSet.isEmpty()) {
                // Only the first configuration row is read; any further rows for the same team are
                // ignored.
                Row row = selectDataSet.next();
                striTeamSelect = row.getBoolean("yrpg_stri_teamselect");
            }
            //勾选，销售团队按钮不锁定
            if (striTeamSelect) {
                // The flag is also copied into the form's yrpg_stri_teamselect field, so the form
                // shows the setting that was applied.
                this.getView().setEnable(true,"yrpg_sales_team");
                this.getModel().setValue("yrpg_stri_teamselect", striTeamSelect);
                this.getView().showTipNotification("未查询到可红冲发票!请切换队伍挑选发票！");
            } else {
                //否，销售团队锁定不允许选择
                this.getView().setEnable(false,"yrpg_sales_team");
                this.getModel().setValue("yrpg_stri_teamselect", striTeamSelect);
                this.getView().showTipNotification("未查询到可红冲发票!");
            }
        }

        //提交数据到页面（创建新的行集合）
        entryFastWriter.batchCreateNewEntryRow();
        //更新视图
        entryFastWriter.updateView();

    }
    /*
     * 将销售团队的code转为id
     * @param saleTeamNum 销售团队的code集合
     */
    public static List<Long> getSaleTeamIds(List<String> saleTeamNum) {
        //查询条件:number in teamNumbers
        QFilter qFilter = new QFilter("number", "in", saleTeamNum);
        //对基础资料查询
        DataSet dataSet = RMAlgoQuery.queryDataSet("yrpg_sales_team", "id", qFilter.toArray(), null);
        List<Long> saleTeamIds = new ArrayList<>();
        // Each id is cast to Long; codes with no matching team are simply absent, so no match
        // yields an empty list.
        for (Row row : dataSet) {
            saleTeamIds.add((Long) row.get("id"));
        }
        return saleTeamIds;
    }
}
