// Stand-in for the platform's entity type contract: name, table alias, db route and properties of a record type
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
	String getName();

	String getAlias();

	String getDBRouteKey();

	DataEntityPropertyCollection getProperties();
}
