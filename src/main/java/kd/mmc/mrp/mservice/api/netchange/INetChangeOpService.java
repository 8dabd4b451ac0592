/*
 * Service contract running a named operation on bills of an entity and returning an
 * OperationResult array.
 */
package kd.mmc.mrp.mservice.api.netchange;

import java.util.Collection;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public interface INetChangeOpService {

	OperationResult[] netChangeCommonOp(String entityNumber, Collection<Long> billIds, String op, OperateOption option);
}
