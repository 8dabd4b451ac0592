/*
 * Service contract with one stopCalc method taking a plan id.
 */
package kd.mmc.mrp.mservice.api.stop;

public interface IPLSStopCalcService {

	void stopCalc(String planId);
}
