/*
 * Form logic for a bond bill that links investor rows ("buyback_entry") to loan rows ("loans"),
 * reacting to edits of either amount. On a normal repayment (not buyback and not redeem), a repay
 * amount typed on a loan row is split across that bond's investor rows in proportion to their
 * remaining investable amounts. On a buyback or redeem bill, each edited investor amount is first
 * checked against the row's remaining amount, and then the per-bond totals are pushed back to the
 * loan rows. Writes into investor rows skip property-change events, and the two paths never run on
 * the same bill, so neither handler can trigger the other.
 */
package kd.tmc.cfm.formplugin.bond;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.RowClickEventListener;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BondBillBuyBackEdit extends AbstractBasePlugIn implements RowClickEventListener {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change in the set is read, so row index and value describe a single
        // edited cell.
        int rowIdx = e.getChangeSet()[0].getRowIndex();
        Object newVal = e.getChangeSet()[0].getNewValue();
        switch (key) {
            //校验本次摊销金额<=剩余摊销金额
            case "e_buybackamt":
                checkBuyBackAmt((BigDecimal) newVal, rowIdx);
                //同步金额至还款分录
                setSum2RepayAmount();
                break;
            //还款金额分摊至投资者分录
            case "e_repayamount":
                amortizeRepayAmt2InvestEntry((BigDecimal) newVal, rowIdx);
                break;
            default:
                break;
        }
    }

    /**
     * 还款金额分摊至投资者分录
     * 分摊金额=还款金额*(投资者分录剩余可投资金额/同一张债券的投资者分录剩余可投资金额之和)，且不超过该分录剩余可投资金额
     * 尾差：同一张债券的投资金额之和等于债券发行金额且分摊合计不等于还款金额时，最后一笔分摊金额=还款金额-前几笔分摊的总和
     */
    private void amortizeRepayAmt2InvestEntry(BigDecimal repayAmt, int rowIdx) {
        // Splits the repay amount over investor rows of the same bond as share = repay ×
        // rowAvailable / sumAvailable, rounded half-up to the currency's amount precision and
        // capped at the row's remaining amount. Does nothing on buyback/redeem bills, on an empty
        // amount, or when the loan row lacks a bond or currency.
        if (EmptyUtil.isEmpty(repayAmt)) {
            return;
        }
        DynamicObjectCollection investEntries = getModel().getEntryEntity("buyback_entry");
        if (EmptyUtil.isEmpty(investEntries)) {
            return;
        }
        if (!isNormalRepay()) {
            return;
        }
        DynamicObject bondBillF7 = (DynamicObject) getModel().getValue("e_loanbill", rowIdx);
        DynamicObject currencyf7 = (DynamicObject) getModel().getValue("e_currency", rowIdx);
        if (EmptyUtil.isEmpty(bondBillF7) || EmptyUtil.isEmpty(currencyf7)) {
            return;
        }
        long bondBillId = bondBillF7.getLong("id");
        BigDecimal drawAmount = bondBillF7.getBigDecimal("drawamount");
        int scale = currencyf7.getInt("amtprecision");
        BigDecimal avalSumAmt = BigDecimal.ZERO;
        BigDecimal investSumAmt = BigDecimal.ZERO;
        List<Integer> matchedIndices = new ArrayList<>();
        // 先遍历投资者分录,匹配债券，统计债券可投资金额之和、投资金额之和
        for (int i = 0; i < investEntries.size(); i++) {
            DynamicObject entry = investEntries.get(i);
            if (entry.getLong("e_bondbillno.id") == bondBillId) {
                BigDecimal avalinvestAmt = entry.getBigDecimal("e_avalinvestamt");
                BigDecimal investAmt = entry.getBigDecimal("e_investamount");
                if (EmptyUtil.isNoEmpty(avalinvestAmt)) {
                    avalSumAmt = avalSumAmt.add(avalinvestAmt);
                    matchedIndices.add(i);
                }
                if (EmptyUtil.isNoEmpty(investAmt)) {
                    investSumAmt = investSumAmt.add(investAmt);
                }
            }
        }
        // A zero available total would make the divide below fail, so the split is abandoned
        // instead.
        if (matchedIndices.isEmpty() || avalSumAmt.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        BigDecimal sumBizAmt = BigDecimal.ZERO;
        BigDecimal lastWrittenAmt = BigDecimal.ZERO;
        // The last matched row is kept out of sumBizAmt so its amount can later be replaced by the
        // rounding remainder.
        int lastIdx = matchedIndices.size() - 1;
        // 遍历匹配上的投资者分录，计算分摊金额
        for (int i = 0; i <= lastIdx; i++) {
            int entryIdx = matchedIndices.get(i);
            BigDecimal avalinvestAmt = investEntries.get(entryIdx)
                    .getBigDecimal("e_avalinvestamt");
            BigDecimal amortizeAmt = repayAmt.multiply(avalinvestAmt)
                    .divide(avalSumAmt, scale, RoundingMode.HALF_UP);
            amortizeAmt = amortizeAmt.min(avalinvestAmt);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(),"e_buybackamt", amortizeAmt, entryIdx);
            if (i < lastIdx) {
                sumBizAmt=sumBizAmt.add(amortizeAmt);
            } else {
                lastWrittenAmt = amortizeAmt;
            }
        }
        // With a single matched row there is no remainder to move, because that row already
        // received the whole capped amount.
        if (lastIdx < 1) {
            return;
        }
        // Example: repay 100 over three rows with remaining 50 each, scale 2: each gets 33.33, so
        // the total is 99.99. If the invested total equals the bond's drawamount, the last row
        // becomes 100 − 66.66 = 33.34, still capped at its remaining amount.
        boolean investAmtMatchDraw = EmptyUtil.isNoEmpty(drawAmount) && investSumAmt.compareTo(drawAmount) == 0;
        boolean hasTailDiff = sumBizAmt.add(lastWrittenAmt).compareTo(repayAmt) != 0;
        if (investAmtMatchDraw && hasTailDiff) {
            int lastEntryIdx = matchedIndices.get(lastIdx);
            BigDecimal tailAmt = repayAmt.subtract(sumBizAmt);
            BigDecimal lastAvalAmt = investEntries.get(lastEntryIdx)
                    .getBigDecimal("e_avalinvestamt");
            if (lastAvalAmt != null) {
                tailAmt = tailAmt.min(lastAvalAmt);
            }
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(),"e_buybackamt", tailAmt, lastEntryIdx);
        }
    }

    /**
     * 是否普通还款（非回购、非赎回）
     **/
    public boolean isNormalRepay() {
        return !isBuyback() && !isRedeem();
    }

    /**
     * 回购
     */
    public boolean isBuyback() {
        IDataModel model = this.getModel();
        // The containsKey guard makes forms without the flag field count as not buyback, rather
        // than reading a missing property.
        return model.getDataEntityType().getProperties().containsKey("isbuyback")
                && (Boolean) model.getValue("isbuyback");
    }

    /**
     * 赎回
     */
    public boolean isRedeem() {
        IDataModel model = this.getModel();
        return model.getDataEntityType().getProperties().containsKey("isredeem") &&
                (Boolean) model.getValue("isredeem");
    }

    /**
     * Rejects an amount above the row's remaining investable amount. The tip uses a 1-based row
     * number, and the cell is reset to zero without firing another change event.
     */
    private void checkBuyBackAmt(BigDecimal buybackAmt, int rowIdx) {
        if (EmptyUtil.isEmpty(buybackAmt)) {
            return;
        }
        DynamicObject investEntry = getModel().getEntryRowEntity("buyback_entry", rowIdx);
        if (EmptyUtil.isEmpty(investEntry)) {
            return;
        }
        BigDecimal avalinvestAmt = investEntry.getBigDecimal("e_avalinvestamt");
        if (buybackAmt.compareTo(avalinvestAmt) > 0) {
            getView().showTipNotification(String.format(ResManager.loadKDString("第%d行投资者信息分录中“本次还款/赎回/回售金额”应小于或等于“剩余投资金额”。",
                    "BondBillBuyBackEdit_01", "tmc-cfm-formplugin", new Object[0]),rowIdx+1));
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(),"e_buybackamt",BigDecimal.ZERO,rowIdx);
        }
    }

    /**
     * Runs only on buyback/redeem bills. Each loan row's e_repayamount becomes the sum of
     * e_buybackamt over investor rows of the same bond id. Loan rows whose bond has no investor
     * rows keep their value.
     */
    private void setSum2RepayAmount() {
        if (isNormalRepay()){
            return;
        }
        DynamicObjectCollection buyBackEntries = getModel().getEntryEntity("buyback_entry");
        if (EmptyUtil.isEmpty(buyBackEntries)) {
            return;
        }
        Map<Long, BigDecimal> bondIdBIzAmtMap = buyBackEntries.stream().collect(Collectors.groupingBy(o -> o.getLong("e_bondbillno.id"),
                Collectors.mapping(o -> o.getBigDecimal("e_buybackamt"),
                        Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));

        DynamicObjectCollection loanInfos = getModel().getEntryEntity("loans");
        for (int i = 0; i < loanInfos.size(); i++) {
            DynamicObject loanInfo = loanInfos.get(i);
            DynamicObject loanBillF7 = loanInfo.getDynamicObject("e_loanbill");
            if (EmptyUtil.isEmpty(loanBillF7)) {
                continue;
            }
            //债券信息
            long bondid = loanBillF7.getLong("id");
            BigDecimal sumBizAmt = bondIdBIzAmtMap.get(bondid);
            if (EmptyUtil.isNoEmpty(sumBizAmt)) {
                BigDecimal convertRate = loanBillF7.getBigDecimal("convertrate");
                // A non-positive conversion rate falls back to 1. For example, a sum of 500 with
                // rate 0 gives a converted amount of 500.
                convertRate = convertRate.compareTo(BigDecimal.ZERO) > 0 ? convertRate : BigDecimal.ONE;
                getModel().setValue("e_repayamount", sumBizAmt, i);
                getModel().setValue("e_convertrepayamt", sumBizAmt.multiply(convertRate), i);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // New buyback or redeem bills start every loan row's repay amount at zero, since it is
        // rebuilt from investor amounts.
        if (isBuyback() || isRedeem()) {
            setDefautRepaymentAmt(BigDecimal.ZERO);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //非债券还款单隐藏回购、赎回、回售标识
        if(!StringUtils.equals("cfm_repaymentbill_bond", this.getFormId())){
            this.getView().setVisible(false, new String[]{"isbuyback", "isredeem", "isbuyandresell"});
        }
        setInvestEntryVisible();
    }

    /**
     * The investor panel shows only when the control exists, the entity has the buyback_entry
     * property, and that entry already has rows.
     */
    private void setInvestEntryVisible() {
        getView().setVisible(null != this.getControl("advconap_buyback") && this.getModel().getDataEntityType().getProperties().containsKey("buyback_entry") && EmptyUtil.isNoEmpty(this.getModel().getEntryEntity("buyback_entry")), "advconap_buyback");
    }

    private void setDefautRepaymentAmt(BigDecimal value) {
        //获取还款分录行数
        int loanRowCount = this.getModel().getEntryRowCount("loans");
        for (int i = 0; i < loanRowCount; i++) {
            this.getModel().setValue("e_repayamount", value, i);
        }
    }

    private String getFormId() {
        return this.getView().getFormShowParameter().getFormId();
    }
}
