// Stand-in for the host platform's workflow execution: the bill a process runs for, the node
// (task) it stands at and the parameters the node gives its plug-in.
package kd.bos.workflow.api;

import java.util.Map;

public class AgentExecution {

    private final String businessKey;
    private final String entityNumber;
    private final Task currentTask;
    private final Map<String, Object> params;

    public AgentExecution(String businessKey, String entityNumber, String taskName, Map<String, Object> params) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
        this.currentTask = new Task(taskName);
        this.params = params;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Task getCurrentTask() {
        return currentTask;
    }

    public Map<String, Object> getCurrentWFPluginParams() {
        return params;
    }

    /** The node the process stands at. */
    public static class Task {

        private final String name;

        Task(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
