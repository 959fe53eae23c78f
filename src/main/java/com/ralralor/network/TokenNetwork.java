package com.ralralor.network;

import com.ralralor.Impl.ConfigurationImpl;
import com.ralralor.Impl.SessionImpl;
import com.ralralor.core.HttpAsyncTask;
import com.ralralor.core.HttpAsyncTask.HttpAsyncTaskListener;

/**
 * A singleton reached through getInstance. It keeps no state, and each getToken call issues a new
 * request.
 */
public class TokenNetwork {
    /** debug tag */
    private static final String TAG = TokenNetwork.class.getName();

    /** TokenNetwork 객체 얻기 **/
    public static TokenNetwork getInstance() {
        return TokenNetworkHolder.instance;
    }

    /**
     * 토큰을 발행한다.
     * @param httpAsyncTaskListener 네트워크 리스너
     */
    public void getToken(HttpAsyncTaskListener httpAsyncTaskListener) {
        // Unlike sendPacket, the token url comes from configuration rather than from the caller,
        // and only the session cookie header is sent.
        String url = ConfigurationImpl.getInstance().getRalralorServerURL();
        url = url + "/token";

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");
        httpAsyncTask.addHeader("Cookie", SessionImpl.getInstance().getCookieString());
        httpAsyncTask.execute(httpAsyncTaskListener);
    }

    /** TokenNetworkHolder's 객체를 이 클래스가 메모리에 적재된 후 객체를 생성하도록 처리함. */
    private static class TokenNetworkHolder {
        /**
         * Holder idiom: the instance is created on the first getInstance call, and JVM class
         * initialization makes that creation happen once across threads.
         */
        static final TokenNetwork instance = new TokenNetwork();
    }
}
