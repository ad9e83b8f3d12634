package com.pritalio.libclass;

import android.content.Intent;
import android.net.Uri;

import com.pritalio.libclass.activities.XdyClassActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The class screen's start (README): opens XdyClassActivity as a host app does, on -Dclass_url or
 * on a browser link -Dlink, reports connectivity, then sends each line of the file -Dmessages to
 * the page's "xdyAndroid" bridge. Every URL the web view loads is printed as it happens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedUrls.class)
public class ClassScreen {

    @Test
    public void start() throws Exception {
        LoadedUrls.print = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), XdyClassActivity.class);
        if (System.getProperty("link") != null) {
            intent.setData(Uri.parse(System.getProperty("link")));
        }
        intent.putExtra("class_url", System.getProperty("class_url"));
        Page page = new Page(intent);
        if (System.getProperty("messages") != null) {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
                if (!line.trim().isEmpty()) {
                    page.send(line);
                }
            }
        }
    }
}
