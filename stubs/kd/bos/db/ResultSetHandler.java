// Stand-in for the platform's JDBC result reader: turns a result set into a value
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
	T handle(ResultSet rs) throws Exception;
}
