/*
 * Service contract of four void sync operations. They take id collections, an entity number with
 * bill ids and a release flag, or three QFilter arrays with an init flag.
 */
package kd.mmc.mrp.mservice.api.fetch;

import java.util.Collection;

import kd.bos.orm.query.QFilter;

public interface INetChangeSynService {

	void syncReserveDatasByRequireIds(Collection<Long> billIds);

	void syncReserveDatasByIds(Collection<Long> ids);

	void syncCfgDatas(QFilter[] netChangeDeleteFilter, QFilter[] cfgQfilter, QFilter[] queryFilter, boolean isInit);

	void syncReserveDatasBySupplyBill(String entityNumber, Collection<Long> billIds, boolean isRelease);
}
