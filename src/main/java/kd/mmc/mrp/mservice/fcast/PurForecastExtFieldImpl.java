/*
 * Supplies the default extension: select fields come from ForecastUtils for the mrp_pur_fctdata
 * entity, and each call builds a new PurForecastReleaseServiceImpl.
 */
package kd.mmc.mrp.mservice.fcast;

import kd.mmc.mrp.common.util.ForecastUtils;
import kd.mmc.mrp.mservice.api.fcast.PurForecastReleaseService;

public class PurForecastExtFieldImpl implements IPurForecastExtField {

    @Override
    public String getSelectFields() {
        return ForecastUtils.getSelectFields("mrp_pur_fctdata");
    }

    @Override
    public PurForecastReleaseService getPurForecastReleaseService() {
        return new PurForecastReleaseServiceImpl();
    }

}
