/*
 * Turns the business keys of an entity event into numeric ids and passes them, with the entity
 * number and operation, to the net-change operation service. The event id is returned on every
 * path, including for events that are not entity events.
 */
package kd.mmc.mrp.mservice.netchange.businessevent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.mmc.mrp.mservice.api.netchange.INetChangeOpService;
import kd.mmc.mrp.mservice.netchange.NetChangeOpServiceImpl;

public class NetChangeCommonPlugin implements IEventServicePlugin {
    /**
     * One option object per plugin instance is handed to every call.
     */
    private final OperateOption operateOption = new OperateOptionPrivate();
    @Override
    public Object handleEvent(KDBizEvent evt) {
        if(evt instanceof EntityEvent) {
            EntityEvent entityEvent = (EntityEvent)evt;
            String entityNumber =entityEvent.getEntityNumber();
            String operation=entityEvent.getOperation();
            List<String> bussinessKeys = entityEvent.getBusinesskeys();
            if(bussinessKeys.isEmpty())
                return evt.getEventId();
            // A set sends repeated keys only once; a key that is not a decimal long makes
            // parseLong throw NumberFormatException.
            Set<Long> ids = new HashSet<>(bussinessKeys.size());
            for(String bussinessKey:bussinessKeys){
                ids.add(Long.parseLong(bussinessKey));
            }

            INetChangeOpService iNetChangeOpService = new NetChangeOpServiceImpl();
            iNetChangeOpService.netChangeCommonOp(entityNumber,ids,operation,operateOption);

        }
        return evt.getEventId();
    }
}
