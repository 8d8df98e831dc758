/*
 * Maps fixed service names to implementation class names and returns the container's singleton
 * instance of the mapped class.
 */
package yrpg.gmscm.rc.rcd.tools;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ServiceFactory {
    private static Log log = LogFactory.getLog(ServiceFactory.class);

    //创建一个Map集合来存储服务
    private static Map<String, String> serviceMap = new HashMap<>();
    //在静态初始化块中为map集合赋值
    static {
        // Only these two names are registered, and they are filled once when the class loads.
        serviceMap.put("RuleInfoService", "yrpg.gmscm.rc.rcd.apply.integservice.RuleInfoIntegService");
        serviceMap.put("UpdateIntegService","yrpg.gmscm.rc.rcd.apply.integservice.UpdateInvoiceAmountIntegService");
    }
    //创建一个静态方法获取传入参数服务名对应的服务的实现类实例并返回
    public static Object getService(String serviceName) {
        // An unknown name is only logged; the method still goes on to the lookup below.
        if(!serviceMap.containsKey(serviceName)) {
            log.info("不存在服务{}", serviceName);
        }
        log.info("服务流程工厂类:{}", serviceName);
        String classname = serviceMap.get(serviceName);
        // The container keeps one instance per class name, so repeated calls share the same
        // object.
        return TypesContainer.getOrRegisterSingletonInstance(classname);
    }
}
