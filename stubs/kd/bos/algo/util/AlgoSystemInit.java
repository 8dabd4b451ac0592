// Stand-in for the platform's data-set engine start-up: nothing to prepare in-process
package kd.bos.algo.util;

public class AlgoSystemInit {
	public static void init() {
	}
}
