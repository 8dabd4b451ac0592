/*
 * Reads and clears integer counters by field name; DefaultOnResponse returns -1 for an unknown
 * name.
 */
package kd.mmc.mrp.framework.mq;

public interface IStats {

    int getStatsCount(String fieldName);

    void resetStatsCount(String... fieldName);
}
