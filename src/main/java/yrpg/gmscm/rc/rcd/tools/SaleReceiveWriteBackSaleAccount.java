/*
 * Event plugin that parses the source of each entity event as a JSON array and forwards it to the
 * CallBackWriteRebateBudgetPush integration.
 */
package yrpg.gmscm.rc.rcd.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;

import yrpg.gmscm.rc.rcd.apply.integservice.CallIntegService;

public class SaleReceiveWriteBackSaleAccount implements IEventServicePlugin {

    @Override
    public Object handleEvent(KDBizEvent evt) {
        // Other event types get the interface's default result unchanged.
        Object defaultResult = IEventServicePlugin.super.handleEvent(evt);
        // 仅处理实体事件
        if(evt instanceof EntityEvent) {
            String source = evt.getSource();
            JSONArray array = JSON.parseArray(source);
            // The parsed array is wrapped as the single element of the argument list, so the
            // service receives one array rather than its items.
            List list =new ArrayList();
            list.add(array);
            CallIntegService.callIntegrated("CallBackWriteRebateBudgetPush",list);
        }
        return defaultResult;
    }
}
