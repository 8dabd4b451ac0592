/*
 * Maps integer batch policy codes 1 to 4 to constants, and maps each constant back to its code.
 */
package kd.mmc.mrp.model.enums.strategy;

public enum BatchPolicy {
    /**
     * 定批量
     */
    FIXATIONBATCH(1),


    /**
     * 直批量
     */
    STRAIGHTBATCH(2),

    /**
     * 定周期批量
     */
    FIXCYCLEBATCH(3),

    /**
     * 动态周期批量
     */
    DYNAMICCYCLEBATCH(4);

    private int value;

    BatchPolicy(int i)
    {
        value=i;
    }

    public int getValue() {
        return value;
    }

    /**
     * Overloads the built-in valueOf(String) with an int lookup; a code outside 1 to 4, such as 0
     * or 5, returns null rather than throwing, so callers must check for null.
     */
    public static BatchPolicy valueOf(int val)
    {
        switch (val)
        {
            case  ( 1 ):
                return FIXATIONBATCH;

            case ( 2 ):
                return STRAIGHTBATCH;

            case ( 3 ):
                return FIXCYCLEBATCH;

            case ( 4 ):
                return DYNAMICCYCLEBATCH;

            default:
                return null;

        }


    }


}
