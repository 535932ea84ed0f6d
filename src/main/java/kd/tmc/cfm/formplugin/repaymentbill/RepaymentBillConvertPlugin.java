/*
 * Fills in each repayment bill produced by a bill conversion with status, amounts, dates and
 * surety rows taken from its loan bills. afterConvert marks every bill as saved and may flag it as
 * automatic. It then calls initRepaymentBill, which fills the loan entries and header totals
 * through initByPlan, adds surety rows, and finally applies bond and default-entry helpers. Inside
 * initByPlan, each loan entry first gets draw amount minus locked amount as its repay amount. If
 * the loan bill has an open repayment plan row, that value is replaced by the earliest open plan
 * amount plus matching interest. Header totals are accumulated across entries and written once,
 * after the loop.
 */
package kd.tmc.cfm.formplugin.repaymentbill;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.helper.CfmContractBillHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.cfm.common.repository.RepaymentBillRepository;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.helper.SuretyHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 还款单转单插件
 *
 */
public class RepaymentBillConvertPlugin extends AbstractConvertPlugIn {
	/**
	 * Records the auto flag read from the conversion variables and the already-repaid amount on a
	 * final repayment.
	 */
	private static final Log logger = LogFactory.getLog(RepaymentBillConvertPlugin.class);

	/**
	 * The "auto" variable is read once for the whole batch, and only the exact string "true" sets
	 * auto to "1" on every converted bill.
	 */
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		ExtendedDataEntitySet targetExtDataEntitySet  = e.getTargetExtDataEntitySet();
		String entityName = this.getTgtMainType().getName();
		ExtendedDataEntity[] extendedDataEntities = targetExtDataEntitySet.FindByEntityKey(entityName);
		Map<String, String> variables = this.getOption().getVariables();
		String autoRepay = variables.get("auto");
		logger.info("自动还款:autoPre=" + autoRepay);
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject repaymentBill = extendedDataEntity.getDataEntity();
			if ("true".equals(autoRepay)) {
				//设置为系统自动
				repaymentBill.set("auto", "1");
			}
			// Every converted bill is reset to the save status before defaults are computed,
			// whatever state it came from.
			repaymentBill.set("billstatus", BillStatusEnum.SAVE.getValue());
			initRepaymentBill(repaymentBill);
		}
	}

	/**
	 * 设置默认值
	 */
	private void initRepaymentBill(DynamicObject repaymentBill){
		// Runs first so that e_repayamount and e_actintamt, whose field names are passed to
		// setSlBankRepayDefaultEntrys below, are already filled.
		initByPlan(repaymentBill);
		setSuretyEntry(repaymentBill);

		// 初始化债券信息
		RepaymentbillHelper.setBondDefaultInfo(repaymentBill, this.getOption().getVariables());

		//默认引入字段,待还金额
		RepaymentbillHelper.setSlBankRepayDefaultEntrys(repaymentBill, "e_repayamount", "s_repayamount");
		//默认引入字段，利息
		RepaymentbillHelper.setSlBankRepayDefaultEntrys(repaymentBill, "e_actintamt", "s_repayinst");
	}

	/**
	 * 设置担保单明细
	 */
	private void setSuretyEntry(DynamicObject repaymentBill) {
		DynamicObject[] suretyBills = getSuretyBills(repaymentBill);
		// A bill without a loan contract gets null here, so no rows are added; any found rows are
		// appended after those entry_surety already holds.
		if(EmptyUtil.isNoEmpty(suretyBills)){
			DynamicObjectCollection rows = repaymentBill.getDynamicObjectCollection("entry_surety");
			for(DynamicObject suretyBill : suretyBills){
				DynamicObject row = rows.addNew();
				row.set("suretybill", suretyBill);
				//赋输入值
				BigDecimal surplusAmount = suretyBill.getBigDecimal("surplusamount");
				row.set("suretyinvestorgtype", suretyBill.getString("investorgtype"));
				row.set("suretyfinorg", suretyBill.get("finorginfo"));
				row.set("suretyfinorgother", suretyBill.getString("finorgother"));
				row.set("suretyaccount", suretyBill.get("settleaccount"));
				row.set("suretycurrency", suretyBill.get("currency"));
				row.set("suretyamount", suretyBill.getBigDecimal("amount"));
				// Both the repay and surplus amounts start from the surety bill's surplusamount,
				// so the whole remaining surety amount is offered by default.
				row.set("suretyrepayamt", surplusAmount);
				row.set("suretysurplusamount", surplusAmount);
				row.set("suretyintdate", suretyBill.getDate("intdate"));
				row.set("suretyterm", suretyBill.getString("term"));
				row.set("suretyexpiredate", suretyBill.getDate("expiredate"));
			}
		}
	}

	/**
	 * 获取担保单
	 */
	private DynamicObject[] getSuretyBills(DynamicObject repaymentBill) {
		DynamicObject loanContract = repaymentBill.getDynamicObject("loancontractbill");
		// The null returned here is absorbed by the caller's empty check.
		if(EmptyUtil.isEmpty(loanContract)){
			return null;
		}
		return SuretyHelper.loadSuretyBillsByDebit(loanContract.getLong("id"));
	}

	/**
	 * 按还款计划初始化
	 */
	private void initByPlan(DynamicObject repaymentBill) {
		// 是否按计划还款
		boolean isRepayByPlan = CfmContractBillHelper.isRepayByPlan(repaymentBill);
		// 分录
		DynamicObjectCollection repayLoanEntrys = repaymentBill.getDynamicObjectCollection("loans");
		// 根据还款计划初始化其他字段值
		Date headRepayDate = DateUtils.getCurrentDate();
		// Principal and interest sums run across all loan entries; the header date starts at the
		// current date and can only be replaced by a plan date.
		BigDecimal headRepayAmt = BigDecimal.ZERO;
		BigDecimal headIntAmt = BigDecimal.ZERO;
		for(DynamicObject repayLoanEntry : repayLoanEntrys) {
			DynamicObject loanBillF7 = repayLoanEntry.getDynamicObject("e_loanbill");
			String repayWay = loanBillF7.getString("repaymentway");
			//多条分录时不支持该还款方式
			if(repayLoanEntrys.size() > 1 && RepaymentWayEnum.isHbfx(repayWay)){
				throw new KDBizException(ResManager.loadKDString("符合条件的单据有多个,该还款/收回方式不支持该批量操作。", "RepaymentBillConvertPlugin_01", "tmc-cfm-formplugin"));
			}
			DynamicObject[] loanbills = getLoanBills(loanBillF7);
			//设置金额
			setEntryAmount(repayLoanEntry, loanBillF7);
			if (null != loanbills && loanbills.length > 0) {
				DynamicObject loanbill = loanbills[0];
				// 本息计划分录
				DynamicObjectCollection intPlanEntrys = loanbill.getDynamicObjectCollection("interest_entry");
				// 还款计划分录
				DynamicObjectCollection repayPlanEntrys = loanbill.getDynamicObjectCollection("repayplan_entry");

				// 未还金额大于0、未还款状态并且最早的
				if (EmptyUtil.isNoEmpty(repayPlanEntrys)) {
					// Takes the earliest plan row that is unpaid with state 0, e.g. a Jan row with
					// 0 unpaid and a Mar row with 100 unpaid yields the Mar row.
					DynamicObject repayPlanEntry = repayPlanEntrys.stream()
							.filter(o -> o.getBigDecimal("enotrepayamount").compareTo(BigDecimal.ZERO) > 0)
							.filter(o -> o.getInt("repaystate") == 0)
							.min(Comparator.comparing(c -> c.getDate("exrepaymentdate")))
							.orElse(null);

					if (EmptyUtil.isNoEmpty(repayPlanEntry)){
						Date exRepaymentDate = repayPlanEntry.getDate("exrepaymentdate");
						//还款计划-可还款金额
						BigDecimal enotRepayAmount = repayPlanEntry.getBigDecimal("enotrepayamount");
						BigDecimal payIntAmt = BigDecimal.ZERO;
						// 是否支付利息
						if (repayLoanEntry.getBoolean("e_ispayinst") && EmptyUtil.isNoEmpty(intPlanEntrys)) {
							// Sums unsettled interest rows dated exactly on the plan date, e.g. 30
							// and 20 give 50.
							payIntAmt = intPlanEntrys.stream()
									.filter(o -> o.getDate("interesdate").compareTo(exRepaymentDate) == 0)
									.filter(o -> o.getInt("intstate") == 0)
									.map(o -> o.getBigDecimal("interestcalamount"))
									.reduce(BigDecimal.ZERO, BigDecimal::add);
							headIntAmt = headIntAmt.add(payIntAmt);
						}
						// 还款金额
						repayLoanEntry.set("e_repayamount", enotRepayAmount);
						repayLoanEntry.set("e_actintamt", payIntAmt);// 实际结息金额

						BigDecimal convertRate = loanBillF7.getBigDecimal("convertrate");
						//汇率为0时，默认为1
						convertRate = convertRate.compareTo(BigDecimal.ZERO) > 0 ? convertRate : BigDecimal.ONE;
						repayLoanEntry.set("convertrate", convertRate);

						BigDecimal convertActintamt = payIntAmt.multiply(convertRate);
						repayLoanEntry.set("e_convertactintamt", convertActintamt);
						BigDecimal convertRepayamt = enotRepayAmount.multiply(convertRate);
						repayLoanEntry.set("e_convertrepayamt", convertRepayamt);

						// May replace the e_convertrepayamt value written just above when this is
						// the final repayment.
						setConvertRepayAmt(loanBillF7, repayLoanEntry, enotRepayAmount);

						// 头部还款金额
						headRepayAmt = headRepayAmt.add(enotRepayAmount);
						// The header date takes the plan date if it is later than the current one,
						// or always in plan or hbfx mode. With several entries, the last entry
						// that qualifies wins.
						if (exRepaymentDate.compareTo(headRepayDate) > 0 || isRepayByPlan || RepaymentWayEnum.isHbfx(repayWay)) {// 取还款计划日期
							headRepayDate = exRepaymentDate;
						}
						// 收款账户带回还款单
						DynamicObject repayAccount = repayPlanEntry.getDynamicObject("repayaccount");
						if (repayAccount != null) {
							// A later entry's account overwrites one set by an earlier entry.
							repaymentBill.set("accountbank", repayAccount);
						}
					}
				}
			}
			autoCombineInst(repayLoanEntry);
		}
		// The total is principal plus interest, e.g. 1000 + 50 = 1050.
		repaymentBill.set("bizdate", headRepayDate);
		repaymentBill.set("amount", headRepayAmt);
		repaymentBill.set("totalamt",headRepayAmt.add(headIntAmt));
	}

	/**
	 * 设置entry的金额
	 */
	private void setEntryAmount(DynamicObject repayLoanEntry, DynamicObject loanBillF7) {
		// 锁定金额
		BigDecimal lockinamount = LoanBillHelper.calLockInAmount(loanBillF7.getLong("id"));
		// 可还款 = 提款金额 - 锁定金额
		BigDecimal repayableamount = loanBillF7.getBigDecimal("drawamount").subtract(lockinamount);
		// 可还款金额,应还款金额
		repayLoanEntry.set("e_repayableamount", repayableamount);
		// Default repay amount, which initByPlan replaces when an open plan row exists.
		repayLoanEntry.set("e_repayamount", repayableamount);
		
		//换汇汇率为0时，默认把换汇汇率改成1
		BigDecimal convertRate = loanBillF7.getBigDecimal("convertrate");
		convertRate = convertRate.compareTo(BigDecimal.ZERO) > 0 ? convertRate : BigDecimal.ONE;
		repayLoanEntry.set("convertrate", convertRate);

		//换汇金额
		repayLoanEntry.set("e_convertrepayamt", repayableamount.multiply(convertRate));
	}

	/**
	 * 查询还款计划中存在未还金额的借款单
	 */
	private DynamicObject[] getLoanBills(DynamicObject loanBillF7) {
		// 未还款金额大于0的借款单
		QFilter qFilter = new QFilter("id", "=", loanBillF7.getPkValue())
				.and("repayplan_entry.enotrepayamount", ">",0);
		// The loan bill is returned only if one of its plan rows still has an unpaid amount above
		// 0; otherwise null means no plan-based values are applied.
		Map<Object, DynamicObject> loanBillsById = TmcDataServiceHelper.loadFromCache("cfm_loanbill", qFilter.toArray());
		if (loanBillsById == null || loanBillsById.isEmpty()) {
			return null;
		}
		return loanBillsById.values().toArray(new DynamicObject[]{});
	}

	/**
	 * 最后一次还款,尾差处理
	 */
	private void setConvertRepayAmt(DynamicObject loanBillF7, DynamicObject repayLoanEntry, BigDecimal repayAmt) {
		//最后一次还款，换汇尾差处理
		if (repayAmt.compareTo(loanBillF7.getBigDecimal("notrepayamount")) == 0) {
			// When the repay amount equals the loan's full notrepayamount, the converted amount is
			// the converted draw minus the already repaid amount, e.g. 700 − 500 = 200,
			// independent of the rate.
			BigDecimal yetRepayAmt = RepaymentBillRepository.getRepayAmountByLoanBillId(loanBillF7.getLong("id"));
			logger.info("最后一次还款，已还金额 yetRepayAmt=" + yetRepayAmt);
			
			repayLoanEntry.set("e_convertrepayamt", loanBillF7.getBigDecimal("convertdrawamt").subtract(yetRepayAmt));
		}
	}


	/**
	 * 支付利息时自动合并结息。
	 */
	private void autoCombineInst(DynamicObject repayLoanEntry) {
		// e_combineinst is only ever switched on here and is never cleared when interest is not
		// paid.
		boolean isPayInst = repayLoanEntry.getBoolean("e_ispayinst");
		if (isPayInst) {
			repayLoanEntry.set("e_combineinst", true);
		}
	}
}
