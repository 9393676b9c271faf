/* Part of the server stand-in (see StandInServer): accounts, check codes, log in and the member's profile. */
package com.brasavel.server;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

class AccountCalls {
    private static final Random RANDOM = new Random();

    static void register(final StandInServer s) {
        final Store st = s.store;
        StandInServer.Route code = c -> {
            String account = c.get("mobile") != null ? c.get("mobile") : c.need("email");
            boolean known = st.accounts.containsKey(account);
            if ("0".equals(c.get("type")) && known) {
                throw new StandInServer.Fail("20001", "account already registered");
            }
            if ("1".equals(c.get("type")) && !known) {
                throw new StandInServer.Fail("20002", "account not registered");
            }
            st.checkCodes.put(account, String.format("%06d", RANDOM.nextInt(1000000)));
            return null;
        };
        s.onOpen("member/checkCode", code);
        s.onOpen("member/emailCode", code);
        s.onOpen("member/register", c -> {
            String account = c.need("mobile");
            if (st.accounts.containsKey(account)) {
                throw new StandInServer.Fail("20001", "account already registered");
            }
            checkCode(st, account, c.need("code"));
            Store.Member m = new Store.Member();
            m.id = st.newId();
            m.account = account;
            m.password = c.need("password");
            m.nickName = c.get("nickName");
            m.tel = c.get("tel");
            st.accounts.put(account, m);
            return null;
        });
        s.onOpen("member/resetPassword", c -> {
            Store.Member m = st.accounts.get(c.need("mobile"));
            if (m == null) {
                throw new StandInServer.Fail("20002", "account not registered");
            }
            checkCode(st, m.account, c.need("code"));
            m.password = c.need("newpass");
            return null;
        });
        s.onOpen("oauth/token", c -> {
            Store.Member m = st.accounts.get(c.need("username"));
            if (m == null) {
                throw new StandInServer.Fail("20002", "account not registered");
            }
            if (!md5(m.password).equalsIgnoreCase(c.need("password"))) {
                throw new StandInServer.Fail("20003", "wrong password");
            }
            String token = UUID.randomUUID().toString();
            st.tokens.put(token, m);
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("access_token", token);
            o.put("upToken", UUID.randomUUID().toString());
            o.put("fileUrl", StandInServer.HOST + "file/");
            o.put("memberId", m.id);
            return o;
        });
        s.on("member/info", c -> {
            Store.Member m = st.memberById(c.getLong("memberId"));
            if (m == null) {
                throw new StandInServer.Fail("20002", "no such member");
            }
            return profile(m);
        });
        s.on("member/update", c -> {
            Store.Member m = st.memberById(c.getLong("memberId"));
            if (m != c.member) {
                throw new StandInServer.Fail("0", "not your profile");
            }
            m.nickName = c.need("nickName");
            m.tel = c.need("tel");
            m.gender = c.need("gender");
            Map<String, Object> o = new LinkedHashMap<>();
            byte[] avatar = c.files.get("file");
            o.put("isUploadFile", avatar != null ? 1 : 0);
            if (avatar != null) {
                m.avatar = st.keepFile("avatar-" + m.id + "-" + st.newId() + ".jpg", avatar);
            }
            o.put("fileUrl", m.avatar);
            return o;
        });
        // the watch side: what the person reads in the SMS or mail with the code
        s.onOpen("watch/checkCode", c -> st.checkCodes.get(c.need("account")));
    }

    static Map<String, Object> profile(Store.Member m) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("memberId", m.id);
        o.put("nickName", m.nickName);
        o.put("mobile", m.account);
        o.put("avatar", m.avatar);
        o.put("gender", m.gender);
        o.put("tel", m.tel);
        return o;
    }

    private static void checkCode(Store st, String account, String code) throws StandInServer.Fail {
        if (!code.equals(st.checkCodes.get(account))) {
            throw new StandInServer.Fail("20004", "wrong check code");
        }
        st.checkCodes.remove(account);
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
