/*
 * Checks the batch import of agreement applications by running the base and import scenarios once
 * and searching the shared output. A good batch of two bills is saved and printed. A bad batch is
 * refused as a whole, and each refused row gets its own message.
 */
package yrpg.gmscm.rc.rcd.agreement.bathimport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import yrpg.Scenario;

class AgmBathImportPluginTest {

    /**
     * Runs once when the class loads, and every test reads this one output.
     */
    private static final String OUT = Scenario.run("agreement/base", "agreement/import");

    @Test
    void aGoodBatchIsSaved() {
        assertTrue(OUT.contains("[import] rm_rc_agreement_apply -> 成功 导入 2 张单据"), OUT);
        assertTrue(OUT.contains("[print] rm_rc_agreement_apply: 2 行"), OUT);
        assertTrue(OUT.contains("billno=DR-000002, rm_client.number=C01, rm_rc_policyrecord_dtl.rm_material.number=G02, "
                + "rm_rc_policyrecord_dtl.yrpg_calcu_basis.number=B01"), OUT);
    }

    @Test
    void eachBadBatchIsRefusedWholeWithItsMessage() {
        assertTrue(OUT.contains("[import] 第1行失败: 请选择与协议类型相匹配的返利计算规则！"), OUT);
        assertTrue(OUT.contains("[import] 第1行失败: 请选择与当前销售队伍相匹配的返利计算规则！"), OUT);
        String overlap = "失败: 客户+销售队伍+协议类型+产品.商业编码+计算规则+费用类型+进货渠道,存在日期范围重叠！重复数据之一：C01+01+年度返利协议+TC01+R01+1101+";
        // The two rows of one batch overlap each other, so both carry the same message, row 1
        // directly followed by row 2.
        assertTrue(OUT.contains("[import] 第1行" + overlap + "\n[import] 第2行" + overlap), OUT);
        assertTrue(OUT.contains("[import] 第1行失败: 当协议类型名称为一级商开票配送费协议时，办事处的组织形态必须为公司，否则不允许导入"), OUT);
    }

    @Test
    void aDeliveryFeeRowWithAnUnknownOfficeIsRefused() {
        String refused = "[import] 第1行失败: 当协议类型名称为一级商开票配送费协议时，办事处的组织形态必须为公司，否则不允许导入\n"
                + "[import] rm_rc_agreement_apply -> 失败 没有可导入的数据\n";
        assertTrue(OUT.contains(refused + refused), OUT);
    }
}
