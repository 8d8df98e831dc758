// Stand-in for the host platform's event args of operation plug-ins when the operation's transaction is rolled back.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class RollbackOperationArgs extends OperationArgs {

    public RollbackOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
