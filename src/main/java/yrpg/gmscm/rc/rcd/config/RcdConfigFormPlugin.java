/*
 * Lets users pick fields of the agreement apply bill in two entry grids and records a type code
 * for each pick. afterBindData fills the rm_field dropdown with the bill's header fields. It fills
 * the yrpg_entry_field dropdown with fields of the rm_rc_policyrecord_dtl entry, and each option
 * shows its Chinese display name. When either dropdown changes, propertyChanged finds the current
 * row of its grid and looks up the chosen key in the metadata of the matching entity. It passes
 * that to setFieldType, which writes a FieldTypeEnum key into the type column of the same row.
 */
package yrpg.gmscm.rc.rcd.config;

import cn.romens.cloud.xdepot.plugin.form.RMAbstractFormPlugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ModifierIdProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

import rm.fsdk.entity.RMEntityHelper;

import yrpg.gmscm.rc.rcd.enumerate.FieldTypeEnum;

public class RcdConfigFormPlugin extends RMAbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        // Both option lists are rebuilt each time data is bound, so they follow the entity
        // metadata as it stands when the form loads.
        JSONObject headFieldsMap = getHeadFieldsMap();
        JSONObject entryFieldsMap = getEntryFieldsMap();
        ComboEdit headField = this.getControl("rm_field");
        ComboEdit entryField = this.getControl("yrpg_entry_field");
        List<ComboItem> headData = new ArrayList<>();
        List<ComboItem> entryData = new ArrayList<>();
        for (String field : headFieldsMap.keySet()){
            // The field key becomes the stored option value and its zh_CN display name the label,
            // so the key that propertyChanged later reads matches a metadata key.
            headData.add(new ComboItem(new LocaleString(headFieldsMap.getString(field)),field));
        }
        for (String field : entryFieldsMap.keySet()){
            entryData.add(new ComboItem(new LocaleString(entryFieldsMap.getString(field)),field));
        }
        headField.setComboItems(headData);
        entryField.setComboItems(entryData);
    }

    /**
     * Maps each header field key of rm_rc_agreement_apply to its zh_CN display name; it differs
     * from getEntryFieldsMap only in which entity of the bill it reads.
     */
    private JSONObject getHeadFieldsMap() {
        JSONObject jsonObject = new JSONObject();
        MainEntityType rmRcAgreementApply = RMEntityHelper.getEntityType("rm_rc_agreement_apply");
        Map<String, EntityType> allEntities = rmRcAgreementApply.getAllEntities();
        EntityType headEntity = allEntities.get("rm_rc_agreement_apply");
        Map<String, IDataEntityProperty> fields = headEntity.getFields();
        for (String fieldName : fields.keySet()) {
            String fieldNameZhCn = fields.get(fieldName).getDisplayName().get("zh_CN");
            jsonObject.put(fieldName, fieldNameZhCn);
        }
        return jsonObject;
    }

    /**
     * Works like the header map but reads the rm_rc_policyrecord_dtl entry, whose keys feed
     * yrpg_entry_field.
     */
    private JSONObject getEntryFieldsMap() {
        JSONObject jsonObject = new JSONObject();
        MainEntityType rmRcAgreementApply = RMEntityHelper.getEntityType("rm_rc_agreement_apply");
        Map<String, EntityType> allEntities = rmRcAgreementApply.getAllEntities();
        EntityType entryEntity = allEntities.get("rm_rc_policyrecord_dtl");
        Map<String, IDataEntityProperty> fields = entryEntity.getFields();
        for (String fieldName : fields.keySet()) {
            String fieldNameZhCn = fields.get(fieldName).getDisplayName().get("zh_CN");
            jsonObject.put(fieldName, fieldNameZhCn);
        }
        return jsonObject;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("rm_field".equals(key)) {
            // The changed value is read from the current row of rm_check_entry, and the type is
            // written back to that same row.
            int rowIndex = getModel().getEntryCurrentRowIndex("rm_check_entry");
            String rmField = (String) getModel().getValue("rm_field", rowIndex);
            MainEntityType rmRcAgreementApply = RMEntityHelper.getEntityType("rm_rc_agreement_apply");
            Map<String, EntityType> allEntities = rmRcAgreementApply.getAllEntities();
            EntityType headEntity = allEntities.get("rm_rc_agreement_apply");
            Map<String, IDataEntityProperty> fields = headEntity.getFields();
            // Header field metadata is used because rm_field offers header fields.
            setFieldType(rowIndex, rmField, fields, "rm_field_type");
        }

        if ("yrpg_entry_field".equals(key)) {
            // yrpg_entry_field sits in yrpg_amg_entry and offers entry fields, so the lookup uses
            // the rm_rc_policyrecord_dtl metadata.
            int rowIndex = getModel().getEntryCurrentRowIndex("yrpg_amg_entry");
            String entryField = (String) getModel().getValue("yrpg_entry_field", rowIndex);
            MainEntityType rmRcAgreementApply = RMEntityHelper.getEntityType("rm_rc_agreement_apply");
            Map<String, EntityType> allEntities = rmRcAgreementApply.getAllEntities();
            EntityType entryEntity = allEntities.get("rm_rc_policyrecord_dtl");
            Map<String, IDataEntityProperty> fields = entryEntity.getFields();
            setFieldType(rowIndex, entryField, fields, "yrpg_field_type");
        }
    }

    // 按字段属性类型设置对应的字段类型，后面的判断会覆盖前面的结果
    private void setFieldType(int rowIndex, String fieldKey, Map<String, IDataEntityProperty> fields, String typeField) {
        // A key that is not in the map gives null, so no check matches and the type column keeps
        // its previous value.
        if (fields.get(fieldKey) instanceof OrgProp) {
            this.getModel().setValue(typeField, FieldTypeEnum.A.getKey(), rowIndex);
        }
        if (fields.get(fieldKey) instanceof BasedataProp) {
            this.getModel().setValue(typeField, FieldTypeEnum.A.getKey(), rowIndex);
        }
        // A CreateDateProp field is set to A here and then to B by the later CreateDateProp check,
        // so it ends as B.
        if (fields.get(fieldKey) instanceof CreateDateProp) {
            this.getModel().setValue(typeField, FieldTypeEnum.A.getKey(), rowIndex);
        }
        if (fields.get(fieldKey) instanceof ModifierIdProp) {
            this.getModel().setValue(typeField, FieldTypeEnum.A.getKey(), rowIndex);
        }
        if (fields.get(fieldKey) instanceof UserProp) {
            this.getModel().setValue(typeField, FieldTypeEnum.A.getKey(), rowIndex);
        }
        // Date and time properties map to B, unless a later check below also matches.
        if (fields.get(fieldKey) instanceof DateTimeProp) {
            this.getModel().setValue(typeField, FieldTypeEnum.B.getKey(), rowIndex);
        }
        if (fields.get(fieldKey) instanceof ModifyDateProp) {
            this.getModel().setValue(typeField, FieldTypeEnum.B.getKey(), rowIndex);
        }
        if (fields.get(fieldKey) instanceof CreateDateProp) {
            this.getModel().setValue(typeField, FieldTypeEnum.B.getKey(), rowIndex);
        }
        // Boolean properties map to E.
        if (fields.get(fieldKey) instanceof BooleanProp) {
            this.getModel().setValue(typeField, FieldTypeEnum.E.getKey(), rowIndex);
        }
        // Text-like properties, including bill status and multi-language text, map to C; as the
        // last checks, they win over any earlier match.
        if (fields.get(fieldKey) instanceof TextProp) {
            this.getModel().setValue(typeField, FieldTypeEnum.C.getKey(), rowIndex);
        }
        if (fields.get(fieldKey) instanceof TextAreaProp) {
            this.getModel().setValue(typeField, FieldTypeEnum.C.getKey(), rowIndex);
        }
        if (fields.get(fieldKey) instanceof BillStatusProp) {
            this.getModel().setValue(typeField, FieldTypeEnum.C.getKey(), rowIndex);
        }
        if (fields.get(fieldKey) instanceof MuliLangTextProp) {
            this.getModel().setValue(typeField, FieldTypeEnum.C.getKey(), rowIndex);
        }
    }
}
