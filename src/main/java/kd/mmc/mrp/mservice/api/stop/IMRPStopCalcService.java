/*
 * Service contract with two stopCalc overloads, by plan id alone or with an entity.
 */
package kd.mmc.mrp.mservice.api.stop;

public interface IMRPStopCalcService {

	void stopCalc(String planId);

	void stopCalc(String planId, String entity);
}
