// Stand-in for the host platform's filler of the base data that new objects refer to.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {

    void fillReferenceData(Object[] objects, IDataEntityType type);
}
