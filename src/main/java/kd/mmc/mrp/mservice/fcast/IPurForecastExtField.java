package kd.mmc.mrp.mservice.fcast;

import kd.mmc.mrp.mservice.api.fcast.PurForecastReleaseService;

/**
 * 重写该类扩展服务
 *
 */
public interface IPurForecastExtField {

    /**
     * 返回额外扩展的字段
     * @return
     */
    public String getSelectFields();

    /**
     * 采购预测下达服务
     * @return
     */
    public PurForecastReleaseService getPurForecastReleaseService();
}
