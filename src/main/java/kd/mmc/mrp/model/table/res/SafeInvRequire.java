/*
 * Holds one row's values together with an int distance.
 */
package kd.mmc.mrp.model.table.res;

class SafeInvRequire {

        /**
         * 行数据
         */
        Object[] rowData;

        int distance;
    }
