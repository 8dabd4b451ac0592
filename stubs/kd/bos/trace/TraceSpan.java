// Stand-in for the platform trace span: records nothing; the traced code runs as is.
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {
	@Override
	void close();
}
