// Stand-in for the platform's reference-data filler: fills the base-data fields of records
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {
	void fillReferenceData(Object[] dataEntities, IDataEntityType type);
}
