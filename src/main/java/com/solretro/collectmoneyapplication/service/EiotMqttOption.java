/*
 * Builds MQTT connection credentials for one user from MqttPublicConfig. The client id is the
 * configured CLIENT_ID plus "@@@app_" and the user id. The username joins the literal "Signature",
 * ACCESS_KEY and INSTANCE_ID with "|". The password is the Base64 HMAC-SHA1 of the client id,
 * keyed with SECRET_KEY.
 */
package com.solretro.collectmoneyapplication.service;

import android.util.Base64;

import com.solretro.collectmoneyapplication.config.MqttPublicConfig;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>Description  : EiotMqttOption.
 */
public class EiotMqttOption {

    private String username = "";
    private String password = "";
    /**
     * clientId = GroupId@@@DeviceId
     */
    private String clientId = "";

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getClientId() {
        return clientId;
    }

    public EiotMqttOption getMqttOption(long userId) {
        try {
            if (MqttPublicConfig.CLIENT_ID.isEmpty()) {
                //公共mqtt信息有问题
                return null;
            }
            //客户端要唯一
            clientId = MqttPublicConfig.CLIENT_ID + "@@@app_" + userId;
            username = "Signature" + "|" + MqttPublicConfig.ACCESS_KEY + "|" + MqttPublicConfig.INSTANCE_ID;
            //计算password
            password = macSignature(clientId, MqttPublicConfig.SECRET_KEY);
            return this;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //mac 签名方法
    public static String macSignature(String text, String secretKey) throws InvalidKeyException, NoSuchAlgorithmException {
        // Both strings are converted with UTF-8. HMAC-SHA1 yields 20 bytes, which NO_WRAP encodes
        // as 28 Base64 characters with no trailing newline, so the result can be used directly as
        // a password.
        Charset charset = StandardCharsets.UTF_8;
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secretKey.getBytes(charset), "HmacSHA1"));
        byte[] bytes = mac.doFinal(text.getBytes(charset));
        return new String(Base64.encode(bytes, Base64.NO_WRAP), charset);
    }
}
