/*
 * A serializable value type with no state beyond its serialization version id.
 */
package kd.mmc.mrp.vo;

import java.io.Serializable;

/**
 * 特殊合并周期
 */
public class MergeCycleVo implements Serializable {

	private static final long serialVersionUID = 1L;
}
