// Stand-in for the platform upgrade service: run by the host before an upgrade's SQL.
package kd.bos.service.upgrade;

public interface IUpgradeService {
	UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
