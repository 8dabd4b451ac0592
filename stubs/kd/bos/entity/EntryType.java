// Stand-in for the platform's entry type: the row type of an entry (a collection inside a record)
package kd.bos.entity;

public class EntryType extends EntityType {
	private static final long serialVersionUID = 1L;

	public EntryType(String name) {
		super(name);
	}
}
