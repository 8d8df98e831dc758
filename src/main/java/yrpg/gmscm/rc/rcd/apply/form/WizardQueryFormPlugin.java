/*
 * When a "query" operation succeeds, the plugin checks the required filters, clears the wizard
 * entry and refills it with rows from rm_rcd_rc_result. getFilter turns the form's filter fields
 * into a QFilter and records the sales team, provincial company and office ids in instance fields.
 * getDataSet selects the columns named by wizardFieldsMap, joins the summed amounts from
 * rm_rcd_rc_result_record matched on entry id, and sorts the rows by date. writeImportForm may
 * fill in a default office from rm_rcd_config, skips rows that are fully applied, and writes the
 * rest through FormEntryFastWriter using newCreateRow. The order matters: getFilter runs inside
 * getDataSet, so the ids are set before writeImportForm reads them.
 */
package yrpg.gmscm.rc.rcd.apply.form;

import cn.romens.cloud.sdk.entity.FormEntryFastWriter;
import cn.romens.cloud.xdepot.algo.RMAlgoQuery;
import cn.romens.cloud.xdepot.entity.base.RMEntityHelper;
import cn.romens.cloud.xdepot.plugin.form.RMAbstractFormPlugin;

import com.alibaba.druid.util.StringUtils;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;

import yrpg.gmscm.rc.rcd.tools.GetDateUtils;

/**
 * 申请向导查询界面
 */
public class WizardQueryFormPlugin extends RMAbstractFormPlugin {

