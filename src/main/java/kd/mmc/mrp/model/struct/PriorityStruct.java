/*
 * Holds a priority value for one row, together with a flag for whether the row is inventory data.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;

public class PriorityStruct implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean invData;
    /**
     * A boxed Integer, left null by the no-arg constructor.
     */
    private Integer row;


    private BigDecimal priority;


    public boolean getInvData() {
        return invData;
    }
    public BigDecimal getPriority() {
        return priority;
    }

    public void setPriority(BigDecimal priority) {
        this.priority = priority;
    }

    public void setInvData(boolean invData) {
        this.invData = invData;
    }

    public Integer getRow() {
        return row;
    }

    public void setRow(Integer row) {
        this.row = row;
    }


    /**
     * Sets all three fields at once; row and priority may be passed as null.
     */
    public PriorityStruct(boolean invData, Integer row, BigDecimal priority)
    {
        this.invData=invData;
        this.row=row;
        this.priority=priority;
    }

    /**
     * Leaves invData false and both row and priority null.
     */
    public PriorityStruct()
    {
    }


}
