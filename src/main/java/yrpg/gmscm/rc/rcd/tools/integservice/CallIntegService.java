package yrpg.gmscm.rc.rcd.tools.integservice;

import java.util.List;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 调用Integrated系统服务.
 */
public class CallIntegService {

    /**
     * 调用(IscFlowService)插件.
     *
     * @param flowNumber 流程编号.
     * @param inputs     输入参数集合.
     * @return Object 返回值.
     */
    public static Object callIntegrated(String flowNumber, List<Object> inputs) {
        return DispatchServiceHelper.invokeBizService("isc", "iscb",
                "IscFlowService", "execute", new Object[]{flowNumber, inputs});
    }
}
