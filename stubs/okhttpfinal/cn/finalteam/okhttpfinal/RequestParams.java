// Stand-in for cn.finalteam.okhttpfinal (not served): the members this app calls, written from its callers.
package cn.finalteam.okhttpfinal;

import java.io.File;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Form fields and files of one request: a multipart body when a file is put, a form body otherwise.
 */
public class RequestParams {

    private static final String DEFAULT_TASK_KEY = "default_http_task_key";

    final String taskKey;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, File> files = new LinkedHashMap<>();

    public RequestParams(HttpCycleContext cycleContext) {
        String key = cycleContext == null ? null : cycleContext.getHttpTaskKey();
        taskKey = key == null ? DEFAULT_TASK_KEY : key;
    }

    public void put(String key, String value) {
        fields.put(key, value == null ? "" : value);
    }

    public void put(String key, File file) {
        if (file != null && file.exists()) {
            files.put(key, file);
        }
    }

    RequestBody toBody() {
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                form.add(field.getKey(), field.getValue());
            }
            return form.build();
        }
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            multipart.addFormDataPart(field.getKey(), field.getValue());
        }
        for (Map.Entry<String, File> file : files.entrySet()) {
            String mime = URLConnection.guessContentTypeFromName(file.getValue().getName());
            MediaType type = MediaType.parse(mime == null ? "application/octet-stream" : mime);
            multipart.addFormDataPart(file.getKey(), file.getValue().getName(), RequestBody.create(type, file.getValue()));
        }
        return multipart.build();
    }
}
