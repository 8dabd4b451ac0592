/*
 * Carries a processed-row count, which AbstractMRPStep writes into each sub-step's log row.
 */
package kd.mmc.mrp.framework.step;

public interface IMRPResult {

    public void setDataAmount(int dataAmount);

    public int getDataAmount();
}
