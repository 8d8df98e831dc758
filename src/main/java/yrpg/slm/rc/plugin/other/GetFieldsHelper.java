package yrpg.slm.rc.plugin.other;

import cn.romens.cloud.xdepot.entity.base.RMEntityHelper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/*
 * 获取指定单据上的所有字段相关信息 包括分录 字段加上实体名称，自定义字段为自己的表名，指定以外的分录 去掉直接，不需指定的字段为实体名,自定义字段为自己的表名
 */
public class GetFieldsHelper {
    /*
     * billName 单据标识 includeFields 包含字段（分录） excludeField 排除字段（分录)
     * isFormat 格式化输出字段,实体名的字段指定实体名 return Set<String> 结果
     */
    private static Set<String> getFieldsCore(String billName, List<String> includeFields, List<String> excludeFields, boolean isFormat) {
        List<String> entityNames = new ArrayList<String>();
        boolean skipListed = true;
        // A non-empty include list switches to include mode, and the exclude list is then only
        // checked by field name.
        if (includeFields.size() != 0) {
            // 有值 指定包含
            skipListed = false;
            entityNames.addAll(includeFields);
        } else {
            // 指定排除
            entityNames.addAll(excludeFields);
        }
        MainEntityType billType = RMEntityHelper.getEntityType(billName);
        // 获取所有属性
        Map<String, IDataEntityProperty> allFields = billType.getAllFields();
        Set<String> resultSet = new HashSet<String>();
        for (String field : allFields.keySet()) {
            // 跳过排除的字段
            if(excludeFields.contains(field)){
                continue;
            }
            if (allFields.get(field).getParent() == null) {
                // 无所属实体
                continue;
            }
            String entity = allFields.get(field).getParent().getName();
            // skipListed is true in exclude mode, so a field is skipped when its entity is listed; in
            // include mode it is skipped when its entity is not listed. Example: include ["entry"]
            // keeps only fields whose parent is "entry".
            if (entityNames.contains(entity) == skipListed) {
                // skipListed false 不在指定排除范围 在指定包含范围
                continue;
            }
            if (isFormat) {
                resultSet.add(field);
            } else {
                // Fields of another entity become "entity.field as field", plus that entity's id,
                // so one comma-joined string can serve as a query field list; main-entity fields
                // stay bare.
                if (!entity.equals(billName)) {
                    // 不同实体
                    resultSet.add(entity + "." + field + " as " + field);
                    // Added once per child entity only because the result is a set.
                    resultSet.add(entity + ".id");
                } else {
                    resultSet.add(field);
                }
            }
        }
        return resultSet;
    }

    /**
     * 获得所有字段包括子实体 排除分录字段
     *
     * @param billName  单据标识
     * @param skipName  过滤字段,子实体，多个
     * @param skipField 过滤字段，主实体多个
     * @return 字符串集合 用逗号隔开
     */
    public static String getFieldsSkipEntityFields(String billName, List<String> skipName, List<String> skipField) {
        // This changes the caller's skipField list by appending skipName; pass a mutable list that
        // may be altered.
        skipField.addAll(skipName);
        Set<String> fieldsCore = getFieldsCore(billName, Lists.newArrayList(), skipField, false);
        return String.join(",", fieldsCore);
    }

    /***
     * 获取指定实体的字段 集合主实体和子实体 去掉联查 billname+entity
     *
     * @param billName 单据标识
     * @param entryName 实体标识
     * @return 字段集合
     */
    public static List<String> getFieldsSkipEntityFieldList(String billName, String entryName) {
        // 获取并格式化字段
        Set<String> fieldsCore = getFieldsCore(billName, Lists.newArrayList(entryName), Lists.newArrayList(), true);
        // The order comes from a HashSet and is not stable.
        return Lists.newArrayList(fieldsCore);
    }

    /**
     * 获得所有字段包括子实体 排除分录
     *
     * @param billName 单据标识
     * @param skipName 过滤分录集合
     * @return set集合转换字符串
     */
    public static String getFieldsSkipEntity(String billName, List<String> skipName) {
        return getFieldsSkipEntityFields(billName, skipName, Lists.newArrayList());
    }

    /**
     * 获得所有字段包括子实体
     *
     * @param billName 单据标识
     * @return set集合转换字符串
     */
    public static String getAllFields(String billName) {
        // With an empty skip list, every field that has a parent entity is returned.
        return getFieldsSkipEntity(billName, new ArrayList<String>());
    }

    /*
     * 获取字段返回字符串
     */
    private static String getAllFields(String billName, String entryName, boolean onlyEntry) {
        Set<String> fieldsCore;
        if (onlyEntry) {
            // 在加在包含
            fieldsCore = getFieldsCore(billName, Lists.newArrayList(entryName), Lists.newArrayList(), false);
        } else {
            // 在减再排除
            fieldsCore = getFieldsCore(billName, Lists.newArrayList(), Lists.newArrayList(entryName), false);
        }

        return String.join(",", fieldsCore);
    }

    /**
     * 获取指定分录集合
     *
     * @param billName  单据标识
     * @param entryName 分录名称
     * @return 逗号隔开的字段
     */
    public static String getSpecifyEntry(String billName, String entryName) {
        return getAllFields(billName, entryName, true);
    }

    /**
     * 获取指定分录集合以外的分录集合
     *
     * @param billName  单据名称
     * @param entryName 分录名称
     * @return 逗号隔开的字段
     */
    public static String getSpaceEntry(String billName, String entryName) {
        return getAllFields(billName, entryName, false);
    }

    /**
     * 获取查询子实体所有字段,去掉字段
     *
     * @param billName 单据标识
     * @param skipName 跳过字段
     * @return 字段集合
     */
    public static List<String> getAllFieldsList(String billName, List<String> skipName) {
        Set<String> fieldsCore = getFieldsCore(billName, Lists.newArrayList(), skipName, true);
        return Lists.newArrayList(fieldsCore);
    }

    /**
     * 获取查询子实体所有字段
     *
     * @param billName 单据标识
     * @return 字段集合
     */
    public static List<String> getAllFieldsList(String billName) {
        return getAllFieldsList(billName, Lists.newArrayList());
    }


    /**
     * 获取编码
     *
     * @param newDy dy
     * @return 单据编码
     */
    public static String getBillNo(DynamicObject newDy) {
        // The code rule is looked up by the object's entity name and resolved against its current
        // values, so fields the rule reads should be set first.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(newDy.getDataEntityType().getName(), newDy, null);
        return CodeRuleServiceHelper.getNumber(codeRule, newDy);
    }


}
