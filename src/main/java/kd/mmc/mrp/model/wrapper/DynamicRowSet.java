/*
 * Holds one batch of source data for a model: the source column names, rows grouped under string
 * keys (each group a list of Object[] rows), optionally the same data as an algo DataSet, and the
 * model's number and id. It is a plain holder with no checks, and every field stays null until it
 * is set.
 */
package kd.mmc.mrp.model.wrapper;

import java.util.ArrayList;
import java.util.HashMap;

import kd.bos.algo.DataSet;

/**
 * 存放源数据行及其元信息
 *
 */
public class DynamicRowSet {

	/**
	 * 源字段
	 */
	private String[] metas;
	/**
	 * 产生的数据（分组 - 可能单条可能多条）
	 */
	private HashMap<String, ArrayList<Object[]>> rows;
	/**
	 * 以DS形式给出的数据
	 */
	private DataSet ds;
	/**
	 * 模板编码
	 */
	private String modelNumber;

	private String modelId;

	public String[] getMetas() {
		return metas;
	}

	public void setMetas(String[] metas) {
		this.metas = metas;
	}

	public HashMap<String, ArrayList<Object[]>> getRows() {
		return rows;
	}

	public void setRows(HashMap<String, ArrayList<Object[]>> rows) {
		this.rows = rows;
	}

	public DataSet getData() {
		return ds;
	}

	public void setData(DataSet ds) {
		this.ds = ds;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getModelId() {
		return modelId;
	}
}
