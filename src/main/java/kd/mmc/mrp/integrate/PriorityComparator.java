/*
 * Orders PriorityStruct values by reversing the natural order of their getPriority results; a null
 * priority on the second argument throws.
 */
package kd.mmc.mrp.integrate;

import java.util.Comparator;

import kd.mmc.mrp.model.struct.PriorityStruct;

public class PriorityComparator implements Comparator<PriorityStruct> {
	@Override
	public int compare(PriorityStruct o1, PriorityStruct o2) {
		// Sorts by descending priority.
		return o2.getPriority().compareTo(o1.getPriority());
	}
}
