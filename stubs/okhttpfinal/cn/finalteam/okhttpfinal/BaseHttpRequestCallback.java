// Stand-in for cn.finalteam.okhttpfinal (not served): the members this app calls, written from its callers.
package cn.finalteam.okhttpfinal;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Reply callback, run on the main thread. The reply body is parsed into T, the type argument of the subclass.
 */
public class BaseHttpRequestCallback<T> {

    final Type type;

    public BaseHttpRequestCallback() {
        Type superclass = getClass().getGenericSuperclass();
        type = superclass instanceof ParameterizedType
                ? ((ParameterizedType) superclass).getActualTypeArguments()[0] : String.class;
    }

    protected void onSuccess(T t) {
    }

    public void onFailure(int errorCode, String msg) {
    }
}
