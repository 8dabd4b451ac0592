/*
 * Declares a contract made of two parameterless void callbacks, init and restore.
 */
package kd.mmc.mrp.framework.step;

public interface IMRPCallableConfigurator {
    void                        init();

    void                        restore();
}
