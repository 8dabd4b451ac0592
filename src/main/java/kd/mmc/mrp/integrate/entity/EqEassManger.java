/*
 * Turns the demand and supply tables of a run into assessment bills. toModels reads each table row
 * into an EqEassModel through the table's column indexes. saveBill matches supply rows against
 * demand rows, and pair merges a matched couple and works out the timing. toDynamicObject maps
 * each model onto a new mrp_eqeass object. Bill numbers are fetched from the code rule in one
 * batch, the step log is written, and all bills are inserted with one ORM call at the end. The
 * shared ORM instance generates ids, creates objects and performs the insert.
 */
package kd.mmc.mrp.integrate.entity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.model.table.GridData;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Pairs the planned demand rows (计划需求单, 计划组件-投料) with the repair supply rows (维修供应单,
 * 维修供应明细) of a resource plan run and saves one mrp_eqeass record per pair: a supply row pairs
 * with the demand rows of its demand bill (or, without one, of its project) whose material is the
 * supply material or its substitute tool. Rows left unpaired are saved alone with result "D".
 */
public class EqEassManger {

	private static final String ENTITY = "mrp_eqeass";
	/**
	 * This one instance is used for id generation, new objects, the numbering template and the
	 * final insert.
	 */
	private final ORM orm = ORM.create();

	public void saveBill(AbstractResModelDataTable reqtable, AbstractResModelDataTable suptable, ResourcePlanScheme scheme,
			IMRPExecuteLogRecorder lr, Long logId) {
		// Rows become models. Missing columns or empty cells default to 0, "" or zero quantities,
		// and missing dates default to null.
		List<EqEassModel> reqs = toModels(reqtable, false);
		List<EqEassModel> sups = toModels(suptable, true);
		List<EqEassModel> models = new ArrayList<>(sups.size() + reqs.size());
		// Tracks the demand rows that some supply row has used. A demand row can pair with several
		// supply rows, and it is then saved once per pair.
		Set<EqEassModel> pairedReqs = new HashSet<>(reqs.size());
		for (EqEassModel sup : sups) {
			boolean paired = false;
			for (EqEassModel req : reqs) {
				// A supply row with a demand bill id matches only that bill. Without one (id 0),
				// it falls back to the project. With neither, it matches nothing.
				boolean sameDemand = sup.getFreqbillid() > 0L ? sup.getFreqbillid().equals(req.getFreqbillid())
						: sup.getFproject() > 0L && sup.getFproject().equals(req.getFproject());
				boolean isReq = sup.getFmaterial().equals(req.getFmaterial());
				// The pair is skipped unless the demand is the same and the material matches,
				// either directly or through a positive substitute tool id. For example, supply
				// material 7 with subtool 9 pairs with demand material 7 (isReq true) or demand
				// material 9 (isReq false).
				if (!sameDemand || !isReq && (sup.getFsubtool() <= 0L || !sup.getFsubtool().equals(req.getFmaterial()))) {
					continue;
				}
				models.add(pair(sup, req, isReq));
				pairedReqs.add(req);
				paired = true;
			}
			// A supply row that matched nothing is saved on its own, carrying only its supply
			// fields.
			if (!paired) {
				models.add(sup);
			}
		}
		// Unused demand rows are appended after all supply rows and pairs.
		for (EqEassModel req : reqs) {
			if (!pairedReqs.contains(req)) {
				models.add(req);
			}
		}
		// With nothing to save, no numbers are requested and no log step is written.
		if (models.isEmpty()) {
			return;
		}
		List<DynamicObject> bills = new ArrayList<>(models.size());
		for (EqEassModel model : models) {
			// The log and scheme are stamped on every model before mapping, unpaired ones
			// included.
			model.setFlog(logId);
			model.setFscheme(scheme.getSchemeId());
			bills.add(toDynamicObject(model));
		}
		// Numbers for all bills are requested in one batch, using the organization of the first
		// model.
		String[] numbers = CodeRuleServiceHelper.getBatchNumber(ENTITY, orm.newDynamicObject(ENTITY),
				String.valueOf(models.get(0).getForgid()), bills.size());
		for (int i = 0; i < bills.size(); i++) {
			DynamicObject bill = bills.get(i);
			// If the code rule returns no numbers or too few, the bill uses its generated id as
			// billno.
			bill.set("billno", numbers != null && numbers.length > i ? numbers[i] : bill.getPkValue().toString());
		}
		// The count is logged, and the step is marked finished and saved before the insert. The
		// log is therefore already written if the insert fails.
		lr.createSubStepLog(1, String.format(ResManager.loadKDString("生成设备评估记录%s条。", "EqEassManger_0", "mmc-mrp-mservice"),
				bills.size()), lr.getLogIdx());
		lr.updateSubStepLog(0, "entryresult", MRPExecuteStatus.FINISHED.getAlias());
		lr.saveStepLog(false);
		orm.insert(bills);
	}

