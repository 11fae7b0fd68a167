/*
 * Parses JSON text into the requested class with fastjson, and returns null for blank input.
 */
package kd.taxc.tctrc.common.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON 工具
 */
public class JsonUtil {

    /**
     * JSON 文本转为对象，空文本返回null
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        // Whitespace-only text counts as blank, so it returns null instead of reaching the parser.
        if (StringUtil.isBlank(json)) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }
}
