// Stand-in host's example start (not part of the platform or the module): a batch rate adjustment as an import
// would run it. Usage: DATA.json IMPORT.json, where IMPORT.json holds {"import": {..}, "param": {..}}.
package runner;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;
import kd.tmc.cfm.formplugin.rateadjust.CreateRateAdjustBill;
import kd.tmc.fbp.common.util.DateUtils;

public class CreateRateAdjustBillExample {

    public static void main(String[] args) throws IOException {
        Store.get().loadFile(new File(args[0]));
        JsonNode file = new ObjectMapper().readTree(new File(args[1]));
        Map<String, Object> returnDataMap = new LinkedHashMap<>();
        file.path("import").fields().forEachRemaining(f -> returnDataMap.put(f.getKey(), importValue(f.getKey(), f.getValue())));
        Map<String, String> paramMap = new LinkedHashMap<>();
        file.path("param").fields().forEachRemaining(f -> paramMap.put(f.getKey(), f.getValue().asText()));
        try {
            List<DynamicObject> bills = CreateRateAdjustBill.createRateAdjustBill(returnDataMap, paramMap);
            if (bills == null) {
                System.out.println("no contracts given: nothing created");
                return;
            }
            for (DynamicObject bill : bills) {
                DynamicObject saved = Store.get().find(bill.getDataEntityType().getName(), bill.getPkValue());
                System.out.println(saved.getDataEntityType().getName() + " " + FormView.fields(saved, ""));
                saved.getDynamicObjectCollection("entry").forEach(r -> System.out.println("  entry " + FormView.fields(r, "")));
            }
        } catch (KDBizException e) {
            System.out.println("error: " + e.getMessage());
        }
    }

    /** The value as the method reads the key: references by id, dates, amounts, the cycle as Integer, ids as JSON text. */
    private static Object importValue(String key, JsonNode value) {
        if (value.isNull()) {
            return null;
        }
        switch (key) {
            case "contractbill":
                return value.isArray() ? value.toString() : value.asText();
            case "referencerate":
                return BusinessDataServiceHelper.loadSingle(value.asLong(), "bd_referencerate");
            case "interestsettledplan":
                return BusinessDataServiceHelper.loadSingle(value.asLong(), "bd_intsettleplan");
            case "rateadjustdate":
                return DateUtils.stringToDate(value.asText(), "yyyy-MM-dd");
            case "interestrate":
            case "ratefloatpoint":
                return new BigDecimal(value.asText());
            case "rateadjustcycle":
                return value.asInt();
            case "isAdjustToFloat":
                return value.asBoolean();
            default:
                return value.asText();
        }
    }
}