	/**
	 * A copy of the supply row filled with the demand side: on time ("A", with the hours the supply
	 * ends before the demand starts), late ("B", with the hours of delay), or "C" without both times.
	 */
	private EqEassModel pair(EqEassModel sup, EqEassModel req, boolean isReq) {
		// The copy starts from the supply row. The following setters restate its supply fields,
		// and the demand side then fills in the request fields.
		EqEassModel model = sup.CopyModel();
		model.setFsupbillno(sup.getFsupbillno());
		model.setFsuporg(sup.getFsuporg());
		model.setFsubtool(sup.getFsubtool());
		// Unit and organization come from the demand row, so a pair is filed under the demand's
		// work center.
		model.setFunit(req.getFunit());
		model.setFreqbillid(req.getFreqbillid());
		model.setFreqentryid(req.getFreqentryid());
		model.setFreqbillno(req.getFreqbillno());
		model.setFreqorg(req.getFreqorg());
		model.setForgid(req.getForgid());
		model.setFseq(req.getFseq());
		model.setFptype(req.getFptype());
		model.setFreqbilltag(req.getFreqbilltag());
		model.setFreqbilltagname(req.getFreqbilltagname());
		model.setFreqqty(req.getFreqqty());
		model.setFrequsetime(req.getFrequsetime());
		model.setFreqstime(req.getFreqstime());
		model.setFreqetime(req.getFreqetime());
		model.setFisreq(isReq);
		// The same-route flag needs a non-empty demand tag equal to the supply tag, so two empty
		// tags never count as the same.
		model.setFissame(!req.getFreqbilltag().isEmpty() && req.getFreqbilltag().equals(sup.getFsupbilltag()));
		if (req.getFreqstime() == null || sup.getFsupetime() == null) {
			model.setFresult("C");
		} else {
			// ahead is positive when the supply ends before the demand starts.
			long ahead = req.getFreqstime().getTime() - sup.getFsupetime().getTime();
			// Milliseconds are converted to hours with two decimals, rounding half up. For
			// example, a gap of 5,400,000 ms gives 1.50 hours.
			BigDecimal hours = BigDecimal.valueOf(Math.abs(ahead)).divide(BigDecimal.valueOf(3600000L), 2, RoundingMode.HALF_UP);
			// A zero gap counts as on time, with 0.00 allowance.
			if (ahead >= 0) {
				model.setFallowanceqty(hours);
				model.setFresult("A");
			} else {
				model.setFshortageqty(hours);
				model.setFresult("B");
			}
		}
		return model;
	}

	/**
	 * Each source row yields one model. Shared columns are read once, then isSupply decides
	 * whether they fill the supply fields or the demand fields.
	 */
	private List<EqEassModel> toModels(AbstractResModelDataTable table, boolean isSupply) {
		Map<String, Integer> colIdx = table.getColIdx();
		GridData.Grid datas = table.getSrcDatas().getDatas();
		List<EqEassModel> models = new ArrayList<>();
		for (Object[] data : datas) {
			EqEassModel model = new EqEassModel();
			Long billId = MRPUtil.convert(value(data, colIdx, "BILLID"), Long.valueOf(0L));
			String billNo = MRPUtil.convert(value(data, colIdx, "BILLNO"), "");
			// The work-center column serves as the organization on both sides.
			Long org = MRPUtil.convert(value(data, colIdx, "WORKCENTER"), Long.valueOf(0L));
			String tag = MRPUtil.convert(value(data, colIdx, "ROUTE"), "");
			String tagName = MRPUtil.convert(value(data, colIdx, "ROUTENAME"), "");
			BigDecimal qty = MRPUtil.convert(value(data, colIdx, "QTY"), BigDecimal.ZERO);
			Date start = toDate(value(data, colIdx, "STARTDATE"));
			Date end = toDate(value(data, colIdx, "ENDDATE"));
			model.setFproject(MRPUtil.convert(value(data, colIdx, "PROJECTNUMBER"), Long.valueOf(0L)));
			model.setFmaterial(MRPUtil.convert(value(data, colIdx, "MATERIAL"), Long.valueOf(0L)));
			model.setFunit(MRPUtil.convert(value(data, colIdx, "UNIT"), Long.valueOf(0L)));
			model.setFcardid(MRPUtil.convert(value(data, colIdx, "CARDID"), Long.valueOf(0L)));
			model.setForgid(org);
			// Only supply rows carry REQBILLID and SUBTOOL, which drive the pairing. Only demand
			// rows carry SEQ, PTYPE and USETIME.
			if (isSupply) {
				model.setFsupbillid(billId);
				model.setFentryid(MRPUtil.convert(value(data, colIdx, "ENTRYID"), Long.valueOf(0L)));
				model.setFreqbillid(MRPUtil.convert(value(data, colIdx, "REQBILLID"), Long.valueOf(0L)));
				model.setFsupbillno(billNo);
				model.setFsuporg(org);
				model.setFsubtool(MRPUtil.convert(value(data, colIdx, "SUBTOOL"), Long.valueOf(0L)));
				model.setFsupbilltag(tag);
				model.setFsupbilltagname(tagName);
				model.setFsupqty(qty);
				model.setFsupusetime(MRPUtil.convert(value(data, colIdx, "DURATION"), BigDecimal.ZERO));
				model.setFsupstime(start);
				model.setFsupetime(end);
			} else {
				model.setFreqbillid(billId);
				model.setFreqentryid(MRPUtil.convert(value(data, colIdx, "ENTRYID"), Long.valueOf(0L)));
				model.setFreqbillno(billNo);
				model.setFreqorg(org);
				model.setFseq(MRPUtil.convert(value(data, colIdx, "SEQ"), Long.valueOf(0L)));
				model.setFptype(MRPUtil.convert(value(data, colIdx, "PTYPE"), ""));
				model.setFreqbilltag(tag);
				model.setFreqbilltagname(tagName);
				model.setFreqqty(qty);
				model.setFrequsetime(MRPUtil.convert(value(data, colIdx, "USETIME"), BigDecimal.ZERO));
				model.setFreqstime(start);
				model.setFreqetime(end);
			}
			models.add(model);
		}
		return models;
	}

