// Stand-in for the platform's entity property contract: a named, typed field of a record type
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();

	Class<?> getPropertyType();

	IDataEntityType getParent();
}
