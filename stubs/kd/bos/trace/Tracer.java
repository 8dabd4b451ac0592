// Stand-in for the platform tracer: hands out spans that record nothing.
package kd.bos.trace;

public class Tracer {
	private static final TraceSpan SPAN = () -> {
	};

	public static TraceSpan create(String type, String name) {
		return SPAN;
	}
}
