/*
 * Entry point contract: one run call executes an MRP calculation for the given environment.
 */
package kd.mmc.mrp.framework.runner;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * 运行接口
 * 
 */
public interface IMRPRunner {

	void run(IMRPEnvProvider ctx);

}
