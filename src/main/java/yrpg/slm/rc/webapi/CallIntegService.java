/*
 * Forwards a call to the isc application's IscFlowService.execute through DispatchServiceHelper,
 * passing the flow number and its input list, and returns the service's result unchanged.
 */
package yrpg.slm.rc.webapi;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class CallIntegService {
    private static Log logger = LogFactory.getLog(CallIntegService.class);
    public static Object callIntegrated(String flowNumber, List<Object> inputs){
        return DispatchServiceHelper.invokeBizService("isc",
                "iscb",
                "IscFlowService",
                "execute",
                new Object[] {flowNumber,inputs});
    }

}