	/**
	 * The cell of an entry column (ENTRYENTITY.<name>), null when the registered entity has no such
	 * column.
	 */
	private static Object value(Object[] data, Map<String, Integer> colIdx, String name) {
		Integer idx = colIdx.get("ENTRYENTITY." + name);
		return idx == null ? null : data[idx];
	}

	private static Date toDate(Object value) {
		if (value instanceof Date) {
			return (Date) value;
		}
		// Non-Date values are read as epoch milliseconds. Zero or negative values give null, which
		// pair treats as no time and answers with result "C".
		Long ts = MRPUtil.convert(value, Long.valueOf(0L));
		return ts > 0L ? new Date(ts) : null;
	}

	private DynamicObject toDynamicObject(EqEassModel model) {
		DynamicObject obj = orm.newDynamicObject(ENTITY);
		Date now = new Date();
		// The id is set here, before numbering, so saveBill can use it as the billno fallback.
		obj.set("id", orm.genLongId(ENTITY));
		obj.set("billstatus", "A");
		// Creator and modifier are both the current user, read again for each object.
		obj.set("creator", UserServiceHelper.getCurrentUserId());
		obj.set("createtime", now);
		obj.set("modifier", UserServiceHelper.getCurrentUserId());
		obj.set("modifytime", now);
		obj.set("org", model.getForgid());
		obj.set("log", model.getFlog());
		obj.set("scheme", model.getFscheme());
		obj.set("project", model.getFproject());
		obj.set("material", model.getFmaterial());
		obj.set("unit", model.getFunit());
		obj.set("cardid", model.getFcardid());
		obj.set("seq", model.getFseq());
		obj.set("ptype", model.getFptype());
		obj.set("reqbillid", model.getFreqbillid());
		obj.set("reqentryid", model.getFreqentryid());
		obj.set("reqbillno", model.getFreqbillno());
		obj.set("reqorg", model.getFreqorg());
		obj.set("reqbilltag", model.getFreqbilltag());
		obj.set("reqbilltagname", model.getFreqbilltagname());
		obj.set("reqqty", model.getFreqqty());
		obj.set("requsetime", model.getFrequsetime());
		obj.set("reqstime", model.getFreqstime());
		obj.set("reqetime", model.getFreqetime());
		obj.set("supbillid", model.getFsupbillid());
		obj.set("entryid", model.getFentryid());
		obj.set("supbillno", model.getFsupbillno());
		obj.set("suporg", model.getFsuporg());
		obj.set("supbilltag", model.getFsupbilltag());
		obj.set("supbilltagname", model.getFsupbilltagname());
		obj.set("supqty", model.getFsupqty());
		obj.set("supusetime", model.getFsupusetime());
		obj.set("supstime", model.getFsupstime());
		obj.set("supetime", model.getFsupetime());
		obj.set("subtool", model.getFsubtool());
		obj.set("isreq", model.getFisreq());
		obj.set("issame", model.getFissame());
		obj.set("allowanceqty", model.getFallowanceqty());
		obj.set("shortageqty", model.getFshortageqty());
		obj.set("result", model.getFresult());
		return obj;
	}
}
