/*
 * Names the keys of a global cache shared by the threads of a multi-threaded MRP run, covering the
 * model and material scope, filters, service state, plan and head identifiers and each thread's
 * calculation log. The constants carry no values, so a key is identified only by its constant.
 */
package kd.mmc.mrp.model.enums;

/**
 * 多线程全局缓存Key
 */

public enum MultiThreadCacheKey {

    KEY_MODEL_ID,
    KEY_LLC,
    KEY_COMMON_FILTER,
    KEY_REQUIRE_FILTER,
    KEY_SUPPLY_FILTER,
    KEY_MAPPING_START_IDX,
    KEY_MAPPING_END_IDX,
    KEY_MATERIAL_ROWS,
    KEY_MATERIAL_ID,
    KEY_MATERIAL_ID_BY_GROUP,
    // 多线程执行时服务化状态
    KEY_SERVICE_OK,
    KEY_SERVICE_EXCEPTION,
    KEY_CALC_DETAIL_ID,
    KEY_SERVICE_EXCEPTION_DETAIL,

    KEY_REPLY_TS,
    KEY_PLAN_ID,
    KEY_REPLY_RANDOM,
    KEY_REPLY_RC,
    KEY_REPLY_SC,
    KEY_REPLY_DC,
    KEY_PO_HEAD_ID,
    KEY_PLAN_TAG,
    KEY_REPLY_SAVE_COUNT,
    KEY_RELOAD_CUSTOM_PARAMS,   // 多线程各线程需要重新加载自定义插件参数
    KEY_CUSTOM_CLASS_NAME,
    KEY_REQUIRE_HEAD_ID,
    KEY_SUPPLY_HEAD_ID,
    KEY_DETAILS,    // 多线程中各线程对应的计算日志
    KEY_EVENT_STARTTIME,
    KEY_LOG_INDEX,
    KEY_RES_CUSTOM_FILTER,
    KEY_IS_SELECT_MATERIAL_PLAN,
    KEY_IS_NOT_UPDATE_RUNLOG
}
