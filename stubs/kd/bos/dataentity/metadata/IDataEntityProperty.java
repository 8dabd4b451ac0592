// Stand-in for the platform's entity property contract: a named, typed field of a record type
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();

	String getAlias();

	Class<?> getPropertyType();

	IDataEntityType getParent();

	Object getValue(Object entity);

	void setValue(Object entity, Object value);
}
