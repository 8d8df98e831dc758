// Stand-in for the host platform's operation service: runs a bill operation registered in the
// entity's metadata ("operations": key -> its plug-ins in order, or {kind, plugins}) through its
// plug-ins' events, its validators and its own work: save (a blank number from the code rule),
// submit (status B), unsubmit (A), audit (C, auditor and audit date), unaudit (A), delete, or
// nothing for a custom key.
package kd.bos.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public final class Operations {

    /** The host's own operations, each doing its work after its plug-ins and validators. */
    static final List<String> KINDS = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete");

    private Operations() {
    }

    /** Runs an operation on the stored bills with these ids. */
    public static OperationResult run(String entity, String operationKey, Object[] ids, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject bill = Store.find(entity, id);
            if (bill == null) {
                throw new KDBizException("单据 " + id + " 不存在");
            }
            bills.add(bill);
        }
        return run(entity, operationKey, bills.toArray(new DynamicObject[0]), option);
    }

    /** Runs an operation on these bills as they are held (a form's data, or objects made by code). */
    public static OperationResult run(String entity, String operationKey, DynamicObject[] bills, OperateOption option) {
        Object def = operation(entity, operationKey);
        String kind = kind(def, operationKey);
        JSONArray classes = def instanceof JSONObject ? ((JSONObject) def).getJSONArray("plugins") : (JSONArray) def;
        OperationResult result = new OperationResult();
        OperateOption opt = option == null ? OperateOption.create() : option;
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (Object name : classes == null ? new JSONArray() : classes) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) newInstance((String) name);
            plugin.prepare(result, opt);
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        if (!"delete".equals(kind)) {
            // New rows get their ids now, so that rows can be told apart; a new bill's own id
            // comes with its save.
            for (DynamicObject bill : bills) {
                for (DynamicProperty p : bill.getDataEntityType().getProperties().values()) {
                    if (p.isCollection()) {
                        bill.getDynamicObjectCollection(p.getName()).forEach(Store::assignIds);
                    }
                }
            }
        }

        List<AbstractValidator> validators = new ArrayList<>();
        AddValidatorsEventArgs add = new AddValidatorsEventArgs(validators);
        plugins.forEach(p -> p.onAddValidators(add));
        ExtendedDataEntity[] extended = Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        Set<Object> refused = new HashSet<>();
        for (AbstractValidator validator : new ArrayList<>(validators)) {
            validator.prepare(extended, opt);
            try {
                validator.validate();
            } catch (RuntimeException e) {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(null, message(e)));
                return result;
            }
            result.getAllErrorOrValidateInfo().addAll(validator.getValidateResult().getAllErrorInfo());
            validator.getFalseDataEntities().forEach(e -> refused.add(e.getDataEntity()));
        }
        DynamicObject[] valid = Arrays.stream(bills).filter(b -> !refused.contains(b)).toArray(DynamicObject[]::new);
        if (valid.length == 0) {
            return result;
        }
        Arrays.stream(valid).forEach(b -> result.getSuccessPkIds().add(b.getPkValue()));

        try {
            plugins.forEach(p -> p.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, valid)));
        } catch (RuntimeException e) {
            result.getSuccessPkIds().clear();
            result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(null, message(e)));
            return result;
        }
        Store.begin();
        try {
            plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, valid)));
            work((MainEntityType) valid[0].getDataEntityType(), kind, valid);
            plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(operationKey, valid)));
        } catch (RuntimeException e) {
            Store.markRollback();
            Store.end();
            plugins.forEach(p -> p.rollbackOperation(new RollbackOperationArgs(operationKey, valid)));
            result.getSuccessPkIds().clear();
            result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(null, message(e)));
            return result;
        }
        Store.end();
        result.getSuccessPkIds().clear();
        Arrays.stream(valid).forEach(b -> result.getSuccessPkIds().add(b.getPkValue()));
        try {
            plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, valid)));
        } catch (RuntimeException e) {
            result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(null, message(e)));
        }
        return result;
    }

    /**
     * The kind of a registered operation: given as a text or {"kind": ..}, else the key for the
     * host's own operations, else custom (only its plug-ins run).
     */
    public static String kind(Object def, String operationKey) {
        if (def instanceof String) {
            return (String) def;
        }
        if (def instanceof JSONObject && ((JSONObject) def).containsKey("kind")) {
            return ((JSONObject) def).getString("kind");
        }
        return KINDS.contains(operationKey) ? operationKey : "custom";
    }

    /** The registration of an operation in the entity's metadata. */
    public static Object operation(String entity, String operationKey) {
        JSONObject operations = Meta.entity(entity).getDesign().getJSONObject("operations");
        Object def = operations == null ? null : operations.get(operationKey);
        if (def == null) {
            throw new KDBizException("实体 " + entity + " 没有操作 " + operationKey);
        }
        return def;
    }

    private static void work(MainEntityType type, String kind, DynamicObject[] bills) {
        if ("delete".equals(kind)) {
            Store.delete(type, Arrays.stream(bills).map(DynamicObject::getPkValue).toList());
            return;
        }
        if ("custom".equals(kind)) {
            return;
        }
        String prefix = type.getDesign().getString("codeRule");
        for (DynamicObject bill : bills) {
            if (prefix != null && bill.containsProperty("billno") && bill.getString("billno").isBlank()) {
                bill.set("billno", Store.nextNumber(type.getName(), prefix));
            }
            if (bill.containsProperty("billstatus")) {
                String status = "submit".equals(kind) ? "B" : "audit".equals(kind) ? "C"
                        : "save".equals(kind) && !bill.getString("billstatus").isBlank() ? bill.getString("billstatus") : "A";
                bill.set("billstatus", status);
            }
            boolean audit = "audit".equals(kind);
            if (audit || "unaudit".equals(kind)) {
                if (bill.containsProperty("auditor")) {
                    bill.set("auditor", audit ? RequestContext.get().getCurrUserId() : null);
                }
                if (bill.containsProperty("auditdate")) {
                    bill.set("auditdate", audit ? new Date() : null);
                }
            }
            Store.save(bill);
        }
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("无法创建插件 " + className, e);
        }
    }

    /** What the user is told of an exception: its message, or its type when it has none. */
    public static String message(Throwable e) {
        return e instanceof KDBizException || e.getMessage() != null && !(e instanceof NullPointerException)
                ? e.getMessage() : e.toString();
    }
}
