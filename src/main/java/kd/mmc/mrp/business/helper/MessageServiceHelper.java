/*
 * Builds one bos_message row for each supply organization that has at least one planner, and saves
 * all of them in a single batch. Organizations whose planner set is missing or empty are skipped.
 * Every message from one call shares the same creation time.
 */
package kd.mmc.mrp.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计划员消息：每个组织一条消息记录（bos_message），接收人为该组织的计划员
 */
public class MessageServiceHelper {
	private static final String BOS_MESSAGE = "bos_message";

	/**
	 * @param num 计划标识
	 * @param orgIds 供应组织id
	 * @param orgNotifiers 供应组织id-计划员id
	 * @param orgs 供应组织id-组织
	 * @param type 消息类型
	 */
	public static void sendMessage(String num, Set<Long> orgIds, Map<Long, Set<Long>> orgNotifiers, Map<Long, DynamicObject> orgs, String type) {
		// The timestamp is taken once before the loop, so every message saved by this call gets
		// the same createtime.
		Date date = new Date();
		List<DynamicObject> messages = new ArrayList<>(orgIds.size());
		for (Long orgId : orgIds) {
			Set<Long> notifiers = orgNotifiers.get(orgId);
			if (notifiers == null || notifiers.isEmpty()) {
				continue;
			}
			DynamicObject message = BusinessDataServiceHelper.newDynamicObject(BOS_MESSAGE);
			message.set("type", type);
			message.set("planoperatenum", num);
			message.set("org", orgs.get(orgId));
			// Receivers are stored as one comma-joined string of ids. For example, planners {11,
			// 12} become "11,12", in the set's iteration order.
			message.set("receivers", notifiers.stream().map(String::valueOf).collect(Collectors.joining(",")));
			message.set("createtime", date);
			messages.add(message);
		}
		// When no organization had planners, the save call is skipped.
		if (!messages.isEmpty()) {
			SaveServiceHelper.save(messages.toArray(new DynamicObject[0]));
		}
	}
}
