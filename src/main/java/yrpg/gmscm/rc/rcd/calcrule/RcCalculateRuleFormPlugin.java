/*
 * Checks and converts a rebate calculation formula before the form is saved or submitted, and
 * keeps the formula's data source in step with the chosen rebate type. On save or submit,
 * beforeDoOperation splits the typed formula into names and looks each name up in the formula rows
 * of the selected data source. It then rewrites the formula with the rows' field tags and collects
 * their agreement fields. propertyChanged fills in the data source from the rebate type, and
 * beforeDoOperation needs that data source.
 */
package yrpg.gmscm.rc.rcd.calcrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RcCalculateRuleFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate opt = (FormOperate) args.getSource();
        String operateKey = opt.getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            DynamicObject dataSource = (DynamicObject) getModel().getValue("rm_rc_config_biz_info");
            String formula = (String) getModel().getValue("rm_formula");
            // Without a data source or a formula there is nothing to resolve, so the operation is
            // cancelled with no message.
            if (dataSource == null || formula == null) {
                args.setCancel(true);
                return;
            }
            //解析公式里面的字段
            String[] formulaField = formula.split("[-+/*()]");
            // 去掉空字符串
            List<String> filteredList = new ArrayList<>(Arrays.asList(formulaField));
            // Adjacent operators or a leading bracket leave empty pieces: for "(A+B)*2" the split
            // gives "", "A", "B", "", "2", and this step leaves A, B and 2.
            filteredList.removeAll(Collections.singleton(""));
            String[] resultArray = filteredList.toArray(new String[0]);
            //根据字段名去业务条目内找对应的字段
            QFilter qFilterFormula = new QFilter("rm_rc_config_biz_info", "=", dataSource.getPkValue()).and("rm_formula_name", "in", formulaField);
            // Only formula rows of the chosen data source whose name matches a piece are loaded;
            // if two rows share a name, the later row's tag wins in the map.
            DynamicObject[] formulaData = BusinessDataServiceHelper.load("rm_rc_config_formula", "rm_formula_name,rm_field_tag,yrpg_agreement_field", qFilterFormula.toArray());
            Map<String, String> fieldMap = new HashMap<>();
            List<String> agreementFields = new ArrayList<>();
            for (DynamicObject row : formulaData) {
                String rmFormulaName = row.getString("rm_formula_name");
                String rmFieldTag = row.getString("rm_field_tag");
                String agreementField = row.getString("yrpg_agreement_field");
                fieldMap.put(rmFormulaName, rmFieldTag);
                // Agreement fields come from every loaded row, duplicates included, and are later
                // joined with commas.
                if (!agreementField.isEmpty()) {
                    agreementFields.add(agreementField);
                }
            }

            // 遍历替换原始字段
            for (String field : resultArray) {
                // Numeric literals such as 2 or 0.5 stay in the formula as they are; every other
                // piece must be a known name.
                if (!field.matches("-?\\d+(\\.\\d+)?")) {
                    if (!fieldMap.containsKey(field)) {
                        // An unknown name cancels the operation, so the stored formula and its
                        // converted form stay as they were.
                        getView().showTipNotification("未查找到对应字段！");
                        args.setCancel(true);
                        return;
                    }
                    // Every occurrence of the name as a whole token (between operators, brackets or
                    // the ends) becomes its field tag; a name inside a longer name or a tag stays.
                    formula = formula.replaceAll("(?<![^-+/*()])" + Pattern.quote(field) + "(?![^-+/*()])", Matcher.quoteReplacement(fieldMap.get(field)));
                }
            }
            // Worked: with A mapped to x and B to y, "(A+B)*2" is stored as "(x+y)*2", while
            // rm_formula keeps the text as typed.
            getModel().setValue("yrpg_agreement_field", String.join(",", agreementFields));
            getModel().setValue("rm_formula_field", formula);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("rm_rebate_type".equals(key)) {
            DynamicObject rmRebateType = (DynamicObject) getModel().getValue("rm_rebate_type");
            // Clearing the rebate type also clears the data source.
            if (rmRebateType == null) {
                getModel().setValue("rm_rc_config_biz_info", null);
                return;
            }
            // The full rebate type record is loaded to read its data source reference; if that
            // record is not found, the data source is cleared.
            DynamicObject rmRcRebateType = BusinessDataServiceHelper.loadSingle(rmRebateType.getPkValue(), "rm_rc_rebate_type");
            DynamicObject rmRcConfigBizInfo;
            if (rmRcRebateType == null) {
                rmRcConfigBizInfo = null;
            } else {
                rmRcConfigBizInfo = rmRcRebateType.getDynamicObject("rm_rc_config_biz_info");
            }
            getModel().setValue("rm_rc_config_biz_info", rmRcConfigBizInfo);
            this.getView().updateView();
        }
    }
}
