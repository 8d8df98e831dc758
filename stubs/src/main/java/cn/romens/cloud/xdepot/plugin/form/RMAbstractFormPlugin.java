// Stand-in for the vendor framework's form plug-in base: the host's form plug-in.
package cn.romens.cloud.xdepot.plugin.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class RMAbstractFormPlugin extends AbstractFormPlugin {
}
