/*
 * Lists coverage start offset directions with codes 0 to 40 in steps of 10; valueOf(int) resolves
 * a stored code and rejects any other value.
 */
package kd.mmc.mrp.model.enums.strategy;

import kd.bos.exception.KDBizException;

/**
 * 物料覆盖起始位移方式
 */
public enum MaterialOffsetType {

    /**
     * 不偏移
     */
    NONE(0),
    /**
     * 向前偏移
     */
    OFFSETFORWARD(10),
    /**
     * 向后偏移
     */
    OFFSETBACK(20),
    /**
     * 优先向前，其次向后
     */
    OFFSETFORWARDTOBACK(30),
    /**
     * 优先向后，其次向前
     */

    OFFSETBACKTOFORWARD(40);


    private int value;

    MaterialOffsetType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Overloads the built-in valueOf(String); unlike the other lookups here there is no fallback
     * constant, so only the five listed codes resolve.
     */
    public static MaterialOffsetType valueOf(int dt) {
        MaterialOffsetType type;
        switch (dt) {
            case 0:
                type = NONE;
                break;
            case 10:
                type = OFFSETFORWARD;
                break;
            case 20:
                type = OFFSETBACK;
                break;
            case 30:
                type = OFFSETFORWARDTOBACK;
                break;
            case 40:
                type = OFFSETBACKTOFORWARD;
                break;
            // Any other code, for example 15, throws KDBizException with a message naming this
            // enum's class and the rejected value, so a bad stored code stops the caller instead
            // of being defaulted.
            default:
                throw new KDBizException(String.format("unknown enum[%s] value: %d", MaterialOffsetType.class.getName(), dt));
        }
        return type;
    }
}
