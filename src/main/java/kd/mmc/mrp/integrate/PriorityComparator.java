package kd.mmc.mrp.integrate;

import java.util.Comparator;

import kd.mmc.mrp.model.struct.PriorityStruct;

public class PriorityComparator implements Comparator<PriorityStruct> {
	@Override
	public int compare(PriorityStruct o1, PriorityStruct o2) {
		// Sorts by descending priority; the subtraction can overflow for priorities far apart in
		// sign.
		return o2.getPriority() - o1.getPriority();
	}
}
