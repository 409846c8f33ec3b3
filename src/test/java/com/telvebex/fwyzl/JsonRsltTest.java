/*
 * Pins down how the reply envelopes decide success and what message a bad reply leaves. It covers
 * BaseJsonRslt (code, msg, val), BaseJsonRsltV2 (BizCode, Message, Data), and JsonUtil's builders
 * for Rslt and RsltCs. Each test feeds raw strings or bytes and checks the success flag, the
 * message and the payload. Across all four, an unparsable body gives "解析失败" and a success code
 * whose payload fails gives "解析数据失败". A failure code keeps the server's own message whatever its
 * payload holds.
 */
package com.telvebex.fwyzl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvebex.core.domain.BaseJsonRslt;
import com.telvebex.core.domain.BaseJsonRsltV2;
import com.telvebex.core.domain.Rslt;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

import telvebex.model.system.RsltCs;
import util.JsonUtil;

/** What counts as success in the reply envelopes, and what a bad reply gives. */
@RunWith(RobolectricTestRunner.class)
public class JsonRsltTest {

    /** Reads "val" (BaseJsonRslt) or "Data" (V2) as an object; a missing one throws. */
    static class ValRslt extends BaseJsonRslt<String> {
        @Override
        public void parseJsonVal(JSONObject json) throws JSONException {
            // getJSONObject throws JSONException when "val" is absent, which is what produces the
            // payload failure for a code-1 reply without val.
            returnValue = json.getJSONObject("val").getString("name");
        }
    }

    /**
     * Counts calls to parseJsonVal, so a test can show that a failed BizCode never reaches payload
     * parsing.
     */
    static class DataRslt extends BaseJsonRsltV2<String> {
        int parsed;

        @Override
        public void parseJsonVal(JSONObject json) throws JSONException {
            parsed++;
            data = json.getJSONObject("Data").getString("name");
        }
    }

    /**
     * Field names match the JSON keys exactly; JsonUtil fills them by those names.
     */
    static class Desk {
        String DeskNo;
        int Persons;
    }

    @Test
    public void baseJsonRsltCountsOnlyCode1AndReportsBadReplies() {
        ValRslt ok = parse("{\"code\":1,\"msg\":\"成功\",\"val\":{\"name\":\"A01\"}}");
        assertTrue(ok.isSuccess());
        assertEquals("成功", ok.getReturnMsg());
        assertEquals("A01", ok.getReturnValue());

        assertFalse(parse("{\"code\":4,\"msg\":\"无数据\",\"val\":{\"name\":\"x\"}}").isSuccess());
        assertFalse(parse("{\"msg\":\"no code\",\"val\":{\"name\":\"x\"}}").isSuccess());

        // An empty body, an HTML error page and a JSON array all end the same way: no success and
        // "解析失败".
        for (String bad : new String[]{"", "<html>502</html>", "[1]"}) {
            ValRslt r = parse(bad);
            assertFalse(bad, r.isSuccess());
            assertEquals(bad, "解析失败", r.getReturnMsg());
        }
        // code 1 but its data does not parse: failure; an error reply keeps the server's message
        ValRslt noVal = parse("{\"code\":1,\"msg\":\"成功\"}");
        assertFalse(noVal.isSuccess());
        assertEquals("解析数据失败", noVal.getReturnMsg());
        assertEquals("桌台不存在", parse("{\"code\":2,\"msg\":\"桌台不存在\"}").getReturnMsg());

        ValRslt gbk = new ValRslt();
        // parseResult with bytes decodes them in the named charset before parsing.
        gbk.parseResult("{\"code\":1,\"msg\":\"好\",\"val\":{\"name\":\"桌\"}}".getBytes(StandardCharsets.UTF_8), "utf-8");
        assertEquals("桌", gbk.getReturnValue());
        // An unknown charset name fails before any JSON is read, giving "操作出错" rather than a parse
        // message.
        gbk.parseResult(new byte[]{'{', '}'}, "no-such-charset");
        assertFalse(gbk.isSuccess());
        assertEquals("操作出错", gbk.getReturnMsg());
    }

    @Test
    public void baseJsonRsltV2CountsOnlyBizCode1AndReadsDataOnlyThen() {
        DataRslt ok = parseV2("{\"BizCode\":1,\"Message\":\"ok\",\"Data\":{\"name\":\"张三\"}}");
        assertTrue(ok.isDefaultBizSuccess());
        assertEquals("张三", ok.getData());

        for (String failed : new String[]{"{\"BizCode\":0,\"Message\":\"密码错误\",\"Data\":{\"name\":\"x\"}}",
                "{\"BizCode\":2,\"Message\":\"密码错误\",\"Data\":{\"name\":\"x\"}}",
                "{\"Message\":\"密码错误\",\"Data\":{\"name\":\"x\"}}"}) {
            DataRslt r = parseV2(failed);
            assertFalse(failed, r.isDefaultBizSuccess());
            assertEquals(failed, "密码错误", r.getMessage());
            // parsed stays 0 for BizCode 0, 2 or missing, and data stays null.
            assertEquals(failed, 0, r.parsed);
            assertNull(failed, r.getData());
        }
        for (String bad : new String[]{"", "not json"}) {
            DataRslt r = parseV2(bad);
            assertFalse(bad, r.isDefaultBizSuccess());
            assertEquals(bad, "解析失败", r.getMessage());
        }
        DataRslt noData = parseV2("{\"BizCode\":1,\"Message\":\"ok\"}");
        assertFalse(noData.isDefaultBizSuccess());
        assertEquals("解析数据失败", noData.getMessage());

        DataRslt charset = new DataRslt();
        // An unknown charset also fails the V2 envelope.
        charset.parseResult(new byte[]{'{', '}'}, "no-such-charset");
        assertFalse(charset.isDefaultBizSuccess());
    }

