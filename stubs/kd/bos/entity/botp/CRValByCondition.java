// Stand-in for one conditional value: a filter condition and the formula whose value applies when it holds
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRValByCondition {
	private Condition condition = new Condition();
	private Formula formula;

	public Condition getCondition() {
		return condition;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public Formula getFormula() {
		return formula;
	}

	public void setFormula(Formula formula) {
		this.formula = formula;
	}

	public static class Condition {
		private FilterCondition filterCondition;

		public FilterCondition getFilterCondition() {
			return filterCondition;
		}

		public void setFilterCondition(FilterCondition filterCondition) {
			this.filterCondition = filterCondition;
		}
	}

	public static class Formula {
		private String expression;

		public String getExpression() {
			return expression;
		}

		public void setExpression(String expression) {
			this.expression = expression;
		}
	}
}
