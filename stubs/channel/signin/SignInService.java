// Stand-in for the channel's sign-in service (not rebuilt here), called by DJSDKDialog. An account
// keeps one openid per login type; each sign-in hands out a new token. An empty account is refused.
package channel.signin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SignInService {

    /** Returns {openid, token}, or null when the sign-in is refused. */
    public static String[] signIn(String account, int loginType) {
        if (account == null || account.trim().isEmpty()) {
            return null;
        }
        String key = loginType + ":" + account.trim();
        String openid = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        return new String[] {openid, UUID.randomUUID().toString()};
    }
}
