package yrpg.gmscm.rc.rcd.tools;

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

public class GetFieldsHelper {
    /**
     *
     * @param billName 表名
     * @param includeFields 字段包含
     * @param excludeFields 字段排除
     * @param isFormat 是否只返回字段名
     * @return
     */
    private static Set<String> getFieldsCore(String billName, List<String> includeFields,List<String> excludeFields,boolean isFormat) {
        // With a non-empty include list the entity names in it are kept, and skipListed becomes
        // false. Otherwise the exclude list is used as the skip list of entities, and skipListed
        // stays true.
        List<String> entityNames = new ArrayList<>();
        boolean  skipListed = true;
        if (includeFields.size() !=0 ){
            skipListed = false;
            entityNames.addAll(includeFields);
        }else {
            entityNames.addAll(excludeFields);
        }
        MainEntityType billType = RMEntityHelper.getEntityType(billName);
        Map<String, IDataEntityProperty> allFields = billType.getAllFields();
        // 返回缓存map,后期进行修改该字段值会同步修改回所有引用地址
        Set<String> resultSet = new HashSet<>();
        for (String field : allFields.keySet()) {
            // 跳过字段为基础排除项
            if (excludeFields.contains(field) || allFields.get(field).getParent()==null){
                continue;
            }
            // 获取字段所属的实体编号
            String entity = allFields.get(field).getParent().getName();
            // When skipListed is true, a field is skipped if its entity is in the list. When
            // skipListed is false, a field is skipped if its entity is not in the list.
            if (entityNames.contains(entity) == skipListed){
                continue;
            }
            if (isFormat){
                resultSet.add(field);
            }else {
                if (!entity.equals(billName)){
                    // Fields from child entities are aliased back to their bare name, and the
                    // entity's id is added so the rows can be told apart. Using a set removes the
                    // duplicate ids.
                    resultSet.add(entity + "." + field + " as " + field);
                    resultSet.add(entity+".id");
                }else {
                    resultSet.add(field);
                }
            }
        }
        return  resultSet;
    }

    /**
     * 获取主表的字段,并写成字符串
     * @param billName
     * @param skipName
     * @param skipField
     * @return
     */
    public static String getFieldsSkipEntityFields(String billName,List<String> skipName,List<String> skipField) {
        // This mutates the caller's skipField list, so skip names build up if the same list is
        // passed again.
        skipField.addAll(skipName);
        Set<String> fieldsCore = getFieldsCore(billName, Lists.newArrayList(), skipField,false);
        return String.join(",", fieldsCore);
    }

    /**
     * 获取指定分录的字段列表
     * @param billName
     * @param entryName
     * @return
     */
    public static List<String> getFieldsSkipEntityFieldList(String billName,String entryName) {
        Set<String> fieldsCore = getFieldsCore(billName, Lists.newArrayList(entryName),Lists.newArrayList(),true);
        return Lists.newArrayList(fieldsCore);
    }

    /**
     * 获取排除主表的字段,并写成字符串，可带上分录的字段
     * @param billName
     * @param skipName
     * @return
     */
    public static String getFieldsSkipEntity(String billName,List<String> skipName) {
        return  getFieldsSkipEntityFields(billName,skipName,Lists.newArrayList());
    }

    /**
     * 获取主表的所有字段
     * @param billName
     * @return
     */
    public static String getAllFields(String billName) {
        return getFieldsSkipEntity(billName,new ArrayList<>());
    }

    private static String getAllFields(String billName,String entryName,boolean onlyEntry) {
        Set<String> fieldsCore ;
        if (onlyEntry){
            fieldsCore = getFieldsCore(billName, Lists.newArrayList(entryName), Lists.newArrayList(),false);
        }else {
            fieldsCore = getFieldsCore(billName, Lists.newArrayList(), Lists.newArrayList(entryName),false);
        }
        return String.join(",", fieldsCore);
    }

    public static String getSpecifyEntry(String billName,String entryName) {
        return getAllFields(billName,entryName,true);
    }

    public static String getSpaceEntry(String billName,String entryName) {
        return getAllFields(billName,entryName,false);
    }


    /**
     * 获取字段列表，排除指定的实体和字段
     * @param billName
     * @param skipName
     * @return
     */
    public static List<String> getAllFieldsList(String billName,List<String> skipName) {
        Set<String> fieldsCore = getFieldsCore(billName, Lists.newArrayList(),skipName,true);
        return Lists.newArrayList(fieldsCore);
    }

    public static List<String> getAllFieldsList(String billName) {
        return  getAllFieldsList(billName,Lists.newArrayList());
    }

    public static String getBillNo(DynamicObject newDy) {
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(newDy.getDataEntityType().getName(),
                newDy,
                null);
        return CodeRuleServiceHelper.getNumber(codeRule,newDy);
    }
}
