/*
 * Forwards a flow number and its input list to the platform dispatch service, which runs that
 * integration flow and returns its raw result.
 */
package yrpg.gmscm.rc.rcd.apply.integservice;

import java.util.List;

import kd.bos.servicehelper.DispatchServiceHelper;

public class CallIntegService {

    /*
    * 调用金蝶标准集成服务
    * 该方法用于随各业务流程调用
    * */
    public static Object callIntegrated(String flowNumber, List<Object> inputs){

        return DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService",
                "execute", new Object[] { flowNumber, inputs });
    }

}
