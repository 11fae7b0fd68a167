package kd.taxc.tctrc.formplugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;

import kd.bos.stub.Host;
import kd.bos.stub.Store;

/**
 * Test data: a fresh store loaded from JSON files of rows per entity under src/test/resources or,
 * for the data of the README's examples, examples/.
 */
public class TestData {
    public static void load(String... files) {
        // The store and host are cleared before loading, so rows and messages from an earlier test
        // never carry over.
        Store.get().clear();
        Host.reset();
        for (String file : files) {
            try (InputStream in = TestData.class.getClassLoader().getResourceAsStream(file)) {
                // The whole stream is read in a loop because read may return fewer bytes than
                // asked. A missing resource leaves in null and fails here with
                // NullPointerException.
                byte[] bytes = new byte[in.available()];
                int read = 0;
                while (read < bytes.length) {
                    read += in.read(bytes, read, bytes.length - read);
                }
                Store.get().load(JSON.parseObject(new String(bytes, StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
