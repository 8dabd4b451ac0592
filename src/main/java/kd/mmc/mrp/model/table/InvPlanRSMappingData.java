/*
 * Declares a public class that has no fields or methods.
 */
package kd.mmc.mrp.model.table;

public class InvPlanRSMappingData {
}