    @Test
    public void jsonUtilRsltReadsBizCodeAndData() {
        JsonUtil json = JsonUtil.defaultInstance();
        Rslt<Desk> ok = json.fromJsonRsltObject("{\"BizCode\":1,\"Message\":\"ok\",\"Data\":{\"DeskNo\":\"A01\",\"Persons\":4}}", Desk.class);
        assertTrue(ok.isDefaultBizSuccess());
        assertEquals(1, ok.getAccessCode());   // missing AccessCode follows BizCode
        assertEquals("A01", ok.getData().DeskNo);
        assertEquals(4, ok.getData().Persons);

        Rslt<List<Desk>> list = json.fromJsonRsltArray("{\"BizCode\":1,\"Data\":[{\"DeskNo\":\"A01\"},{\"DeskNo\":\"B02\"}]}", Desk.class);
        assertEquals("B02", list.getData().get(1).DeskNo);
        // A null Data array becomes an empty list, so callers need no null check.
        assertTrue(json.fromJsonRsltArray("{\"BizCode\":1,\"Data\":null}", Desk.class).getData().isEmpty());

        Rslt<Desk> failed = json.fromJsonRsltObject("{\"BizCode\":3,\"Message\":\"已结账\",\"Data\":{\"DeskNo\":\"A01\"}}", Desk.class);
        assertFalse(failed.isDefaultBizSuccess());
        // AccessCode follows success, not the BizCode value: BizCode 1 gives 1, and BizCode 3
        // gives 0.
        assertEquals(0, failed.getAccessCode());
        assertEquals("已结账", failed.getMessage());
        assertEquals("A01", failed.getData().DeskNo);  // a failure reply keeps its Data

        // A null body is treated like any other unreadable one.
        for (String bad : new String[]{null, "", "oops", "[1,2]"}) {
            Rslt<Desk> r = json.fromJsonRsltObject(bad, Desk.class);
            assertFalse(bad, r.isDefaultBizSuccess());
            assertEquals(bad, "解析失败", r.getMessage());
        }
        // An array was asked for but Data is an object, so on a success code this is a payload
        // failure.
        Rslt<List<Desk>> wrongShape = json.fromJsonRsltArray("{\"BizCode\":1,\"Message\":\"ok\",\"Data\":{\"DeskNo\":\"A01\"}}", Desk.class);
        assertFalse(wrongShape.isDefaultBizSuccess());
        assertEquals("解析数据失败", wrongShape.getMessage());
        // With a failure code, a Data of the wrong shape does not replace the server's message.
        Rslt<Desk> wrongOnFailure = json.fromJsonRsltObject("{\"BizCode\":0,\"Message\":\"无权限\",\"Data\":[1]}", Desk.class);
        assertEquals("无权限", wrongOnFailure.getMessage());
    }

    @Test
    public void jsonUtilRsltCsReadsCodeAndVal() {
        JsonUtil json = JsonUtil.defaultInstance();
        RsltCs<Desk> ok = json.fromJsonRsltCsObject("{\"code\":1,\"msg\":\"ok\",\"val\":{\"DeskNo\":\"A01\"}}", Desk.class);
        assertTrue(ok.isDefaultBizSuccess());
        assertEquals("A01", ok.getVal().DeskNo);
        RsltCs<String> text = json.fromJsonRsltCsObject("{\"code\":1,\"val\":{\"a\":1}}", String.class);
        assertEquals("{\"a\":1}", text.getVal());  // a String payload given as an object comes as its JSON text

        RsltCs<List<Desk>> list = json.fromJsonRsltCsArray("{\"code\":1,\"val\":[{\"DeskNo\":\"A01\"},{\"DeskNo\":\"B02\"}]}", Desk.class);
        assertEquals(2, list.getVal().size());
        // A missing val gives an empty list rather than null.
        assertTrue(json.fromJsonRsltCsArray("{\"code\":1}", Desk.class).getVal().isEmpty());

        RsltCs<Desk> failed = json.fromJsonRsltCsObject("{\"code\":2,\"msg\":\"桌台不存在\"}", Desk.class);
        assertFalse(failed.isDefaultBizSuccess());
        assertEquals("桌台不存在", failed.getMsg());
        assertFalse(json.fromJsonRsltCsObject("{\"msg\":\"no code\"}", Desk.class).isDefaultBizSuccess());

        for (String bad : new String[]{null, "", "oops", "[1,2]"}) {
            RsltCs<Desk> r = json.fromJsonRsltCsObject(bad, Desk.class);
            assertFalse(bad, r.isDefaultBizSuccess());
            assertEquals(bad, "解析失败", r.getMsg());
        }
        RsltCs<Desk> wrongShape = json.fromJsonRsltCsObject("{\"code\":1,\"msg\":\"ok\",\"val\":[1]}", Desk.class);
        assertFalse(wrongShape.isDefaultBizSuccess());
        assertEquals("解析数据失败", wrongShape.getMsg());
        // As with Rslt, a val of the wrong shape on a failure code keeps the server's message.
        assertEquals("失败", json.fromJsonRsltCsArray("{\"code\":2,\"msg\":\"失败\",\"val\":\"x\"}", Desk.class).getMsg());
    }

    private static ValRslt parse(String body) {
        ValRslt r = new ValRslt();
        r.parseResult(body);
        return r;
    }

    private static DataRslt parseV2(String body) {
        DataRslt r = new DataRslt();
        r.parseResult(body);
        return r;
    }
}
