/*
 * Service contract with one method taking a String parameter and returning a String.
 */
package kd.mmc.mrp.mservice.api.backwriteplanorder;

public interface IBackWritePlanOrderService {

	String backWritePlanOrder(String invokeparamter);
}
