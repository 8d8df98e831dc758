// Stand-in for the vendor framework's operation plug-in base: the host's operation plug-in.
package cn.romens.cloud.xdepot.plugin.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class RMAbstractOperationServicePlugIn extends AbstractOperationServicePlugIn {
}
