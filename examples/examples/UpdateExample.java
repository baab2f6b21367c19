package examples;

import com.huawei.updatesdk.sdk.http.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.StubServer;

/**
 * The update SDK's HTTP helper against the stub update server: an update check (gzip body through
 * the proxy setting) and a multipart upload, printing both replies. Run: bin/run examples.UpdateExample
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {
    @Test
    public void run() throws Exception {
        StubServer server = StubServer.startAsProxy(0);
        try {
            HttpUtil http = new HttpUtil();
            System.out.println("check: " + http.postData("http://update.example/updatesdk/check",
                    "method=client.updateCheck&pkg=com.kaiyuanrm.app&ver=1.0", "UTF-8", "example").getBody());

            File log = File.createTempFile("upload", ".log");
            try (FileOutputStream out = new FileOutputStream(log)) {
                out.write("update log".getBytes("UTF-8"));
            }
            System.out.println("upload: " + http.postMultipart("http://update.example/updatesdk/upload",
                    "pkg=com.kaiyuanrm.app", Collections.singletonMap("log", log.getPath()), "example").getBody());
        } finally {
            server.stop();
        }
    }
}
