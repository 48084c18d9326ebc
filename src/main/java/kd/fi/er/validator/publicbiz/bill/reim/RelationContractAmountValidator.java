/*
 * Validates expense reimbursement bills that are linked to contracts, adding an error message for
 * each bill that fails and then going on to the next one. For each bill it sums the expense rows
 * in both amount sets and, when so configured, subtracts the proxy amounts. The write-off
 * parameter of the bill's company decides whether original-currency or local amounts are compared.
 * Expense totals are checked against the contracts' reimbursable amounts and receipt totals
 * against their unpaid amounts, each within a configured tail tolerance.
 */
package kd.fi.er.validator.publicbiz.bill.reim;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

/** 
 * 
 * @Description 校验收款和报销金额都不能大于关联合同金额
 */
public class RelationContractAmountValidator extends AbstractValidator {
	protected static Log logger = LogFactory.getLog(RelationContractAmountValidator.class);

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntitys = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			DynamicObject bill = dataEntity.getDataEntity();
			// 校验申请人公司是否为空
			if (bill.getDynamicObject("company") == null) {
				addErrorMessage(dataEntity,
						ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "ErReimburseBaseBillEdit_0", "fi-er-formplugin"));
				continue;
			}
			// 核销方式
			String writeofftype = (String) ErCommonUtils
					.getEMParameter(ErCommonUtils.getPk(((DynamicObject) bill.get("company")).getPkValue()), "er010");
			// writeofftype comes from company parameter er010 and is used later to choose the
			// currency of both comparisons.
			DynamicObjectCollection exps = bill.getDynamicObjectCollection("expenseentryentity");
			BigDecimal currAmountTO = BigDecimal.ZERO;
			BigDecimal expenseAmountTO = BigDecimal.ZERO;
			// With no expense rows both expense totals stay zero, but the receipt check further
			// down still runs.
			if (exps != null && !exps.isEmpty()) {
				currAmountTO = exps.stream().map(e -> (BigDecimal) e.get("currexpenseamount"))
						.reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
				expenseAmountTO = exps.stream().map(e -> (BigDecimal) e.get("expenseamount")).reduce((a, b) -> a.add(b))
						.orElse(BigDecimal.ZERO);
				String isRelatedContractAmount = ErStdConfig.getReimbursementRelatedContractAmount();
				// When the related-contract-amount setting is "2", proxy amounts are deducted; for
				// example expenseamount 1000 with proxyamt 200 leaves 800 to compare.
				if ("2".equals(isRelatedContractAmount)) {
					currAmountTO = currAmountTO.subtract(
							exps.stream().map(e -> (BigDecimal) e.get("curproxyamt")).reduce((a, b) -> a.add(b))
									.orElse(BigDecimal.ZERO));
					expenseAmountTO = expenseAmountTO
							.subtract(exps.stream().map(e -> (BigDecimal) e.get("proxyamt")).reduce((a, b) -> a.add(b))
									.orElse(BigDecimal.ZERO));
				}
			}

			/*
			 * 合作协议（框架协议）报销，校验不相关
			 */
			boolean frameworkcontract = bill.getBoolean("frameworkcontract");
			// Framework-contract bills skip both contract checks, so expense totals computed above
			// go unused for them.
			if (frameworkcontract) {
				continue;
			}
			DynamicObjectCollection contracts = bill.getDynamicObjectCollection("contractentry");
			// Without contract rows there is nothing to compare against, so the bill passes.
			if (contracts.size() <= 0) {
				continue;
			}

			// 不校验合同费用（含税）
			if ("false".equals(ErStdConfig.get("ContractTaxAmountCheck"))) {
				continue;
			}
			// 金额比较允许的尾差范围
			BigDecimal diff = ErStdConfig.getSafeAccentryDiffRange();

			// 合同可报销金额（本币）
			BigDecimal currCanAmountTO = contracts.stream().map(e -> (BigDecimal) e.get("contractcurrcanamount"))
					.reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
			// 合同可报销金额（原币）
			BigDecimal canAmountTO = contracts.stream().map(e -> (BigDecimal) e.get("contractcanamount"))
					.reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
			// ORGI_WO compares original-currency totals (expenseamount against contractcanamount);
			// any other value compares currexpenseamount against contractcurrcanamount.
			if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeofftype)) {
				// An error is raised only when compareWithTail, given the tolerance diff, returns
				// a positive result; the totals are logged to help trace the rejection.
				if (PublicBillUtil.compareWithTail(expenseAmountTO, canAmountTO, diff) > 0) {
					logger.info(">>>>>>>>>>>>>>expenseAmountTO:>" + expenseAmountTO.toPlainString()
							+ ">>>>>>>>>>>>>canAmountTO>" + canAmountTO.toPlainString());
					/*
					 * 报销金额（原币）不能大于关联合同可报销金额（原币）合计，请修改后再提交
					 */
					addErrorMessage(dataEntity,
							ResManager.loadKDString("报销金额（原币）不能大于关联合同可报销金额（原币）合计，请修改后再提交。",
									"RelationContractAmountValidator_16", "fi-er-opplugin"));
				}
			} else {
				if (PublicBillUtil.compareWithTail(currAmountTO, currCanAmountTO, diff) > 0) {
					logger.info(">>>>>>>>>>>>>>currAmountTO:>" + currAmountTO.toPlainString()
							+ ">>>>>>>>>>>>>currCanAmountTO>" + currCanAmountTO.toPlainString());
					/*
					 * 报销金额不能大于关联合同可报销金额合计，请修改后再提交
					 */
					addErrorMessage(dataEntity,
							ResManager.loadKDString("报销金额不能大于关联合同可报销金额合计，请修改后再提交。",
									"RelationContractAmountValidator_0", "fi-er-opplugin"));
				}
			}

			// Unpaid contract totals are summed in both amount sets, and only the set picked by
			// writeofftype is used below.
			BigDecimal notPayAmountTO = contracts.stream().map(e -> (BigDecimal) e.get("contractnotpayamount"))
					.reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
			BigDecimal orinotPayAmountTO = contracts.stream()
					.map(e -> (BigDecimal) e.get("oricontractnotpayamount")).reduce((a, b) -> a.add(b))
					.orElse(BigDecimal.ZERO);

			// Receipt totals come from the account rows; an empty collection sums to zero and so
			// never fails the check.
			DynamicObjectCollection accounts = bill.getDynamicObjectCollection("accountentry");
			BigDecimal receiveAmountTO = accounts.stream().map(e -> (BigDecimal) e.get("receiveamount"))
					.reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
			BigDecimal orireceiveAmountTO = accounts.stream().map(e -> (BigDecimal) e.get("orireceiveamount"))
					.reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
			// Same currency choice as the expense check: original-currency receipts against
			// original unpaid amounts for ORGI_WO, otherwise the local fields.
			if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeofftype)) {
				if (PublicBillUtil.compareWithTail(orireceiveAmountTO, orinotPayAmountTO, diff) > 0) {
					addErrorMessage(dataEntity,
							ResManager.loadKDString("收款金额（原币）不能大于关联合同未付金额（原币）合计，请修改后再提交。",
									"RelationContractAmountValidator_15", "fi-er-opplugin"));
				}
			} else {
				if (PublicBillUtil.compareWithTail(receiveAmountTO, notPayAmountTO, diff) > 0) {
					addErrorMessage(dataEntity,
							ResManager.loadKDString("收款金额不能大于关联合同未付金额合计，请修改后再提交。",
									"RelationContractAmountValidator_14", "fi-er-opplugin"));
				}
			}
		}

	}

}