    /**
     * 申请单实体字段对应的汇总数据集字段Map
     */
    private final Map<String, String> wizardFieldsMap = new HashMap<String, String>() {{
        // Keys are wizard entry fields and values are query column names or aliases. getDataSet
        // queries the values, and newCreateRow copies each value's column into its key.
        put("rm_rc_type", "rm_rc_type");//返利类型
        put("rm_material", "rm_material");//物料
        put("rm_qty", "rm_qty");//数量
        put("rm_unit_price", "rm_unit_price");//标准单价
        put("rm_biz_date", "rm_biz_date");//内部订单日期
        put("rm_account_org", "org");//核算组织
        put("rm_sale_org", "yrpg_rm_offer");//销售办事处
        put("rm_cope_rc", "rm_cope_rc");//合理返利额
        // "entity" is the alias that getQueryFields gives to the entry id when a requested field
        // lives on a sub-entity; it is also the left-hand join key in getDataSet.
        put("rm_src_bill_rowid", "entity");//来源单据分录行号
        put("rm_src_billid", "id");//来源单据id
        put("rm_src_bill_no", "billno");//来源单据no
        // This key and the next have no source column; newCreateRow fills both from the computed
        // remaining amount.
        put("rm_the_apply_rc", "");//本次返利申请额
        put("rm_unaftapplyrc", "");//未被后续申请单使用的返利额
        put("yrpg_year", "yrpg_year");//年
        put("yrpg_month", "yrpg_month");//月
        put("yrpg_sale_force", "yrpg_sales_team");//销售队伍
        put("rm_comment", "rm_comment");//备注
        put("yrpg_main_body", "yrpg_main_body");//出款的主体公司
        put("yrpg_dealer", "rm_dealer");//经销商
        put("yrpg_customer", "rm_customer");//客户(KA)
        put("rm_rebate_expense", "rm_rebate_expense");//费用种类
        put("yrpg_period", "yrpg_period");//活动期间
        put("rm_provincial_company", "rm_provincial_company");//省公司
    }};

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // The check runs only after the query operation itself reports success; other operation
        // keys are ignored.
        if (StringUtils.equals("query", formOperate.getOperateKey()) && args.getOperationResult().isSuccess()) {
            //创建条件不得为空
            Object rmDateBegin = getModel().getValue("rm_date_begin");
            Object rmDateEnd = getModel().getValue("rm_date_end");
            Object rmFilterSaleOrg = getModel().getValue("rm_f_provincial_company");
            Object salesTeam = getModel().getValue("yrpg_sales_team");
            Object filterRebateExpense = getModel().getValue("rm_filter_rebate_expense");
            // Only the first missing required filter is reported, and the entry is left untouched
            // until every required filter is filled.
            if (rmDateBegin == null || rmDateEnd == null) {
                getView().showTipNotification("开始时间或结束时间未填写！");
            } else if (rmFilterSaleOrg == null) {//省公司（字段）
                getView().showTipNotification("请填写省公司！");
            } else if (salesTeam == null) {
                getView().showTipNotification("请填写销售队伍！");
            } else if (filterRebateExpense == null) {//费用种类
                getView().showTipNotification("请填写费用类型！");
            } else {
                // Clearing first means a new query replaces the previous results instead of adding
                // to them.
                DynamicObjectCollection entity = getModel().getEntryEntity("rm_rcd_wizard_entry");
                entity.clear();
                writeImportForm();
            }
        }
    }

    /**
     * 查询条件区域默认展开
     */
    @Override
    public void afterBindData(EventObject e) {
        // The filter area is expanded on every bind; writeImportForm collapses it again after a
        // query that finds rows.
        Container rmScreeningCondition = getView().getControl("rm_screening_condition");
        rmScreeningCondition.setCollapse(false);
    }

    /**
     * These three ids are filled in by getFilter and read in writeImportForm. getFilter resets
     * them first, so a later query on the same form starts from its own filters.
     */
    Long salesTeam = null;
    Long company = null;
    Long office = null;

    /**
     * 获取页面已有的过滤条件数据过滤条件
     */
    private QFilter getFilter() {
        // The three ids are reset at the start, so a value set by an earlier query cannot leak
        // into this one.
        this.salesTeam = null;
        company = null;
        office = null;
        //获取页面已有的查询过滤条件数据
        //获取创建时间
        Date begin = (Date) getModel().getValue("rm_date_begin");
        Date end = (Date) getModel().getValue("rm_date_end");
        //销售事业部  ==> 销售办事处
        DynamicObject saleSection = (DynamicObject) getModel().getValue("rm_filter_sale_org");
        //物料
        DynamicObject rmMaterial = (DynamicObject) getModel().getValue("rm_filter_material");
        //类型
        DynamicObject rmFilterType = (DynamicObject) getModel().getValue("rm_filter_type");
        //来源单据
        String rmFilterSourceBillno = (String) getModel().getValue("rm_filter_source_billno");
        //是否人工录入的返利
        boolean rmFilterIfArtificial = (Boolean) getModel().getValue("rm_filter_if_artificial");
        //经销商
        DynamicObject rmFilterDealer = (DynamicObject) getModel().getValue("rm_filter_dealer");
        //客户(KA)
        DynamicObject rmFilterClient = (DynamicObject) getModel().getValue("rm_filter_client");
        //销售队伍
        DynamicObject salesTeam = (DynamicObject) getModel().getValue("yrpg_sales_team");
        //付款主体（基础资料）
        DynamicObject mainBody = (DynamicObject) getModel().getValue("yrpg_cash");
        // For each multi-select filter, the loop collects the fbasedataid.id of every chosen item;
        // an empty selection adds no condition.
        List<Long> mainBodyCList = new ArrayList<>();
        DynamicObjectCollection mainBodyC = (DynamicObjectCollection) getModel().getValue("yrpg_cash_c");
        mainBodyC.forEach(n -> {
            mainBodyCList.add(n.getLong("fbasedataid.id"));
        });
        //客户(多选)
        List<Long> rmFilterClientCList = new ArrayList<>();
        DynamicObjectCollection rmFilterClientC = (DynamicObjectCollection) getModel().getValue("rm_filter_client_c");
        rmFilterClientC.forEach(n -> {
            rmFilterClientCList.add(n.getLong("fbasedataid.id"));
        });
        //经销商(多选)
        List<Long> rmFilterDealerCList = new ArrayList<>();
        DynamicObjectCollection rmFilterDealerC = (DynamicObjectCollection) getModel().getValue("rm_filter_dealer_c");
        rmFilterDealerC.forEach(n -> {
            rmFilterDealerCList.add(n.getLong("fbasedataid.id"));
        });
        //物料(多选)
        List<Long> rmMaterialCList = new ArrayList<>();
        DynamicObjectCollection rmMaterialC = (DynamicObjectCollection) getModel().getValue("rm_filter_material_c");
        rmMaterialC.forEach(n -> {
            rmMaterialCList.add(n.getLong("fbasedataid.id"));
        });

        //费用种类
        DynamicObject rmFilterRebateExpense = (DynamicObject) getModel().getValue("rm_filter_rebate_expense");
        //活动期间
        DynamicObject filterPeriod = (DynamicObject) getModel().getValue("yrpg_filter_period");
        //省公司
        DynamicObject provincialCompany = (DynamicObject) getModel().getValue("rm_f_provincial_company");

        // This gives a non-null root so each optional condition below can be chained with and().
        QFilter qFilter = new QFilter("id", "!=", 0); //默认始终为true

        if (end != null) {
            end = GetDateUtils.toDayEnd(end); //若不赋值回带上里面的时分秒,导致搜索不出来结束当天的数据
            qFilter = qFilter.and("rm_rcd_rc_result_biz.rm_biz_date", "<=", end);//创建时间
        }
        if (begin != null) {
            begin = GetDateUtils.toDayStart(begin);//零值化开始时间,防止数据时分秒搜索不出来开始当天的数据
            qFilter = qFilter.and("rm_rcd_rc_result_biz.rm_biz_date", ">=", begin);//创建时间
        }
        if (saleSection != null) {
            qFilter = qFilter.and("yrpg_rm_offer", "=", saleSection.getPkValue());//销售事业部
            // office is set only when an office filter is chosen; writeImportForm treats a null
            // office as "look up the default".
            office = saleSection.getLong("id");
        }
        if (rmMaterial != null) {
            qFilter = qFilter.and("rm_rcd_rc_result_biz.rm_material", "=", rmMaterial.getPkValue());//物料
        }
        if (rmFilterType != null) {
            qFilter = qFilter.and("rm_rc_type.id", "=", rmFilterType.getPkValue());//类型
        }
        if (rmFilterDealer != null) {
            qFilter = qFilter.and("rm_rcd_rc_result_biz.rm_dealer", "=", rmFilterDealer.getPkValue());//经销商
        }
        if (rmFilterClient != null) {
            qFilter = qFilter.and("rm_rcd_rc_result_biz.rm_customer", "=", rmFilterClient.getPkValue());//客户
        }
        if (salesTeam != null) {
            qFilter = qFilter.and("yrpg_sales_team", "=", salesTeam.getPkValue());//销售队伍
            // The local variable hides the field of the same name, so this.salesTeam is needed to
            // store the id.
            this.salesTeam = salesTeam.getLong("id");
        }
        if (mainBody != null) {
            qFilter = qFilter.and("rm_rcd_rc_result_biz.yrpg_main_body", "=", mainBody.getPkValue());//付款主体
        }
        if (rmFilterRebateExpense != null) {
            qFilter = qFilter.and("rm_rcd_rc_result_biz.rm_rebate_expense", "=", rmFilterRebateExpense.getPkValue());//费用种类
        }
        if (rmFilterSourceBillno != null && !"".equals(rmFilterSourceBillno)) {
            qFilter = qFilter.and("billno", "=", rmFilterSourceBillno); //来源单据
        }
        // With the checkbox cleared, only rows with rm_if_artificial = false match; with it
        // ticked, no condition is added, so both kinds match.
        if (!rmFilterIfArtificial) {
            qFilter = qFilter.and("rm_if_artificial", "=", rmFilterIfArtificial); //是否人工录入
        }
        if (filterPeriod != null) {
            qFilter = qFilter.and("rm_rcd_rc_result_biz.yrpg_period", "=", filterPeriod.getPkValue()); //活动期间
        }
        if (provincialCompany != null) {
            qFilter = qFilter.and("rm_rcd_rc_result_biz.rm_provincial_company", "=", provincialCompany.getPkValue()); //省公司
            // The provincial company id is kept for the default office lookup in writeImportForm.
            company = provincialCompany.getLong("id");
        }

        //过滤条件多选的
        if (mainBodyCList.size() != 0) {//付款主体
            // Multi-select conditions are ANDed with the single-select ones on the same field. For
            // example, a single dealer together with a dealer list only matches when that dealer
            // is also in the list.
            qFilter = qFilter.and("rm_rcd_rc_result_biz.yrpg_main_body", "in", mainBodyCList);
        }
        if (rmFilterDealerCList.size() != 0) {//经销商
            qFilter = qFilter.and("rm_rcd_rc_result_biz.rm_dealer", "in", rmFilterDealerCList);
        }
        if (rmFilterClientCList.size() != 0) {//客户
            qFilter = qFilter.and("rm_rcd_rc_result_biz.rm_customer", "in", rmFilterClientCList);
        }
        if (rmMaterialCList.size() != 0) {//物料
            qFilter = qFilter.and("rm_rcd_rc_result_biz.rm_material", "in", rmMaterialCList);
        }
        return qFilter;
    }

    /**
     * 获取查询字段
     */
    private String getQueryFields(List<String> fields) {
        // The loop keeps only requested names that are fields of rm_rcd_rc_result with a parent;
        // any other names produce nothing, which is why "id" is added after the loop. For example,
        // rm_material on rm_rcd_rc_result_biz yields "rm_rcd_rc_result_biz.rm_material as
        // rm_material" plus "rm_rcd_rc_result_biz.id as entity". Because the results go into a
        // set, that id alias appears once however many fields come from the same entry.
        MainEntityType billType = RMEntityHelper.getEntityType("rm_rcd_rc_result");
        Map<String, IDataEntityProperty> allFields = billType.getAllFields();
        Set<String> resultSet = new HashSet<>();
        for (String field : allFields.keySet()) {
            if (!fields.contains(field)) { //不需要的字段直接跳过
                continue;
            }

            if (allFields.get(field).getParent() == null) {
                continue;
            }

            String entity = allFields.get(field).getParent().getName();//获取父实体名称

            if (!"rm_rcd_rc_result".equals(entity)) { //父实体不是主实体,需要设置别名,后续使用
                resultSet.add(entity + "." + field + " as " + field);
                resultSet.add(entity + ".id as entity"); //来源单据分录id
            } else {
                resultSet.add(field);
            }
        }
        resultSet.add("id");//单据id
        return String.join(",", resultSet); //最终用,分割
    }

    /**
     * 获取主查询数据集
     */
    private DataSet getDataSet() {
        //1. 根据字段Map,获取主实体要查询的字段
        //截取wizardFieldsMap的Values的所有值,封装成List集合,这些就是要查询的字段
        List<String> list = new ArrayList<>(wizardFieldsMap.values());
        // This produces the comma-separated select list for queryDataSet; its order follows the
        // HashSet.
        String queryFields = getQueryFields(list); //拼接字段 如：仓库为：a.number as warehnumber,a.id

        //2.获取过滤条件
        QFilter qFilter = getFilter();

        //3. 上面条件都拼好了,开始查询
        DataSet dataSet = RMAlgoQuery.queryDataSet("rm_rcd_rc_result", queryFields, qFilter.toArray(), null);

        // With no matches, the writer refreshes the view without adding rows and null is returned,
        // so writeImportForm writes nothing.
        if (dataSet.isEmpty()) {//DataSet为空时
            IFormView view = getView();
            FormEntryFastWriter entryFastWriter = FormEntryFastWriter.create(view, "rm_rcd_wizard_entry");
            entryFastWriter.updateView();
            getView().showTipNotification("查询结果为空！");
            return null;
        }

        /**
         * 计算rm_the_apply_rc 最终结果,按rm_business_list分组求和
         */
        //获取后续流程,返利计算-系统计算结果引用表的rm_business_list值
        String qFilterIdField = "rm_rcd_rc_result_record.rm_business_list"; //与下面的queryApplyFields字段结合使用,查询条件
        //后续申请类型为退货B时,申请额取负值后再汇总
        String queryApplyFields = "rm_rcd_rc_result_record.rm_business_list as rm_business_list ," +
                "rm_rcd_rc_result_record.rm_type as rm_type," +
                "rm_rcd_rc_result_record.id as rm_rcd_rc_result_record_id," +
                "rm_rcd_rc_result_record.rm_the_apply_rc as rm_the_apply_rc"; //查询的字段
        //按每批400000个id分批查询
        DataSet dataSetApplyLog = getResultLogData(dataSet.copy(), qFilterIdField, queryApplyFields);
        // Records of type B are negated before summing. For example, 100 with type A and 30 with
        // type B for one entry sum to 70.
        dataSetApplyLog = dataSetApplyLog.updateField("rm_the_apply_rc",
                "case when rm_type = 'B' then  rm_the_apply_rc * -1 else rm_the_apply_rc end");
        // The result holds one row per rm_business_list with the net applied amount.
        dataSetApplyLog = dataSetApplyLog.groupBy(new String[]{"rm_business_list"}).sum("rm_the_apply_rc").finish();
        /**
         * 取最终的申请额
         */
        RowMeta rowMeta = dataSet.getRowMeta();
        // The left join keeps every result row and matches its entry id against rm_business_list.
        // Rows with no records get a null amount, which the next step sets to 0.
        dataSet = dataSet.leftJoin(dataSetApplyLog).on("entity", "rm_business_list").
                select(
                        rowMeta.getFieldNames(),
                        new String[]{"rm_business_list", "rm_the_apply_rc"}).finish();
        //将最终 rm_the_apply_rc  值为null的 重置为0
        dataSet = dataSet.updateField("rm_the_apply_rc",
                "case when rm_the_apply_rc = null then 0 else rm_the_apply_rc end  as rm_the_apply_rc");

        // Rows are sorted by rm_biz_date, so the entry lists them in date order.
        dataSet = dataSet.orderBy(new String[]{"rm_biz_date"});
        return dataSet;
    }

    /**
     * 获取返利计算结果的申请记录,按每批400000个id分批查询后合并
     */
    private DataSet getResultLogData(DataSet dataSet, String qFilterIdField, String queryApplyFields) {
        // Entry ids are collected into a set, so duplicates count once. Each time the set reaches
        // 400000 a filter is built and the set is cleared, and whatever remains after the loop
        // becomes the last filter.
        HashSet<Long> entryIds = new HashSet<>();
        List<QFilter> qFilterList = new ArrayList<>();
        for (Row row : dataSet) {
            entryIds.add(row.getLong("entity"));
            if (entryIds.size() == 400000) {
                QFilter batchFilter = new QFilter(qFilterIdField, "in", entryIds);
                qFilterList.add(batchFilter);
                entryIds.clear();
            }
        }
        if (entryIds.size() != 0) {
            QFilter batchFilter = new QFilter(qFilterIdField, "in", entryIds);
            qFilterList.add(batchFilter);
        }

        //初始化数据集
        QFilter qFilterInit = new QFilter("id", "=", 0);
        DataSet applyLog = RMAlgoQuery.queryDataSet("rm_rcd_rc_result", queryApplyFields, qFilterInit.toArray(), null);

        //根据上面搜集的相关id循环查询关联数据集,合并数据集
        //去循环组装好的查询条件
        for (QFilter filter : qFilterList) {
            DataSet batchApplyLog = RMAlgoQuery.queryDataSet("rm_rcd_rc_result", queryApplyFields, filter.toArray(), null);
            // Each batch's rows are appended to the running result.
            applyLog = applyLog.union(batchApplyLog);
        }
        return applyLog;
    }

    /**
     * 查询数据集赋值给向导分录
     */
    private void writeImportForm() {
        DataSet dataSet = getDataSet();


        //获取销售办事处的下拉
        if (company != null && salesTeam != null && office == null) {
            QFilter filter = new QFilter("yrpg_sales_team", "=", salesTeam);
            filter.and("yrpg_if_defined", "=", true);//公司默认字段
            filter.and("yrpg_company_office.yrpg_company", "=", company);//省公司
            DataSet yrpgCompanyOffice = RMAlgoQuery.queryDataSet("rm_rcd_config",
                    "yrpg_company_office.yrpg_office as yrpg_office",
                    filter.toArray(), null);

            if (!yrpgCompanyOffice.isEmpty()) {
                office = yrpgCompanyOffice.next().getLong("yrpg_office");
                if (dataSet != null) {
                    // Every row's yrpg_rm_offer is replaced with the looked-up office id as a Long
                    // constant.
                    dataSet = dataSet.updateField("yrpg_rm_offer", "Long(" + office.toString() + ")");
                }

            }
        }

        if (dataSet != null) {
            IFormView view = getView();
            FormEntryFastWriter entryFastWriter = FormEntryFastWriter.create(view, "rm_rcd_wizard_entry");
            //rm_the_apply_rc(本次返利申请) 等于 rm_cope_rc 合理返利额的字段不拉下来
            int findCount = 0;
            for (Row row : dataSet) {
                //筛选
                if (row.getBigDecimal("rm_the_apply_rc").compareTo(row.getBigDecimal("rm_cope_rc")) == 0) {//完成返利申请
                    continue;
                }
                //转换row为JSONObject对象
                JSONObject jsonObject = newCreateRow(row);
                //添加数据集到分录对象里所以该方法仅仅是添加到分录中，并不包括其他字段。 行操作与添加数据为不同类型操作！
                entryFastWriter.addRow(jsonObject);
                findCount++;
            }
            // Every row was skipped as fully applied, so the view is refreshed without rows and
            // the empty-result notice is shown.
            if (findCount == 0) {//内存中无数据
                //刷新界面
                entryFastWriter.updateView();
                getView().showTipNotification("查询结果为空！");
                return;
            }
            //创建新行（分录）
            entryFastWriter.batchCreateNewEntryRow();
            //刷新界面 这一步才会将分录数据给显示出来
            entryFastWriter.updateView();

            //执行完折叠起查询条件区域
            Container rmScreeningCondition = getView().getControl("rm_screening_condition");
            // The filter area is collapsed only when at least one row was written.
            rmScreeningCondition.setCollapse(true);
        }
    }

    /**
     * 组装数据集为申请单数据
     */
    private JSONObject newCreateRow(Row data) {
        //返利额计算
        BigDecimal aftApplyRc = data.getBigDecimal("rm_the_apply_rc");//本次返利申请额,业务中间表中的值
        BigDecimal rmCopeRc = data.getBigDecimal("rm_cope_rc"); //合理返利额
        if (rmCopeRc == null) {
            rmCopeRc = BigDecimal.ZERO;
        }
        // For example, rm_cope_rc 500 with 300 already applied gives 200. A null rm_cope_rc counts
        // as 0.
        BigDecimal unAftApplyRc = rmCopeRc.subtract(aftApplyRc);//未被后续申请单使用的返利额=合理返利额-本次返利申请额
        JSONObject rowJson = new JSONObject();

        for (String field : wizardFieldsMap.keySet()) {
            // Both this key and rm_the_apply_rc receive the remaining amount, so the new
            // application defaults to everything not yet applied.
            if ("rm_unaftapplyrc".equals(field)) { //单独处理的两个字段
                rowJson.put(field, unAftApplyRc);
            } else if ("rm_the_apply_rc".equals(field)) {
                rowJson.put(field, unAftApplyRc);
            } else { //其他的正常放值
                // All other keys copy the column named by the map value, for example
                // rm_account_org from "org".
                rowJson.put(field, data.get(wizardFieldsMap.get(field)));
            }
        }

        return rowJson;
    }

}
