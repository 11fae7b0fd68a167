/*
 * Checks the URL that the collection risk report page puts into its iframe. The page builds it
 * from an external system configuration row and a token fetched from a local token server. The
 * test compares the page's URL with the URL templates' placeholders, once with the matching client
 * secret and once with a wrong one.
 */
package kd.taxc.tctrc.formplugin.checkup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;
import kd.bos.stub.TokenServer;
import kd.taxc.tctrc.formplugin.TestData;

public class TctrcCollectionRiskReportPluginTest {

    @After
    public void stopServer() {
        TokenServer.stop();
    }

    /** The collection page URL carries the issued token; a wrong secret gets none. */
    @Test
    public void pageUrlCarriesTheTokenOfTheRightSecretOnly() throws Exception {
        // Port 0 lets the system pick a free port, and the address then reports the port that was
        // bound.
        String domain = "http://127.0.0.1:" + TokenServer.start(0).getAddress().getPort();
        // openId must be 28 word characters and finTaskId 32, phone is empty, and returnUrl takes
        // the rest of the URL.
        Matcher m = Pattern.compile(Pattern.quote(domain) + "/collect\\?clientId=tctrc&token=(\\w+)&openId=(\\w{28})"
                + "&finTaskId=\\w{32}&phone=&returnUrl=(.+)").matcher(open(domain, "tctrc-secret"));
        assertTrue(m.matches());
        // The return URL is carried encoded; once decoded, it repeats the same client, token and
        // openId, with hideAccess empty.
        assertEquals(domain + "/back?clientId=tctrc&token=" + m.group(1) + "&openId=" + m.group(2) + "&hideAccess=",
                URLDecoder.decode(m.group(3), "UTF-8"));

        assertTrue(open(domain, "wrong").contains("&token=&openId="));
    }

    private static String open(String domain, String secret) {
        // Passing no files leaves the store empty, so it holds only the configuration row added
        // below.
        TestData.load();
        JSONObject conf = new JSONObject();
        conf.put("domain", domain);
        conf.put("tokenUrl", "/oauth/token");
        conf.put("clientId", "tctrc");
        conf.put("clientSecret", secret);
        conf.put("taxInvoiceCollectionUrl", "/collect?clientId=${clientId}&token=${token}&openId=${openId}"
                + "&finTaskId=${finTaskId}&phone=${phone}&returnUrl=${returnUrl}");
        conf.put("returnUrl", "/back?clientId=${clientId}&token=${token}&openId=${openId}&hideAccess=${hideAccess}");
        JSONObject row = new JSONObject();
        row.put("id", 1);
        row.put("number", "xinke");
        row.put("configjson_tag", conf.toJSONString());
        JSONObject doc = new JSONObject();
        doc.put("tctrc_external_sys_conf", Collections.singletonList(row));
        Store.get().load(doc);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tctrc_collection_risk_report");
        // systemCode xinke matches the row's number and the xinke_iframe control read below.
        parameter.setCustomParams(Collections.singletonMap("systemCode", "xinke"));
        return (String) FormView.open(parameter, null).getControl("xinke_iframe").getState().get("src");
    }
}
