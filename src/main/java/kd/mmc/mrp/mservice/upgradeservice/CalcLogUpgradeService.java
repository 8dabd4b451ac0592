/*
 * Backfills the plan number and name on calculation logs of run type A whose program number is
 * empty. Logs are grouped by plan id, the matching plan programs are read in one query, each group
 * receives its program's number and name, and every group is then saved in one batch.
 */
package kd.mmc.mrp.mservice.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CalcLogUpgradeService implements IUpgradeService {
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		
		//1、查数据
		QFilter qFilter = new QFilter("runtype", "=", "A");
		qFilter.and(new QFilter("programnumber", "=", ""));
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("mrp_caculate_log", "id,plangram,programnumber,programname", new QFilter[] { qFilter });

		//2、处理数据
		Map<Long, List<DynamicObject>> map = new HashMap<>(16);
		for(int i=0;i<dynamicObjects.length;i++){
			DynamicObject log = dynamicObjects[i];
			long planId = log.getLong("plangram");
			// A zero or negative plan id has no program to copy from, so the log is skipped and
			// never saved.
			if(planId>0){
				// getOrDefault followed by put keeps exactly one list per plan id; the new list is
				// stored only when the id is first seen.
				List<DynamicObject> list = map.getOrDefault(planId, new ArrayList<DynamicObject>(16));
				list.add(log);
				map.put(planId, list);
			}
		}
		
		//相关计划方案
		qFilter = new QFilter("id", "in", map.keySet());
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_planprogram", "id,number,name", new QFilter[] {qFilter} , null)){
			while(dataSet.hasNext()) {
				Row row = dataSet.next();
				
				Long id = row.getLong(0);
				String number = row.getString(1);
				String name = row.getString(2);
				
				// A row whose id is not a key of the map is ignored.
				List<DynamicObject> list = map.get(id);
				if(list == null){
					continue;
				}
				
				updateNumberAndName(number,name,list);
			}
		}
		
		//3、更新计算日志标识
		for(Map.Entry<Long, List<DynamicObject>>  entry: map.entrySet()){
			// Groups whose plan program was not found are still saved, with their fields
			// unchanged.
			SaveServiceHelper.update(entry.getValue().toArray(new DynamicObject[0]));
		}
		
		// Success is always reported once the method gets here; an exception from load, query or
		// save leaves the method before this point.
		result.setSuccess(true);
		result.setLog("CalcLog update success");
		return result;
	}

	private void updateNumberAndName(String number, String name, List<DynamicObject> list) {
		for(DynamicObject data: list){
			data.set("programnumber", number);
			data.set("programname", name);
		}
	}
}
