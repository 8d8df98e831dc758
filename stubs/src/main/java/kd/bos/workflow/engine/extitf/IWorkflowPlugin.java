// Stand-in for the host platform's workflow plug-in: the participants of a workflow node.
package kd.bos.workflow.engine.extitf;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.api.AgentExecution;

public interface IWorkflowPlugin {

    /** The user ids of the node's participants; none unless the plug-in says. */
    default List<Long> calcUserIds(AgentExecution execution) {
        return new ArrayList<>();
    }
}
